/*
 * Holds the camera photo directory under external storage; the static block creates it when the
 * class loads.
 */
package wsdl.mimi.utils.photo;

import android.os.Environment;

import java.io.File;

/**
 * 拍照图片的保存目录
 */
public class FileUtils {

	/**
	 * Ends with a slash, so a file name can be appended directly.
	 */
	public static String SDPATH = Environment.getExternalStorageDirectory() + "/mimi/";

	static {
		new File(SDPATH).mkdirs();
	}
}
