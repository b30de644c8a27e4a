/*
 * Shows a status-bar notification that opens a given activity when tapped, and plays a short
 * vibration that a delayed task stops. The system services are fetched on each call rather than in
 * the constructor, so only the Context is stored.
 */
package wsdl.mimi.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import wsdl.mimi.R;

/**
 * Android通知栏工具类
 * 
 */
public class NotificationUtils {

	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mBuilder;
	/**
	 * Every notify call uses this same id, so a new notification replaces one still shown.
	 */
	private int notifyId = 100;
	private Context context;
	private Vibrator vibrator;

	/**
	 * 通知栏通知
	 * 
	 * @param context
	 */
	public NotificationUtils(Context context) {
		this.context = context;
	}

	/**
	 * 通知栏显示，显示后点击默认取消
	 * 
	 * @param title
	 *            显示标题
	 * @param content
	 *            显示内容
	 * @param ticker
	 *            当前显示通知栏文字
	 * @param cls
	 *            打开指定Activity
	 */
	@SuppressWarnings("deprecation")
	public void showNotify(String title, String content, String ticker,
			Class<?> cls) {
		mBuilder = new NotificationCompat.Builder(context);
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder.setContentTitle(title).setContentText(content)
				.setTicker(ticker).setSmallIcon(R.mipmap.ic_launcher)
				.setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true);

		// With request code 0 and FLAG_UPDATE_CURRENT, each call reuses and updates the same
		// PendingIntent, and SINGLE_TOP reuses the target activity if it is already on top.
		Intent resultIntent = new Intent(context, cls);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
				0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		mBuilder.setContentIntent(resultPendingIntent);

		mNotificationManager.notify(notifyId, mBuilder.build());
	}

	/**
	 * 震动提示，1s后取消
	 */
	public void showVibrator() {
		vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		// Off 100, on 400, off 100, on 400 adds up to 1000 ms. Repeat index 2 would loop the last
		// off/on pair, but the cancel posted for 1000 ms stops it at that point.
		long[] pattern = { 100, 400, 100, 400 };
		vibrator.vibrate(pattern, 2);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				vibrator.cancel();
			}
		}, 1000);
	}

}
