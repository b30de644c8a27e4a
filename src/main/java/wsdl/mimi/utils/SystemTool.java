/*
 * Static helpers for formatted current dates, network state, hiding the soft keyboard, and
 * checking whether this process is in the foreground.
 */
package wsdl.mimi.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * 系统工具
 */
public class SystemTool {

	/**
	 * 当前时间
	 */
	public static String getDataTime(String format) {
		return getDataTime(format, 0);
	}

	/**
	 * 当前时间加days天
	 */
	public static String getDataTime(String format, int days) {
		Calendar calendar = Calendar.getInstance();
		// Negative days move back in time; the calendar handles month and year rollover.
		calendar.add(Calendar.DATE, days);
		return new SimpleDateFormat(format).format(calendar.getTime());
	}

	/**
	 * 网络是否可用
	 */
	public static boolean checkNet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no network, which is reported as
		// offline.
		return info != null && info.isConnected();
	}

	/**
	 * 隐藏软键盘
	 */
	public static void hideKeyBoard(Activity activity) {
		View view = activity.getCurrentFocus();
		// Without a focused view there is no window token to pass, so nothing is hidden.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * 应用是否在前台运行
	 */
	public static boolean isRunning(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				// Matches this process by pid. If no process list comes back or no entry matches,
				// the result is false.
				if (info.pid == Process.myPid()) {
					return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}
}
