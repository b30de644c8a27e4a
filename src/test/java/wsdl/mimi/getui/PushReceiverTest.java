/*
 * Sends the manifest-declared push receiver broadcasts shaped like Getui's and checks what
 * follows: the client id lands in UserConfig, a payload for the logged-in user becomes a MessageDB
 * row (plus a ChatDB line for chats) announced by a local broadcast, and a notification is posted
 * only while the process is in the background with notices switched on. Every push drains the main
 * looper so the receiver has run before any assertion.
 */
package wsdl.mimi.getui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wsdl.mimi.bean.ChatBean;
import wsdl.mimi.bean.MessageBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.db.ChatDB;
import wsdl.mimi.db.MessageDB;
import wsdl.mimi.utils.PreferenceHelper;

/** Getui delivers its broadcast to the receiver declared in the manifest. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void push(Intent extras) {
		// The action makes the broadcast match the receiver's filter; idling the main looper runs
		// onReceive before this returns.
		app.sendBroadcast(extras.setAction("com.igexin.sdk.action.YOUR_GETUI_APP_ID"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void payload(int userId, int type, int sendId, String content) {
		// The content is spliced into the JSON unescaped, so test text must hold no quotes or
		// backslashes.
		String json = "{\"zlaxx\":\"message\",\"title\":\"t\",\"content\":\"" + content + "\",\"ticker\":\"k\","
				+ "\"user_id\":" + userId + ",\"activity_id\":0,\"live_id\":0,\"send_id\":" + sendId
				+ ",\"type\":" + type + ",\"header\":\"/h.png\"}";
		// Action 10001 carries the payload as bytes; 10002 in clientIdIsKept carries the client
		// id.
		push(new Intent().putExtra("action", 10001).putExtra("payload", json.getBytes()));
	}

	@After
	public void logOut() {
		// Payloads are kept or dropped against this static field, so it is reset for the next
		// test.
		UserConfig.user_id = 0;
	}

	@Test
	public void clientIdIsKept() {
		push(new Intent().putExtra("action", 10002).putExtra("clientid", "cid-1"));
		assertEquals("cid-1", UserConfig.clientid);
	}

	@Test
	public void messageForTheUserIsStoredAndAnnounced() {
		UserConfig.user_id = 7;
		payload(7, 1, 0, "welcome");
		// This one is addressed to user 8 and is dropped, so a single row is found below.
		payload(8, 1, 0, "not mine");

		List<MessageBean> rows = new MessageDB(app).kquery("", 1);
		assertEquals(1, rows.size());
		assertEquals("welcome", rows.get(0).getContent());
		Intent announced = null;
		// Keeps the last broadcast with the message action; its bean must carry the id the row
		// received when stored.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("mimi.intent.message".equals(i.getAction())) {
				announced = i;
			}
		}
		assertEquals(rows.get(0).getId(), ((MessageBean) announced.getSerializableExtra("message")).getId());
	}

	@Test
	public void chatPayloadStoresTheLineAndItsSummary() {
		UserConfig.user_id = 7;
		payload(7, 4, 20, "hello");
		// Two type-4 payloads from sender 20 give two chat lines but one summary row, whose
		// newCount reaches 2.
		payload(7, 4, 20, "again");

		List<ChatBean> lines = new ChatDB(app).kquery(20, 1);
		assertEquals(2, lines.size());
		List<MessageBean> rows = new MessageDB(app).kquery("where send_id=20", 1);
		assertEquals(1, rows.size());
		assertEquals(2, rows.get(0).getNewCount());
	}

	@Test
	public void inTheBackgroundItNotifiesWhenNoticesAreOn() {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		info.pid = Process.myPid();
		// A cached importance for this process makes the receiver treat the app as in the
		// background.
		info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(info));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// With receiving_notice not yet written, the payload is stored but no notification is
		// posted.
		payload(0, 1, 0, "quiet");
		assertEquals(0, shadowOf(nm).size());
		// Once receiving_notice is 1 in the config preferences, the next payload posts exactly one
		// notification whose text is the payload content.
		PreferenceHelper.write(app, "config", "receiving_notice", 1);
		payload(0, 1, 0, "shown");
		assertTrue(shadowOf(nm).size() == 1);
		assertEquals("shown", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
	}
}
