/*
 * String helpers for emptiness checks, MD5 hex, lenient int parsing, date conversion in seconds,
 * distance text and display width.
 */
package wsdl.mimi.utils;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 字符串工具
 */
public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * 32位小写MD5
	 */
	public static String getMD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff avoids sign extension, so byte -1 prints as "ff". Two digits
				// per byte give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static int toInt(String str, int defValue) {
		try {
			// trim lets " 42 " parse. Null or non-numeric text falls through to the default.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return defValue;
		}
	}

	public static int toInt(String str) {
		return toInt(str, 0);
	}

	/**
	 * 当前时间
	 */
	public static String getDataTime(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	/**
	 * 秒 转 yyyy-MM-dd HH:mm
	 */
	public static String dateTime(long time) {
		return dateTime(time, "yyyy-MM-dd HH:mm");
	}

	public static String dateTime(long time, String format) {
		// time is in seconds, so it is scaled to milliseconds. The long multiply avoids overflow.
		return new SimpleDateFormat(format).format(new Date(time * 1000));
	}

	/**
	 * yyyy-MM-dd HH:mm 转 秒，无法解析时返回0
	 */
	public static long time(String date) {
		try {
			// Returns seconds, the inverse of dateTime(long) for the same pattern at minute
			// precision.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date).getTime() / 1000;
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * 当前时间（秒）
	 */
	public static long time() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * 距离（米）：1000米以下显示m，以上显示km
	 */
	public static String friendlyDistance(double distance) {
		if (distance < 1000) {
			// The cast truncates, so 999.9 gives "999m". At 1000 and above, 1500 gives "1.5km".
			return (int) distance + "m";
		}
		return String.format("%.1fkm", distance / 1000);
	}

	/**
	 * 显示长度：中文算2，其他算1
	 */
	public static int strLength(String str) {
		int length = 0;
		for (int i = 0; i < str.length(); i++) {
			// Chars above 0xff count double, so "ab中" measures 4.
			length += str.charAt(i) > 0xff ? 2 : 1;
		}
		return length;
	}
}
