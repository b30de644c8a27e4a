/*
 * Gives access to a bundled city database. The constructor records the app's data directory,
 * openDateBase copies the raw resource into that directory the first time the file is missing and
 * then opens it, and closeDatabase releases the handle. Calls are expected in the order
 * constructor, openDateBase, closeDatabase.
 */
package wsdl.mimi.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import wsdl.mimi.R;

/**
 * 类名: CityDBManager.java
 * 描述： 城市数据库,首次打开时从res/raw复制到应用目录
 */
public class CityDBManager {

	private static final String DB_NAME = "china_city_name.db";
	// 数据库所在目录,打开前由构造方法设置
	public static String DB_PATH;
	private Context context;
	private SQLiteDatabase database;

	public CityDBManager(Context context) {
		this.context = context;
		// getFilesDir().getParent() is the app's private data directory, the parent of files/.
		DB_PATH = context.getFilesDir().getParent();
	}

	public void openDateBase() {
		// Builds the full path by joining DB_PATH, "/" and the file name, then keeps the opened
		// handle for closeDatabase.
		database = openDateBase(DB_PATH + "/" + DB_NAME);
	}

	private SQLiteDatabase openDateBase(String dbfile) {
		try {
			// The copy happens only when the file is absent. Once the file exists, a newer raw
			// resource is not copied over it.
			if (!new File(dbfile).exists()) {
				InputStream is = context.getResources().openRawResource(R.raw.china_city_name);
				FileOutputStream fos = new FileOutputStream(dbfile);
				byte[] buffer = new byte[4096];
				int count;
				// Copies in 4096-byte blocks until read returns no more data; a resource of 10000
				// bytes is written as 4096, 4096 and 1808.
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();
			}
			return SQLiteDatabase.openOrCreateDatabase(dbfile, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// On an IOException this returns null, so database stays null; closeDatabase checks for
		// that case.
		return null;
	}

	public void closeDatabase() {
		if (database != null) {
			database.close();
		}
	}
}
