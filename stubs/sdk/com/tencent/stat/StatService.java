// Stand-in for Tencent MTA analytics StatService: every call is a no-op.
package com.tencent.stat;

import android.content.Context;

public class StatService {

	public static void startStatService(Context context, String appKey, String sdkVersion) throws MtaSDkException {
	}

	public static void trackCustomEvent(Context context, String event, String... args) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
