/*
 * One picked photo: its paths plus a preview bitmap that is decoded lazily and then cached.
 */
package wsdl.mimi.utils.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 选中的一张图片
 */
public class ImageItem {

	private String thumbnailPath;
	private String imagePath;
	private Bitmap bitmap;

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	/**
	 * 没有设置图片时从缩略图（或原图）路径解码一张小图
	 */
	public Bitmap getBitmap() {
		if (bitmap == null) {
			// The thumbnail path wins when set. Once decoded, the bitmap is kept, so later path
			// changes don't affect it.
			String path = thumbnailPath != null ? thumbnailPath : imagePath;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			// Sample size is the longest side divided by 256. For example, 1024 px gives 4, and
			// anything under 512 px decodes at 1.
			options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 256);
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(path, options);
		}
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
