/*
 * Converts dp and sp values to pixels and reads the screen and status-bar sizes from the display
 * metrics.
 */
package wsdl.mimi.utils;

import android.content.Context;

/**
 * 屏幕尺寸与单位换算
 */
public class DensityUtils {

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 gives
		// 4.5 + 0.5 = 5 px.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int sp2px(Context context, float spValue) {
		return (int) (spValue * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	public static int getScreenW(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenH(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when the resource is absent, and that case returns a height of
		// 0.
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}
