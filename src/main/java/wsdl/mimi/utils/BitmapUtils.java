/*
 * Downscales an image file and saves it as a JPEG temp file for upload.
 */
package wsdl.mimi.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理
 */
public class BitmapUtils {

	// 上传图片的最大边长
	private static final int MAX_SIZE = 1280;

	/**
	 * 把path的图片缩小并压缩成JPEG，返回临时文件用于上传
	 */
	public static File scal(String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int size = Math.max(options.outWidth, options.outHeight);
		options.inSampleSize = 1;
		// Doubles the sample size until the longest side fits within 1280. For example, 4000 px
		// gives 4000, then 2000, then 1000 at size 4. If the bounds can't be read the size is
		// negative, the loop doesn't run, and the null decode below throws.
		while (size / options.inSampleSize > MAX_SIZE) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			throw new FileNotFoundException(path);
		}
		// The temp file belongs to the caller, who is responsible for deleting it.
		File file = File.createTempFile("upload", ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		// Recycled only after compress has written the bytes.
		bitmap.recycle();
		return file;
	}
}
