// Stand-in for Baidu map's SDKInitializer: keeps the application context the place search uses.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	static Context context;

	public static void initialize(Context appContext) {
		context = appContext.getApplicationContext();
	}
}
