package wsdl.mimi.messages;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import wsdl.mimi.TestServer;
import wsdl.mimi.bean.MessageBean;
import wsdl.mimi.config.UserConfig;

/** Setup for the messages tests: friendships on the stand-in server, and the push service. */
final class Msg {
	private Msg() {
	}

	/** from asks to be to's friend; to agrees when agree is set. */
	static void befriend(int from, int to, boolean agree) {
		TestServer.call("/api/friend/apply", "user_id", from, "friend_id", to);
		if (agree) TestServer.call("/api/friend/agree", "user_id", to, "friend_id", from);
	}

	/**
	 * Plays Getui delivering a pass-through payload for the signed-in user to PushReceiver (action 10001);
	 * id is the live, activity or sender id for types 2, 3 and 4. Returns the message PushReceiver announced.
	 */
	static MessageBean push(Context c, int type, int id, String title, String content) {
		return push(c, type, type == 3 ? id : 0, type == 2 ? id : 0, type == 4 ? id : 0, title, content);
	}

	/** The same, with each id given: a live post (type 2) also names its activity. */
	static MessageBean push(Context c, int type, int activityId, int liveId, int sendId, String title, String content) {
		String json = "{\"zlaxx\":\"message\",\"title\":\"" + title + "\",\"content\":\"" + content + "\",\"ticker\":\"" + title
				+ "\",\"user_id\":" + UserConfig.user_id + ",\"activity_id\":" + activityId + ",\"live_id\":" + liveId
				+ ",\"send_id\":" + sendId + ",\"type\":" + type + ",\"header\":\"\"}";
		c.sendBroadcast(new Intent("com.igexin.sdk.action.YOUR_GETUI_APP_ID").putExtra("action", 10001).putExtra("payload", json.getBytes()));
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf((android.app.Application) c.getApplicationContext()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (sent.get(i).getIntExtra("doWhat", 0) == 5) return (MessageBean) sent.get(i).getSerializableExtra("message");
		}
		return null;
	}
}
