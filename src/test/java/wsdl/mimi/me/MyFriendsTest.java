/*
 * Tests the friend screen against the test server. Friends fill the list body, and pending
 * requests sit in an apply list held in a header of that list. The tests cover agreeing, refusing,
 * filtering, opening a chat, a double-tapped agree, the empty placeholder, a failed load and a
 * pull to refresh. The friends helper counts body rows. answer clicks a button on the request with
 * a given nickname. Requests are set up through the server's apply and agree calls before the
 * screen starts.
 */
package wsdl.mimi.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.ChatActivity;
import wsdl.mimi.activity.wode.AddFriendActivity;
import wsdl.mimi.activity.wode.MyFriendActivity;
import wsdl.mimi.bean.PhoneContact;
import wsdl.mimi.widgets.XListView;

@RunWith(RobolectricTestRunner.class)
public class MyFriendsTest {

	@Test
	public void friendsAndRequestsAreListedAnsweredFilteredAndOpenTheChat() throws Exception {
		int me = TestServer.login("我");
		int ming = TestServer.member("阿明"), hong = TestServer.member("小红"), hei = TestServer.member("小黑");
		TestServer.call("/api/friend/apply", "user_id", ming, "friend_id", me);
		TestServer.call("/api/friend/agree", "user_id", me, "friend_id", ming);
		TestServer.call("/api/friend/apply", "user_id", hong, "friend_id", me);
		TestServer.call("/api/friend/apply", "user_id", hei, "friend_id", me);

		Activity a = Robolectric.setupActivity(MyFriendActivity.class);
		// The first opening stores first_open_my_friend as false and shows a dialog whose
		// phone-friend button must open the add-friend screen.
		assertFalse(a.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("first_open_my_friend", true));
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.findViewById(R.id.bt_phone_friend) != null) d.findViewById(R.id.bt_phone_friend).performClick();
		}
		assertEquals(AddFriendActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		ListView list = a.findViewById(R.id.friend_list);
		TestServer.await(() -> list.getAdapter() != null);
		// Only 阿明, agreed before the screen opened, is a friend; 小红 and 小黑 wait in the apply list.
		assertEquals(1, friends(list));
		ListView applies = list.findViewById(R.id.apply_list);
		assertEquals(2, applies.getAdapter().getCount());
		answer(applies, "小红", R.id.bt_agree);
		TestServer.await(() -> "已添加为好友".equals(ShadowToast.getTextOfLatestToast()));
		answer(applies, "小黑", R.id.bt_refuse);
		// After one agree and one refuse the apply list is empty, and the server holds two friends
		// and no requests.
		TestServer.await(() -> applies.getAdapter().getCount() == 0);
		JSONObject index = TestServer.call("/api/friend/index", "user_id", me);
		assertEquals(2, index.getJSONArray("friends").length());
		assertEquals(0, index.getJSONArray("applys").length());
		assertEquals(2, friends(list));

		// The apply header stays attached after the last request is answered.
		int first = list.getHeaderViewsCount();
		// The first body row sits after the headers; tapping it must open the chat with that
		// friend's id and nickname.
		PhoneContact tapped = (PhoneContact) list.getItemAtPosition(first);
		list.performItemClick(null, first, 0);
		Intent chat = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(tapped.getUser_id(), chat.getIntExtra("friend_id", 0));
		assertEquals(tapped.getNickname(), chat.getStringExtra("nickname"));

		EditText search = a.findViewById(R.id.et_search);
		search.setText("红");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The filter on 红 leaves only 小红.
		assertEquals(1, friends(list));
		assertEquals(hong, ((PhoneContact) list.getItemAtPosition(list.getHeaderViewsCount())).getUser_id());
	}

	@Test
	public void aDoubleTappedAgreeClosesBothWaitDialogs() throws Exception {
		int me = TestServer.login("我");
		TestServer.call("/api/friend/apply", "user_id", TestServer.member("小红"), "friend_id", me);
		Activity a = Robolectric.setupActivity(MyFriendActivity.class);
		ListView list = a.findViewById(R.id.friend_list);
		TestServer.await(() -> list.getAdapter() != null);
		ListView applies = list.findViewById(R.id.apply_list);
		View agree = applies.getAdapter().getView(0, null, applies).findViewById(R.id.bt_agree);
		// the stand-in serves each request under this lock: both taps wait until both dialogs are up
		synchronized (Class.forName("wsdl.mimi.server.Db")) {
			agree.performClick();
			agree.performClick();
			// Two progress dialogs showing at once means each tap started its own request.
			TestServer.await(() -> ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog && d.isShowing()).count() == 2);
		}
		// one request is answered 没有该好友申请; a wait dialog left open times the wait out
		TestServer.await(() -> applies.getAdapter().getCount() == 0
				&& ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		// The two taps still yield a single friend.
		assertEquals(1, friends(list));
	}

	@Test
	public void withNoFriendsThePlaceholderIsNeitherFoundNorOpened() {
		TestServer.login("独行");
		Activity a = Robolectric.setupActivity(MyFriendActivity.class);
		ListView list = a.findViewById(R.id.friend_list);
		TestServer.await(() -> list.getAdapter() != null);
		// With no friends the body holds one placeholder row; tapping it opens nothing, and a
		// search drops it to 0.
		assertEquals(1, friends(list));
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		assertNull(Shadows.shadowOf(a).getNextStartedActivity());

		EditText search = a.findViewById(R.id.et_search);
		search.setText("阿");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(0, friends(list));
	}

	@Test
	public void theLetterBarDoesNothingBeforeTheFriendsHaveLoaded() {
		TestServer.login("断网");
		String server = System.setProperty("mimi.server", "http://127.0.0.1:1");
		try {
			Activity a = Robolectric.setupActivity(MyFriendActivity.class);
			// the load has failed once its wait dialog is closed
			TestServer.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && !d.isShowing()));
			// A touch on the letter bar with no adapter set must neither fail nor set one.
			a.findViewById(R.id.letterListView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			assertNull(((ListView) a.findViewById(R.id.friend_list)).getAdapter());
		} finally {
			System.setProperty("mimi.server", server);
		}
	}

	@Test
	public void aPullToRefreshEmptiesTheListsAtOnceThenReloadsThem() {
		int me = TestServer.login("刷新");
		int ming = TestServer.member("阿明"), hong = TestServer.member("小红");
		TestServer.call("/api/friend/apply", "user_id", ming, "friend_id", me);
		TestServer.call("/api/friend/agree", "user_id", me, "friend_id", ming);
		TestServer.call("/api/friend/apply", "user_id", hong, "friend_id", me);
		Activity a = Robolectric.setupActivity(MyFriendActivity.class);
		ListView list = a.findViewById(R.id.friend_list);
		TestServer.await(() -> list.getAdapter() != null);
		// Laying out the list makes a friend row with tv_name a real child view.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertNotNull(list.findViewById(R.id.tv_name));

		((XListView.IXListViewListener) a).onRefresh();
		// both lists are emptied at once: the next frame shows no row of the old ones
		list.requestLayout();
		// The layout runs right after onRefresh with no wait, so a missing tv_name shows the old
		// rows were dropped before any reply.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertNull(list.findViewById(R.id.tv_name));
		// The reload brings back one friend and one request.
		TestServer.await(() -> friends(list) == 1);
		assertEquals(1, ((ListView) list.findViewById(R.id.apply_list)).getAdapter().getCount());
	}

	/**
	 * Counts only body rows. For example, one friend under one header with no footer gives an
	 * adapter count of 2 and a result of 1.
	 */
	private static int friends(ListView list) {
		ListAdapter adapter = list.getAdapter();
		return adapter.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/**
	 * Finds the request through the adapter items by nickname, builds its row and clicks the
	 * button. A missing nickname ends in an AssertionError naming it.
	 */
	private static void answer(ListView applies, String nickname, int button) {
		for (int i = 0; i < applies.getAdapter().getCount(); i++) {
			if (nickname.equals(((PhoneContact) applies.getAdapter().getItem(i)).getNickname())) {
				View row = applies.getAdapter().getView(i, null, applies);
				row.findViewById(button).performClick();
				return;
			}
		}
		throw new AssertionError(nickname);
	}
}
