/*
 * Stores JSON values in one file per key under the app cache's "ACache" folder and reads them back
 * as JSON or as bitmap bytes. Each file holds a millisecond deadline, a newline, then the payload:
 * put writes that layout and read strips it. When a read finds the deadline passed, or a file with
 * no newline, it deletes the file and returns null. Keys map to files through the MD5 hex of the
 * key, so any key string becomes a valid file name.
 */
package wsdl.mimi.simplecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import wsdl.mimi.utils.StringUtils;

/**
 * 文件缓存：每个key一个文件，第一行是过期时间（毫秒），过期后读取返回null并删除
 */
public class ACache {

	private File dir;

	private ACache(File dir) {
		this.dir = dir;
		dir.mkdirs();
	}

	public static ACache get(Context context) {
		return new ACache(new File(context.getCacheDir(), "ACache"));
	}

	/**
	 * @param saveTime 保存的秒数
	 */
	public void put(String key, JSONArray value, int saveTime) {
		put(key, value.toString(), saveTime);
	}

	public void put(String key, JSONObject value, int saveTime) {
		put(key, value.toString(), saveTime);
	}

	private void put(String key, String value, int saveTime) {
		// saveTime is in seconds. Multiplying by 1000L makes the product a long, so a value like
		// 3,000,000 seconds does not overflow int.
		long deadline = System.currentTimeMillis() + saveTime * 1000L;
		try {
			FileOutputStream out = new FileOutputStream(file(key));
			out.write((deadline + "\n" + value).getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public JSONArray getAsJSONArray(String key) {
		try {
			// Any failure ends in the catch and returns null, including a null from read.
			return new JSONArray(new String(read(key), "UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}

	public JSONObject getAsJSONObject(String key) {
		try {
			return new JSONObject(new String(read(key), "UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}

	public Bitmap getAsBitmap(String key) {
		byte[] data = read(key);
		// Returns null for a missing or expired entry, and also when the bytes do not decode as an
		// image.
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public boolean remove(String key) {
		return file(key).delete();
	}

	private File file(String key) {
		return new File(dir, StringUtils.getMD5(key));
	}

	/**
	 * 没有或已过期时返回null
	 */
	private byte[] read(String key) {
		File file = file(key);
		if (!file.exists()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				bos.write(b, 0, n);
			}
			in.close();
			byte[] all = bos.toByteArray();
			int nl = 0;
			// Scans to the first newline. The text before it is the deadline and the bytes after
			// it are the payload.
			while (nl < all.length && all[nl] != '\n') {
				nl++;
			}
			if (nl == all.length || Long.parseLong(new String(all, 0, nl, "UTF-8")) < System.currentTimeMillis()) {
				file.delete();
				return null;
			}
			// Payload length is the total minus the deadline digits minus the one newline byte.
			byte[] data = new byte[all.length - nl - 1];
			System.arraycopy(all, nl + 1, data, 0, data.length);
			return data;
		} catch (Exception e) {
			return null;
		}
	}
}
