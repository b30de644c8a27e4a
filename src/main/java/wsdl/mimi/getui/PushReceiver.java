/*
 * Handles push broadcasts. Action 10001 carries a JSON payload, and action 10002 supplies a client
 * id stored in UserConfig.clientid. A payload addressed to the current member, to everyone
 * (user_id 0), or arriving when UserConfig.user_id is 0 vibrates the device if the app process is
 * running, or otherwise may post a notification. When zlaxx is "message", the notice is saved
 * through MessageDB and in-app broadcasts refresh views, and type 4 notices are also stored as a
 * chat line through ChatDB. A missing JSON key throws JSONException and stops handling at that
 * point.
 */
package wsdl.mimi.getui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import wsdl.mimi.activity.MainActivity;
import wsdl.mimi.bean.ChatBean;
import wsdl.mimi.bean.MessageBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.db.ChatDB;
import wsdl.mimi.db.MessageDB;
import wsdl.mimi.utils.NotificationUtils;
import wsdl.mimi.utils.PreferenceHelper;
import wsdl.mimi.utils.SystemTool;

public class PushReceiver extends BroadcastReceiver {

	/**
	 * Shared by the whole process; each payload received is appended here, one per line.
	 */
	public static StringBuilder payloadData = new StringBuilder();
	
	// 当有个推消息来到时，会调用此BroadcastReceiver
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.d("GetuiAction", "onReceive() action=" + bundle.getInt("action"));

		switch (bundle.getInt("action")) {
		// 透传消息
		case 10001:
			byte[] payload = bundle.getByteArray("payload");
			if (payload != null) {
				// Decoded with the platform default charset.
				String data = new String(payload);
				Log.d("GetuiPayload", data);
				payloadData.append(data);
				payloadData.append("\n");
				try {
					JSONObject jsonObject = new JSONObject(data);
					// If any of these five keys is missing, getString or getInt throws, and no
					// notification, storage or broadcast happens.
					String zlaxx = jsonObject.getString("zlaxx");
					String title = jsonObject.getString("title");
					String content = jsonObject.getString("content");
					String ticker = jsonObject.getString("ticker");
					int user_id = jsonObject.getInt("user_id");
					// Example: logged in as 5, a payload for user 8 is skipped, while one for user
					// 0 or 5 goes on.
					if (user_id == UserConfig.user_id || user_id == 0 || UserConfig.user_id == 0) {
						
						// 手机进程是否在运行
						boolean is_running = SystemTool.isRunning(context);
						NotificationUtils notificationUtils = new NotificationUtils(context);
						// in
						if (is_running) {
							// vibrate
							notificationUtils.showVibrator();
						// out
						} else {
							// is receiving_notice
							int receiving_notice = PreferenceHelper.readInt(context, "config", "receiving_notice");
							// Only the value 1 posts a notification; any other value shows
							// nothing.
							if (receiving_notice == 1) {
								// notification
								notificationUtils.showNotify(title, content, ticker, MainActivity.class);
							}
						}

						// message
						if ("message".equals(zlaxx)) {
							MessageBean bean = new MessageBean();
							// A message for everyone goes to the inbox of the member logged in.
							bean.setUser_id(user_id == 0 ? UserConfig.user_id : user_id);
							bean.setActivity_id(jsonObject.getInt("activity_id"));
							bean.setLive_id(jsonObject.getInt("live_id"));
							bean.setSend_id(jsonObject.getInt("send_id"));
							bean.setType(jsonObject.getInt("type"));
							bean.setHeader(jsonObject.getString("header"));
							bean.setTitle(jsonObject.getString("title"));
							bean.setContent(jsonObject.getString("content"));
							bean.setTicker(jsonObject.getString("ticker"));
							MessageDB mdb = new MessageDB(context);
							// Stores the inserted or reused row id, or 0 for types outside 1 to 4.
							bean.setId(mdb.kinsertOrUpdate(bean));
							
							// updateView
							Intent msgBroadcast = new Intent();
							// setPackage limits delivery to receivers inside this app.
							msgBroadcast.putExtra("doWhat", 6);
							msgBroadcast.setAction("mimi.intent.main");
							msgBroadcast.setPackage(context.getPackageName());
							context.sendBroadcast(msgBroadcast);
							
							// audit
							if (jsonObject.has("audit")) {
								int audit = jsonObject.getInt("audit");
								// 通过
								if (audit == 1) {
									Intent msgBroadcast2 = new Intent();
									msgBroadcast2.putExtra("doWhat", 7);
									msgBroadcast2.setAction("mimi.intent.main");
									msgBroadcast2.setPackage(context.getPackageName());
									context.sendBroadcast(msgBroadcast2);
				
									Intent msgBroadcast3 = new Intent();
									msgBroadcast3.putExtra("doWhat", 7);
									msgBroadcast3.setAction("mimi.intent.release");
									msgBroadcast3.setPackage(context.getPackageName());
									context.sendBroadcast(msgBroadcast3);
								}
							}

							// broadcast the new message
							Intent intentBroadcast = new Intent();
							intentBroadcast.putExtra("doWhat", 5);
							// Putting the bean as an extra needs MessageBean to be Serializable or
							// Parcelable.
							intentBroadcast.putExtra("message", bean);
							intentBroadcast.setAction("mimi.intent.message");
							intentBroadcast.setPackage(context.getPackageName());
							context.sendBroadcast(intentBroadcast);
							
							// chat
							if (bean.getType() == 4) {
								// save
								long time = System.currentTimeMillis() / 1000;
								// A line for everyone is received by the member logged in, as its
								// message row is. kinsert stamps its own time in place of create_time.
								ChatBean chat = new ChatBean();
								chat.setSend_id(jsonObject.getInt("send_id"));
								chat.setReceive_id(bean.getUser_id());
								chat.setCreate_time(time);
								// Uses the payload's top-level content, the same text saved in the
								// message row.
								chat.setContent(content);
								ChatDB cdb = new ChatDB(context);
								chat.setId(cdb.kinsert(chat));
								
								// updateView
								Intent chatBroadcast = new Intent();
								chatBroadcast.putExtra("chat", chat);
								// Sends the message row id along with the stored chat line.
								chatBroadcast.putExtra("msgId", bean.getId());
								chatBroadcast.setAction("mimi.intent.chat");
								chatBroadcast.setPackage(context.getPackageName());
								context.sendBroadcast(chatBroadcast);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;
		// ClientId
		case 10002:
			// Overwrites any client id stored earlier.
			UserConfig.clientid = bundle.getString("clientid");
			break;
		default:
			break;
		}
	}
}
