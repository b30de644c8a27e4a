package wsdl.mimi.publish;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import wsdl.mimi.utils.photo.Bimp;
import wsdl.mimi.utils.photo.ImageItem;

/** Test helper: the phone's images as a MediaStore provider over real JPEG files, and the shared Bimp selection. */
public class Photos extends ContentProvider {

	static final List<String> paths = new ArrayList<String>();

	/** Writes n small JPEGs, lists them in MediaStore (newest first) and empties the selection. */
	static void setUp(int n) throws Exception {
		paths.clear();
		Bimp.tempSelectBitmap.clear();
		Bimp.max = 0;
		for (int i = 0; i < n; i++) {
			File f = File.createTempFile("img" + i, ".jpg");
			Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			b.eraseColor(0xFF000000 | (i * 40) << 8);
			try (FileOutputStream out = new FileOutputStream(f)) {
				b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			paths.add(f.getAbsolutePath());
		}
		Robolectric.setupContentProvider(Photos.class, "media");
	}

	static ImageItem item(String path) {
		ImageItem item = new ImageItem();
		item.setImagePath(path);
		item.setThumbnailPath(path);
		return item;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		MatrixCursor c = new MatrixCursor(projection);
		for (String p : paths) c.addRow(new Object[] {p});
		return c;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
