/*
 * Holds a process-wide Context set by init.
 */
package wsdl.mimi.utils.photo;

import android.content.Context;

/**
 * 图片选择页面用到的资源上下文
 */
public class Res {

	private static Context context;

	public static void init(Context c) {
		// Storing the application context means the static field never holds an Activity.
		context = c.getApplicationContext();
	}
}
