/*
 * Tests the activity page ShowActivity and the screens it opens. show() and text() are shared
 * helpers that the other pages tests also call. Each test publishes data through Pages, builds
 * ShowActivity from the bean the server returns, and waits with TestServer.await for asynchronous
 * loads before asserting. setUp starts TestServer and signs out, so the login-gated buttons first
 * send the user to LoginActivity.
 */
package wsdl.mimi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.LoginActivity;
import wsdl.mimi.activity.PreviewsPhotoActivity;
import wsdl.mimi.activity.weiguan.LiveMessageActivity;
import wsdl.mimi.activity.weiguan.ReleaseLiveActivity;
import wsdl.mimi.activity.weiguan.ShowActivity;
import wsdl.mimi.activity.weiguan.ShowDetailActivity;
import wsdl.mimi.bean.LiveBean;
import wsdl.mimi.bean.WeiGuanBean;
import wsdl.mimi.config.UserConfig;

@RunWith(RobolectricTestRunner.class)
public class ShowActivityTest {
	/**
	 * Base URL from TestServer.start, used to build the expected share link and image prefix.
	 */
	private String server;

	@Before
	public void setUp() {
		server = TestServer.start();
		UserConfig.user_id = 0;
	}

	static ActivityController<ShowActivity> show(WeiGuanBean bean) {
		// The bean goes under the same extra key the app uses when it opens this screen itself.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowActivity.class).putExtra("mimi.weiguan.bean", bean);
		return Robolectric.buildActivity(ShowActivity.class, intent).setup();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsActivityPublisherImpressionsAndLives() throws Exception {
		int a = TestServer.member("阿明"), b = TestServer.member("小红");
		Pages.impress(a, b, "靠谱");
		int id = Pages.publish(a, "西湖夜跑");
		TestServer.call("/api/activity/live-create", "user_id", a, "activity_id", id, "content", "起跑啦");
		ShowActivity sa = show(Pages.bean(id)).get();
		// The live count "(1)" appears once the page's lists have loaded.
		TestServer.await(() -> "(1)".equals(text(sa, R.id.tv_ktv_live)));

		assertEquals("西湖夜跑", text(sa, R.id.tv_wg_title));
		// Cost "30" from Pages.publish is shown as "30元/人". District and address are joined with
		// no separator.
		assertEquals("30元/人", text(sa, R.id.tv_cost));
		assertEquals("西湖区断桥", text(sa, R.id.tv_address));
		assertEquals("阿明", text(sa, R.id.tv_nikename));
		GridView impressions = sa.findViewById(R.id.gv_impression);
		// The impression grid has two items, with the label given through Pages.impress first.
		assertEquals(2, impressions.getAdapter().getCount());
		assertEquals("靠谱", ((TextView) impressions.getAdapter().getView(0, null, impressions).findViewById(R.id.bt_im1)).getText().toString());

		ListView lives = sa.findViewById(R.id.lv_live);
		// Two items in the live list; the post itself is at position 1.
		assertEquals(2, lives.getAdapter().getCount());
		lives.performItemClick(null, 1, 1);
		Intent open = shadowOf(sa).getNextStartedActivity();
		assertEquals(LiveMessageActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("起跑啦", ((LiveBean) open.getSerializableExtra("mimi.live.bean")).getContent());

		sa.findViewById(R.id.iv_header).performClick();
		Intent home = shadowOf(sa).getNextStartedActivity();
		// Tapping the publisher's avatar opens that member's home, with the publisher's id as
		// user_id.
		assertEquals("wsdl.mimi.activity.MyHomeActivity", home.getComponent().getClassName());
		assertEquals(a, home.getIntExtra("user_id", 0));
	}

	@Test
	public void applyNeedsLoginThenShowsServerAnswerAndState() throws Exception {
		int a = TestServer.member("阿明"), c = TestServer.member("小刚");
		ActivityController<ShowActivity> controller = show(Pages.bean(Pages.publish(a, "爬山")));
		ShowActivity sa = controller.get();
		// Applying while signed out opens LoginActivity.
		sa.findViewById(R.id.tv_apply).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(sa).getNextStartedActivity().getComponent().getClassName());

		TestServer.signIn(c, "小刚");
		sa.findViewById(R.id.tv_apply).performClick();
		TestServer.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals("报名成功，请等待发起人确认", ShadowToast.getTextOfLatestToast());
		// Pausing and resuming makes the page reload its state, after which the button reads "已报名"
		// and is no longer clickable.
		controller.pause().resume();
		TestServer.await(() -> "已报名".equals(text(sa, R.id.tv_apply)));
		assertTrue(!sa.findViewById(R.id.tv_apply).isClickable());

		// performClick still runs the listener on a view that is not clickable, so the server's
		// already-applied answer is shown.
		sa.findViewById(R.id.tv_apply).performClick();
		TestServer.await(() -> "您已报名该活动".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void sharesToWeChatAndQQWithServerLink() throws Exception {
		int id = Pages.publish(TestServer.member("阿明"), "夜跑");
		ShowActivity sa = show(Pages.bean(id)).get();
		// Registers the two share targets' entry activities with the package manager, so the share
		// calls find the apps installed.
		shadowOf(sa.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.tencent.mm", "com.tencent.mm.plugin.base.stub.WXEntryActivity"));
		shadowOf(sa.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.tencent.mobileqq", "com.tencent.open.agent.AgentActivity"));
		// The expected link is the server's share page with the activity id and title as query
		// parameters.
		String link = server + "/m/share?id=" + id + "&title=夜跑";

		sa.findViewById(R.id.iv_share).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.rl_timeline).performClick();
		Intent wx = shadowOf(sa).getNextStartedActivity();
		assertEquals("com.tencent.mm", wx.getComponent().getPackageName());
		assertEquals(link, wx.getStringExtra("_wxwebpageobject_webpageUrl"));
		// Scene 1 is sent for the timeline entry; the session entry further down sends scene 0.
		assertEquals(1, wx.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
		sa.findViewById(R.id.iv_share).performClick();
		pop.getContentView().findViewById(R.id.rl_session).performClick();
		assertEquals(0, shadowOf(sa).getNextStartedActivity().getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));

		sa.findViewById(R.id.iv_share).performClick();
		pop.getContentView().findViewById(R.id.rl_qq).performClick();
		// This share target is started for a result; the intent carries the same link and an
		// activity image under /uploads/activity/.
		ShadowActivity.IntentForResult qq = shadowOf(sa).getNextStartedActivityForResult();
		assertEquals(link, qq.intent.getStringExtra("targetUrl"));
		assertTrue(qq.intent.getStringExtra("imageUrl").startsWith(server + "/uploads/activity/"));
		// A returned error code of -1 with a message shows that message as a toast.
		shadowOf(sa).receiveResult(qq.intent, Activity.RESULT_OK, new Intent().putExtra("key_error_code", -1).putExtra("key_error_msg", "分享失败"));
		assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void detailShowsBeanAndPhotosOpenPreviews() throws Exception {
		WeiGuanBean bean = Pages.bean(Pages.publish(TestServer.member("阿明"), "读书会"));
		ShowActivity sa = show(bean).get();
		sa.findViewById(R.id.rl_detail_box).performClick();
		Intent intent = shadowOf(sa).getNextStartedActivity();
		ShowDetailActivity sd = Robolectric.buildActivity(ShowDetailActivity.class, intent).setup().get();
		assertEquals("读书会，一起来", text(sd, R.id.tv_detail_title));
		// Pages.publish sets no member limit or sex, and both fields show "不限".
		assertEquals("不限", text(sd, R.id.tv_member_limit));
		assertEquals("不限", text(sd, R.id.tv_sex));
		assertEquals("30元/人", text(sd, R.id.iv_cost));

		ListView photos = sd.findViewById(R.id.lv_photo);
		// Two items in the photo list; the photo at position 1 opens PreviewsPhotoActivity, which
		// shows "1/1" for the activity's single photo.
		assertEquals(2, photos.getAdapter().getCount());
		photos.performItemClick(null, 1, 1);
		Intent preview = shadowOf(sd).getNextStartedActivity();
		assertEquals(PreviewsPhotoActivity.class.getName(), preview.getComponent().getClassName());
		PreviewsPhotoActivity pa = Robolectric.buildActivity(PreviewsPhotoActivity.class, preview).setup().get();
		assertEquals("1/1", text(pa, R.id.tv_index));
	}

	@Test
	public void releasedLiveAppearsInTheList() throws Exception {
		int a = TestServer.member("阿明");
		int id = Pages.publish(a, "骑行");
		ActivityController<ShowActivity> controller = show(Pages.bean(id));
		ShowActivity sa = controller.get();
		// The apply button gets its listener only after the page has loaded, so the test waits for
		// it before signing in and tapping.
		TestServer.await(() -> sa.findViewById(R.id.bt_apply).hasOnClickListeners());
		TestServer.signIn(a, "阿明");
		sa.findViewById(R.id.bt_apply).performClick();
		ShadowActivity.IntentForResult start = shadowOf(sa).getNextStartedActivityForResult();
		assertEquals(ReleaseLiveActivity.class.getName(), start.intent.getComponent().getClassName());
		// For the signed-in publisher the button starts ReleaseLiveActivity for a result, with
		// request code 19.
		assertEquals(19, start.requestCode);

		ReleaseLiveActivity ra = Robolectric.buildActivity(ReleaseLiveActivity.class, start.intent).setup().get();
		ra.findViewById(R.id.bt_release).performClick();
		// Releasing with empty content is refused with a toast and no request.
		assertEquals("说点什么吧", ShadowToast.getTextOfLatestToast());
		Uri picked = Uri.parse("content://media/external/images/1");
		// The PNG bytes are registered as the content of a media URI, which is then returned as
		// the picked image.
		shadowOf(ra.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(Pages.PNG));
		ra.findViewById(R.id.bt_add_photo).performClick();
		Intent pick = shadowOf(ra).getNextStartedActivityForResult().intent;
		shadowOf(ra).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		((EditText) ra.findViewById(R.id.ed_content)).setText("到山顶了");
		ra.findViewById(R.id.bt_release).performClick();
		TestServer.await(ra::isFinishing);
		// A successful release finishes with result code 20 and a LiveBean holding the content and
		// a picture path under /uploads/live/.
		assertEquals(20, shadowOf(ra).getResultCode());
		LiveBean live = (LiveBean) shadowOf(ra).getResultIntent().getSerializableExtra("mimi.live.bean");
		assertEquals("到山顶了", live.getContent());
		assertTrue(live.getDefault_picture().startsWith("/uploads/live/"));

		controller.pause();
		// The result is delivered between pause and resume, as when the user comes back from the
		// release screen.
		shadowOf(sa).receiveResult(start.intent, 20, shadowOf(ra).getResultIntent());
		controller.resume();
		TestServer.await(() -> "(1)".equals(text(sa, R.id.tv_ktv_live)));
		assertEquals(2, ((ListView) sa.findViewById(R.id.lv_live)).getAdapter().getCount());
		JSONObject list = TestServer.call("/api/activity/live-list", "user_id", a, "activity_id", id);
		// The server's live list for the activity begins with the new post's id.
		assertEquals(live.getId(), list.getJSONArray("list").getJSONObject(0).getInt("id"));
	}
}
