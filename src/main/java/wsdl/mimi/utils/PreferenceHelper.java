/*
 * Static read and write helpers over a named private SharedPreferences file. Each call looks the
 * file up again through the context.
 */
package wsdl.mimi.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences读写，file为配置文件名
 */
public class PreferenceHelper {

	private static SharedPreferences sp(Context context, String file) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	public static boolean readBoolean(Context context, String file, String key, boolean defValue) {
		return sp(context, file).getBoolean(key, defValue);
	}

	public static int readInt(Context context, String file, String key) {
		// A missing key reads as 0 here, while readString returns null.
		return sp(context, file).getInt(key, 0);
	}

	public static String readString(Context context, String file, String key) {
		return sp(context, file).getString(key, null);
	}

	public static void write(Context context, String file, String key, boolean value) {
		// commit writes synchronously on the calling thread, and its success result is dropped.
		sp(context, file).edit().putBoolean(key, value).commit();
	}

	public static void write(Context context, String file, String key, int value) {
		sp(context, file).edit().putInt(key, value).commit();
	}

	public static void write(Context context, String file, String key, String value) {
		sp(context, file).edit().putString(key, value).commit();
	}
}
