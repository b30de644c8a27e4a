package wsdl.mimi.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.ChatActivity;
import wsdl.mimi.activity.MessageFriendActivity;
import wsdl.mimi.bean.PhoneContact;
import wsdl.mimi.config.UserConfig;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	@After
	public void logOut() {
		UserConfig.user_id = 0;
	}

	/** Taps friend row index of the list (after its two headers) and returns the chat it opened, if any. */
	private static Intent tap(Activity a, ListView list, int index) {
		list.performItemClick(null, index + 2, 0);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void friendsAreListedByLetterAndOneOpensTheChat() {
		int me = TestServer.login("甲");
		int zoe = TestServer.member("Zoe"), amy = TestServer.member("Amy"), ann = TestServer.member("Ann");
		for (int f : new int[] {zoe, amy, ann}) Msg.befriend(f, me, true);
		Msg.befriend(TestServer.member("Ben"), me, false);
		Activity a = Robolectric.setupActivity(MessageFriendActivity.class);
		ListView list = a.findViewById(R.id.friend_list);
		TestServer.await(() -> list.getAdapter() != null && ChatTest.rows(list).getCount() == 3);

		ListAdapter rows = ChatTest.rows(list);
		String[][] want = {{"A", "Amy"}, {null, "Ann"}, {"Z", "Zoe"}};
		for (int i = 0; i < 3; i++) {
			View row = rows.getView(i, null, list);
			boolean head = row.findViewById(R.id.ll_letter_box).getVisibility() == View.VISIBLE;
			assertEquals(want[i][0], head ? ((TextView) row.findViewById(R.id.tv_letter)).getText().toString() : null);
			assertEquals(want[i][1], ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		}
		Intent chat = tap(a, list, 2);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(zoe, chat.getIntExtra("friend_id", 0));
		assertEquals("Zoe", chat.getStringExtra("nickname"));
	}

	@Test
	public void aRequestIsAgreedOrRefusedOnTheServerAndTheListFollows() throws Exception {
		int me = TestServer.login("甲");
		int ben = TestServer.member("Ben"), cat = TestServer.member("Cat");
		Msg.befriend(ben, me, false);
		Msg.befriend(cat, me, false);
		Activity a = Robolectric.setupActivity(MessageFriendActivity.class);
		ListView list = a.findViewById(R.id.friend_list);
		TestServer.await(() -> list.getAdapter() != null);
		ListView applies = a.findViewById(R.id.apply_list);
		assertEquals(2, applies.getAdapter().getCount());
		assertEquals(a.getString(R.string.me_no_friend), ((TextView) ChatTest.rows(list).getView(0, null, list).findViewById(R.id.tv_name)).getText().toString());

		applies.getAdapter().getView(0, null, applies).findViewById(R.id.bt_agree).performClick();
		TestServer.await(() -> "已添加为好友".equals(ShadowToast.getTextOfLatestToast()));
		applies.getAdapter().getView(0, null, applies).findViewById(R.id.bt_refuse).performClick();
		TestServer.await(() -> "已拒绝该申请".equals(ShadowToast.getTextOfLatestToast()));

		assertEquals(0, applies.getAdapter().getCount());
		assertEquals(ben, ((PhoneContact) ChatTest.rows(list).getItem(1)).getUser_id());
		JSONObject index = TestServer.call("/api/friend/index", "user_id", me);
		assertEquals(0, index.getJSONArray("applys").length());
		assertEquals(ben, index.getJSONArray("friends").getJSONObject(0).getInt("id"));

		// the apply header stays above the friends once its list is empty
		assertNull(tap(a, list, 0));
		assertEquals(ben, tap(a, list, 1).getIntExtra("friend_id", 0));
	}
}
