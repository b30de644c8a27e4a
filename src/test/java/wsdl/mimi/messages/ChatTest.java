/*
 * Robolectric tests for ChatActivity, opened with friend_id, nickname and header extras. They
 * cover stored lines shown on open, sending a line to the server and ChatDB, and loading older
 * lines on pull-down. They also cover empty and refused sends, and a reply pushed while the screen
 * is open.
 */
package wsdl.mimi.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.ChatActivity;
import wsdl.mimi.bean.ChatBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.db.ChatDB;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void logOut() {
		// UserConfig.user_id is static, so it is reset after each test to keep one login from
		// carrying into the next.
		UserConfig.user_id = 0;
	}

	/**
	 * Builds the screen with the three extras it reads, with an empty header, and runs it through
	 * setup.
	 */
	private Activity open(int friendId, String nickname) {
		Intent i = new Intent(app, ChatActivity.class).putExtra("friend_id", friendId).putExtra("nickname", nickname).putExtra("header", "");
		return Robolectric.buildActivity(ChatActivity.class, i).setup().get();
	}

	/**
	 * The list adapter is a HeaderViewListAdapter, so rows are read from the wrapped adapter and
	 * indexes skip the header views; FriendsTest uses this too.
	 */
	static ListAdapter rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/**
	 * Returns the text of row i when the given box is visible, else null; in these tests the
	 * friend's lines sit in send_box and the member's own lines in receive_box.
	 */
	private static String line(ListView list, int i, int box, int text) {
		View row = rows(list).getView(i, null, list);
		return row.findViewById(box).getVisibility() == View.VISIBLE ? ((TextView) row.findViewById(text)).getText().toString() : null;
	}

	private static void send(Activity a, String text) {
		((EditText) a.findViewById(R.id.ed_message)).setText(text);
		a.findViewById(R.id.bt_send).performClick();
	}

	@Test
	public void chatShowsStoredLinesAndSendsANewOne() {
		TestServer.login("甲");
		int friend = TestServer.member("乙");
		// The push comes before open, so its line must already show when open returns.
		Msg.push(app, 4, friend, "乙", "你好");
		Activity a = open(friend, "乙");
		ListView list = a.findViewById(R.id.lv_list);
		assertEquals("乙", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("你好", line(list, 0, R.id.send_box, R.id.tv_send_content));

		send(a, "在吗");
		TestServer.await(() -> rows(list).getCount() == 2);
		assertEquals("在吗", line(list, 1, R.id.receive_box, R.id.tv_receive_content));
		assertEquals("", ((EditText) a.findViewById(R.id.ed_message)).getText().toString());
		List<ChatBean> stored = new ChatDB(app).kquery(friend, 1);
		assertEquals(2, stored.size());
		// both lines fall in the same second and keep the order they were stored in
		assertEquals("你好", stored.get(0).getContent());
		assertEquals("在吗", stored.get(1).getContent());
		assertEquals(UserConfig.user_id, stored.get(1).getSend_id());
	}

	@Test
	public void pullingDownPutsOlderLinesAboveTheNewest() {
		TestServer.login("甲");
		int carol = TestServer.member("Carol");
		for (int n = 1; n <= 53; n++) {
			ChatBean c = new ChatBean();
			c.setSend_id(carol);
			c.setReceive_id(UserConfig.user_id);
			c.setContent(String.valueOf(n));
			new ChatDB(app).kinsert(c);
		}
		ChatActivity a = (ChatActivity) open(carol, "Carol");
		ListView list = a.findViewById(R.id.lv_list);
		assertEquals("4", line(list, 0, R.id.send_box, R.id.tv_send_content));
		// One onRefresh must add the 3 older lines on top, with no await.
		a.onRefresh();
		assertEquals(53, rows(list).getCount());
		assertEquals("1", line(list, 0, R.id.send_box, R.id.tv_send_content));
		assertEquals("53", line(list, 52, R.id.send_box, R.id.tv_send_content));
	}

	@Test
	public void anEmptyLineOnlyToastsAndARefusedOneIsNotStored() {
		TestServer.login("甲");
		// Friend id 999999 is expected to be refused by the server.
		Activity a = open(999999, "无人");
		send(a, "");
		assertEquals(a.getString(R.string.say_something), ShadowToast.getTextOfLatestToast());
		// The empty send shows no dialog at all.
		assertNull(ShadowDialog.getLatestDialog());

		send(a, "有人吗");
		TestServer.await(() -> "该用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		// The refused line is kept neither in ChatDB nor in the list.
		assertEquals(0, new ChatDB(app).kquery(999999, 1).size());
		assertEquals(0, rows((ListView) a.findViewById(R.id.lv_list)).getCount());
	}

	@Test
	public void aPushedReplyAppearsLiveAndIsMarkedRead() {
		TestServer.login("甲");
		int friend = TestServer.member("乙");
		Activity a = open(friend, "乙");
		ListView list = a.findViewById(R.id.lv_list);
		int msgId = Msg.push(app, 4, friend, "乙", "回来了").getId();
		// A push for friend + 1 must not reach this screen, leaving one row.
		Msg.push(app, 4, friend + 1, "丙", "别人的");

		assertEquals(1, rows(list).getCount());
		assertEquals("回来了", line(list, 0, R.id.send_box, R.id.tv_send_content));
		// read becomes true if any broadcast matches this push's msgId, so the order of broadcasts
		// does not matter.
		boolean read = false;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			read |= "mimi.intent.message".equals(i.getAction()) && i.getIntExtra("doWhat", 0) == 6 && i.getIntExtra("msgId", 0) == msgId;
		}
		assertTrue(read);
	}
}
