/*
 * Robolectric tests for the friend screens, mainly MessageFriendActivity, where apply_list holds
 * pending requests and friend_list holds friends under letter headers. They check the grouping and
 * the chat a row opens, and agreeing to and refusing requests on the server and in both lists.
 * They also cover two answers tapped before the first came back, a refresh that clears drawn rows
 * at once, and the letter bar on both friend screens.
 */
package wsdl.mimi.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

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
import wsdl.mimi.activity.wode.MyFriendActivity;
import wsdl.mimi.bean.PhoneContact;
import wsdl.mimi.config.UserConfig;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	@After
	public void logOut() {
		// Resets the static login after each test.
		UserConfig.user_id = 0;
	}

	/** Taps friend row index of the list (after its two headers) and returns the chat it opened, if any. */
	private int me, ben, cat;

	/** Ben and Cat ask the signed-in 甲 to be friends; opens the screen once its lists have loaded. */
	private Activity twoRequests() {
		// befriend with false leaves a request, so Ben and Cat are the two rows apply_list must
		// show; true makes a friend.
		me = TestServer.login("甲");
		ben = TestServer.member("Ben");
		cat = TestServer.member("Cat");
		Msg.befriend(ben, me, false);
		Msg.befriend(cat, me, false);
		Activity a = Robolectric.setupActivity(MessageFriendActivity.class);
		// Only friend_list's adapter is awaited; callers read apply_list right away, so both lists
		// must be filled by then.
		TestServer.await(() -> ((ListView) a.findViewById(R.id.friend_list)).getAdapter() != null);
		return a;
	}

	private static Intent tap(Activity a, ListView list, int index) {
		// performItemClick uses the list's own positions, which count the headers, unlike
		// ChatTest.rows indexes.
		list.performItemClick(null, index + 2, 0);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void friendsAreListedByLetterAndOneOpensTheChat() {
		int me = TestServer.login("甲");
		int zoe = TestServer.member("Zoe"), amy = TestServer.member("Amy"), ann = TestServer.member("Ann");
		// Three friends and a request from Ben; exactly 3 rows are awaited, so Ben must not be
		// listed.
		for (int f : new int[] {zoe, amy, ann}) Msg.befriend(f, me, true);
		Msg.befriend(TestServer.member("Ben"), me, false);
		Activity a = Robolectric.setupActivity(MessageFriendActivity.class);
		ListView list = a.findViewById(R.id.friend_list);
		TestServer.await(() -> list.getAdapter() != null && ChatTest.rows(list).getCount() == 3);

		ListAdapter rows = ChatTest.rows(list);
		// The friends were made in the order Zoe, Amy, Ann but must be sorted Amy, Ann, Zoe. A
		// letter header appears only where the first letter changes, so Ann shows none.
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
		Activity a = twoRequests();
		ListView list = a.findViewById(R.id.friend_list);
		ListView applies = a.findViewById(R.id.apply_list);
		assertEquals(2, applies.getAdapter().getCount());
		// With no friends yet, row 0 of friend_list is the me_no_friend placeholder.
		assertEquals(a.getString(R.string.me_no_friend), ((TextView) ChatTest.rows(list).getView(0, null, list).findViewById(R.id.tv_name)).getText().toString());

		// Both answers go to row 0: once Ben is agreed to, Cat moves up to row 0 and is refused.
		applies.getAdapter().getView(0, null, applies).findViewById(R.id.bt_agree).performClick();
		TestServer.await(() -> "已添加为好友".equals(ShadowToast.getTextOfLatestToast()));
		applies.getAdapter().getView(0, null, applies).findViewById(R.id.bt_refuse).performClick();
		TestServer.await(() -> "已拒绝该申请".equals(ShadowToast.getTextOfLatestToast()));

		assertEquals(0, applies.getAdapter().getCount());
		// the 暂无好友 placeholder went with the first friend
		assertEquals(1, ChatTest.rows(list).getCount());
		assertEquals(ben, ((PhoneContact) ChatTest.rows(list).getItem(0)).getUser_id());
		JSONObject index = TestServer.call("/api/friend/index", "user_id", me);
		assertEquals(0, index.getJSONArray("applys").length());
		assertEquals(ben, index.getJSONArray("friends").getJSONObject(0).getInt("id"));

		// the apply header stays above the friends once its list is empty
		assertEquals(ben, tap(a, list, 0).getIntExtra("friend_id", 0));
		// a friend agreed to on this screen is found by search
		EditText search = a.findViewById(R.id.et_search);
		search.setText("Ben");
		// The search is run by IME_ACTION_SEARCH on the field and must leave only Ben.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(1, ChatTest.rows(list).getCount());
		assertEquals(ben, ((PhoneContact) ChatTest.rows(list).getItem(0)).getUser_id());
	}

	@Test
	public void aSecondAnswerTappedBeforeTheFirstCameBackMovesItsOwnContact() {
		Activity a = twoRequests();
		ListView list = a.findViewById(R.id.friend_list);
		ListView applies = a.findViewById(R.id.apply_list);
		// Both rows are taken up front, and the clicks go to these held views rather than to fresh
		// ones.
		View benRow = applies.getAdapter().getView(0, null, applies), catRow = applies.getAdapter().getView(1, null, applies);
		benRow.findViewById(R.id.bt_agree).performClick();
		TestServer.await(() -> applies.getAdapter().getCount() == 1);
		// Cat's row, drawn before Ben's answer removed the row above it
		catRow.findViewById(R.id.bt_agree).performClick();
		TestServer.await(() -> applies.getAdapter().getCount() == 0);
		// Cat must follow Ben as a friend, so the held row answered Cat's own request even though
		// position 1 no longer exists.
		assertEquals(cat, ((PhoneContact) ChatTest.rows(list).getItem(1)).getUser_id());
	}

	/**
	 * A fixed 320x400 layout creates list children for getChildAt and gives the letter bar a
	 * height for the touch math.
	 */
	private static void layout(View root) {
		root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 320, 400);
	}

	@Test
	public void aRefreshEmptiesTheListAtOnce() {
		int me = TestServer.login("甲");
		Msg.befriend(TestServer.member("Amy"), me, true);
		Msg.befriend(TestServer.member("Ben"), me, false);
		MessageFriendActivity a = Robolectric.setupActivity(MessageFriendActivity.class);
		ListView list = a.findViewById(R.id.friend_list);
		TestServer.await(() -> list.getAdapter() != null);
		View root = a.findViewById(android.R.id.content);
		layout(root);
		// Layout runs right after onRefresh, before any reply, so any child reading Amy would be
		// left over from the old list.
		a.onRefresh();
		layout(root);
		// no row is left on screen for the emptied list
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.tv_name);
			assertTrue(name == null || !"Amy".equals(name.getText().toString()));
		}
		TestServer.await(() -> ChatTest.rows(list).getCount() == 1);
	}

	/** On both friend screens (this one and 我的好友). */
	@Test
	public void theLetterBarPutsTheLettersFirstFriendAtTheTop() {
		int me = TestServer.login("甲");
		// Ten friends from Max to Zoe, and a request from Ben that must not be listed.
		for (String n : new String[] {"Max", "Ned", "Pam", "Quin", "Ray", "Sam", "Tom", "Uma", "Vic", "Zoe"}) Msg.befriend(TestServer.member(n), me, true);
		Msg.befriend(TestServer.member("Ben"), me, false);
		// Each screen is opened fresh; its simple name labels a failure.
		for (Class<? extends Activity> screen : List.of(MessageFriendActivity.class, MyFriendActivity.class)) {
			Activity a = Robolectric.setupActivity(screen);
			ListView list = a.findViewById(R.id.friend_list);
			TestServer.await(() -> list.getAdapter() != null);
			View root = a.findViewById(android.R.id.content), bar = a.findViewById(R.id.letterListView);
			layout(root);
			// y is the middle of cell 16 of 27 equal cells down the bar, so with bar height h, y =
			// 16.5 * h / 27. The test expects that cell to be P.
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, (16 + 0.5f) * bar.getHeight() / 27, 0));
			layout(root);
			// Read after a second layout: the top visible item must be Pam, the first friend under
			// the touched letter.
			assertEquals(screen.getSimpleName(), "Pam", ((PhoneContact) list.getItemAtPosition(list.getFirstVisiblePosition())).getNickname());
		}
	}
}
