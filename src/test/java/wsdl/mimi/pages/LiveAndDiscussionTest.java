/*
 * Tests the live-post and discussion screens against TestServer. setUp signs out, creates two
 * members, and publishes one activity by poster. Live posts are opened the way a user reaches
 * them, through ShowActivity's live list. Discussions are opened either from ShowActivity or from
 * a hand-built intent carrying the activity bean. Outcomes are checked on screen, through the
 * latest toast, and by querying the server afterward.
 */
package wsdl.mimi.pages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.LoginActivity;
import wsdl.mimi.activity.weiguan.LiveMessageActivity;
import wsdl.mimi.activity.weiguan.ShowActivity;
import wsdl.mimi.activity.weiguan.ShowMessageActivity;
import wsdl.mimi.bean.LiveMessageBean;
import wsdl.mimi.bean.WeiGuanBean;
import wsdl.mimi.bean.WeiGuanMessageBean;
import wsdl.mimi.config.UserConfig;

@RunWith(RobolectricTestRunner.class)
public class LiveAndDiscussionTest {
	/**
	 * Member and activity ids created in setUp for each test.
	 */
	private int poster, other, activity;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		UserConfig.user_id = 0;
		poster = TestServer.member("阿明");
		other = TestServer.member("小红");
		activity = Pages.publish(poster, "西湖夜跑");
	}

	/** Opens the first live post from ShowActivity's list as the user taps it. */
	private LiveMessageActivity openLive() {
		ShowActivity sa = ShowActivityTest.show(beanOf(activity)).get();
		// The live count label reads "(1)" only once the list has loaded. Clicking before that
		// could hit an empty list; position 1 is where the ShowActivity tests also find the first
		// live post.
		TestServer.await(() -> "(1)".equals(ShowActivityTest.text(sa, R.id.tv_ktv_live)));
		((ListView) sa.findViewById(R.id.lv_live)).performItemClick(null, 1, 1);
		// Builds the LiveMessageActivity from the intent ShowActivity recorded, so the test sees
		// exactly the extras the app passed.
		return Robolectric.buildActivity(LiveMessageActivity.class, shadowOf(sa).getNextStartedActivity()).setup().get();
	}

	private static WeiGuanBean beanOf(int id) {
		try {
			// Pages.bean throws a checked exception; it is wrapped so that callers such as
			// discussion() need no throws clause.
			return Pages.bean(id);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(Activity a, String text) {
		((EditText) a.findViewById(R.id.ed_message)).setText(text);
		a.findViewById(R.id.bt_send).performClick();
	}

	@Test
	public void liveShowsCommentsAndTakesLikesAndComments() {
		// One live post by poster and one comment by other exist before the screen opens.
		int live = TestServer.call("/api/activity/live-create", "user_id", poster, "activity_id", activity, "content", "起跑啦").optInt("id");
		TestServer.call("/api/activity/live-message", "user_id", other, "live_id", live, "content", "冲");
		LiveMessageActivity lm = openLive();
		ListView comments = lm.findViewById(R.id.lv_live);
		// The existing comment appears at adapter index 1 once loading finishes.
		TestServer.await(() -> "冲".equals(((LiveMessageBean) comments.getAdapter().getItem(1)).getContent()));
		assertEquals("起跑啦", ShowActivityTest.text(lm, R.id.tv_content));
		// Nobody is signed in yet, so the delete icon stays hidden.
		assertEquals(View.GONE, lm.findViewById(R.id.iv_delete).getVisibility());

		// Sending while signed out opens LoginActivity instead of posting.
		lm.findViewById(R.id.bt_send).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(lm).getNextStartedActivity().getComponent().getClassName());

		TestServer.signIn(other, "小红");
		lm.findViewById(R.id.tv_good).performClick();
		TestServer.await(() -> "1".equals(ShowActivityTest.text(lm, R.id.tv_good)));
		// A second like by the same member is refused with the already-liked toast.
		lm.findViewById(R.id.tv_good).performClick();
		TestServer.await(() -> "您已经赞过了".equals(ShadowToast.getTextOfLatestToast()));
		send(lm, "");
		assertEquals("说点什么吧", ShadowToast.getTextOfLatestToast());
		send(lm, "加油");
		TestServer.await(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
		// The count is 2: the comment from setup plus this one. The input is cleared, and the
		// server reports the same total.
		assertEquals("2", ShowActivityTest.text(lm, R.id.tv_count));
		assertEquals("", ShowActivityTest.text(lm, R.id.ed_message));
		assertEquals(2, TestServer.call("/api/activity/live-show", "live_id", live).optInt("message_count"));
	}

	@Test
	public void posterDeletesOwnLive() throws Exception {
		int live = TestServer.call("/api/activity/live-create", "user_id", poster, "activity_id", activity, "content", "起跑啦").optInt("id");
		TestServer.signIn(poster, "阿明");
		LiveMessageActivity lm = openLive();
		// Only the signed-in poster sees the delete icon.
		assertEquals(View.VISIBLE, lm.findViewById(R.id.iv_delete).getVisibility());
		lm.findViewById(R.id.iv_delete).performClick();
		TestServer.await(lm::isFinishing);
		// Deleting finishes the screen with result code 25 and returns position 0, the deleted
		// post's place in the list. The server afterward reports the post as deleted.
		assertEquals(25, shadowOf(lm).getResultCode());
		assertEquals(0, shadowOf(lm).getResultIntent().getIntExtra("position", -1));
		assertEquals("该现场已删除", TestServer.call("/api/activity/live-show", "live_id", live).getString("message"));
	}

	@Test
	public void discussionListsAndPostsMessages() throws Exception {
		TestServer.call("/api/activity/message", "user_id", other, "activity_id", activity, "content", "几点集合？");
		ShowActivity sa = ShowActivityTest.show(Pages.bean(activity)).get();
		// Opening the discussion also needs a signed-in user; the second tap, after signIn, starts
		// ShowMessageActivity.
		sa.findViewById(R.id.tv_message_count).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(sa).getNextStartedActivity().getComponent().getClassName());
		TestServer.signIn(poster, "阿明");
		sa.findViewById(R.id.tv_message_count).performClick();
		Intent intent = shadowOf(sa).getNextStartedActivity();
		assertEquals(ShowMessageActivity.class.getName(), intent.getComponent().getClassName());

		ShowMessageActivity sm = Robolectric.buildActivity(ShowMessageActivity.class, intent).setup().get();
		ListView list = sm.findViewById(R.id.lv_list);
		// The test waits for more than two items before reading. The stored message then sits at
		// adapter index 1.
		TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		assertEquals("几点集合？", ((WeiGuanMessageBean) list.getAdapter().getItem(1)).getContent());

		send(sm, "");
		assertEquals("说点什么吧", ShadowToast.getTextOfLatestToast());
		send(sm, "七点，断桥");
		TestServer.await(() -> "发表成功".equals(ShadowToast.getTextOfLatestToast()));
		// The new message is listed first at index 1, and page 1 on the server starts with it too.
		assertEquals("七点，断桥", ((WeiGuanMessageBean) list.getAdapter().getItem(1)).getContent());
		assertEquals("", ShowActivityTest.text(sm, R.id.ed_message));
		JSONArray onServer = new JSONArray(TestServer.post("/api/activity/message-list", "page", 1, "activity_id", activity));
		assertEquals("七点，断桥", onServer.getJSONObject(0).getString("content"));
	}

	private Intent discussion() {
		return new Intent(RuntimeEnvironment.getApplication(), ShowMessageActivity.class).putExtra("mimi.weiguan.bean", beanOf(activity));
	}

	@Test
	public void aPullKeepsTheDiscussionInStepWithItsList() {
		// Forty messages leave the adapter at 42 items, which is 40 messages plus two more.
		for (int i = 0; i < 40; i++) TestServer.call("/api/activity/message", "user_id", other, "activity_id", activity, "content", "第" + i + "条");
		ShowMessageActivity sm = Robolectric.buildActivity(ShowMessageActivity.class, discussion()).setup().get();
		ListView list = sm.findViewById(R.id.lv_list);
		TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 42);
		sm.onRefresh();
		// the rows are scrolled while page 1 loads again
		list.scrollListBy(300);
		// Reloading page 1 while the list scrolls leaves 42 items, not more, with the newest
		// message, "第39条", first.
		TestServer.await(() -> list.getAdapter().getCount() == 42);
		assertEquals("第39条", ((WeiGuanMessageBean) list.getAdapter().getItem(1)).getContent());
	}

	@Test
	public void aMessagePostedAfterAFailedLoadIsListed() {
		TestServer.signIn(poster, "阿明");
		Intent intent = discussion();
		ShowMessageActivity sm;
		// the first load fails: the server knows no such path
		String server = System.setProperty("mimi.server", TestServer.start() + "/none");
		try {
			sm = Robolectric.buildActivity(ShowMessageActivity.class, intent).setup().get();
			TestServer.await(() -> sm.getString(R.string.NetworkFailure).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setProperty("mimi.server", server);
		}
		// A message posted after that failed load still shows at index 1.
		send(sm, "七点，断桥");
		TestServer.await(() -> "发表成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("七点，断桥", ((WeiGuanMessageBean) ((ListView) sm.findViewById(R.id.lv_list)).getAdapter().getItem(1)).getContent());
	}
}
