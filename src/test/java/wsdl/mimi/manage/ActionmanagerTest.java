/*
 * Drives the activities tab of MainActivity against TestServer and checks the signed-in user's
 * joined list and published list. Each test first builds server state through TestServer calls: a
 * login, members, activities, applications and status changes. It then opens the tab with open(),
 * waits for a list to fill, and reads rows through the rows, text and shown helpers. Taps on row
 * buttons are checked through the intents the shadow activity records. Server-side effects are
 * read back through status().
 */
package wsdl.mimi.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.MainActivity;
import wsdl.mimi.activity.fragment.woyao.ReleaseFragment;
import wsdl.mimi.activity.weiguan.ShowActivity;
import wsdl.mimi.activity.wode.MyEvaluationActivity;
import wsdl.mimi.activity.woyao.ConfirmActivity;
import wsdl.mimi.activity.woyao.EvaluationActivity;
import wsdl.mimi.activity.woyao.ParticipantActivity;
import wsdl.mimi.bean.WeiGuanBean;
import wsdl.mimi.widgets.XListView;

/** The my-activities tab (ActionmanagerFragment with OrderMyAdapter and OrderAdapter), hosted in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ActionmanagerTest {

	/** Opens MainActivity as the signed-in user and taps the activities tab. */
	private static FragmentActivity open() {
		// setup() takes the activity through create, start and resume, so the tab button exists
		// and can be clicked at once.
		FragmentActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.findViewById(R.id.zzz_rbt_action).performClick();
		// Idling the main looper runs the work posted by the tab switch, so the fragment's views
		// are in place before the helpers look them up.
		shadowOf(a.getMainLooper()).idle();
		return a;
	}

	/**
	 * Lookups start from the tabcontent2 container and search only its subtree, so a view with the
	 * same id in another tab is never returned.
	 */
	private static View tab(Activity a) {
		return a.findViewById(R.id.tabcontent2);
	}

	private static ListView joined(Activity a) {
		return tab(a).findViewById(R.id.lv_list);
	}

	private static ListView published(Activity a) {
		return tab(a).findViewById(R.id.lv_list2);
	}

	/** Rows the list shows, without the XListView header and footer. */
	private static int rows(ListView lv) {
		// Returns -1 while no adapter is set, so a wait for 0 rows can only pass after a load.
		// With one header and one footer, for example, 52 adapter items give 50 rows.
		return lv.getAdapter() == null ? -1 : lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/**
	 * Buttons are TextViews too, so button labels such as bt_evaluate are read through the same
	 * cast.
	 */
	private static String text(ListView lv, int row, int id) {
		return ((TextView) Mg.row(lv, row).findViewById(id)).getText().toString();
	}

	/**
	 * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
	 */
	private static boolean shown(ListView lv, int row, int id) {
		return Mg.row(lv, row).findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Pulls the list down: XListView hands the release to the tab's listener. */
	private static void pull(FragmentActivity a) {
		((XListView.IXListViewListener) a.getSupportFragmentManager().findFragmentById(R.id.tabcontent2)).onRefresh();
	}

	/** Taps the XListView footer, which loads the next page. */
	private static void more(ListView lv) {
		// The footer sits at the last adapter position, getCount() - 1. A fresh view is built for
		// it and clicked, so the list does not need to have laid that row out.
		lv.getAdapter().getView(lv.getCount() - 1, null, lv).performClick();
	}

	/**
	 * Acts on whichever dialog was shown last, so it must come right after the click that opens
	 * the dialog.
	 */
	private static void confirmDialog() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Checks state changes on the server itself, not only in the row text.
	 */
	private static int status(int aid) throws Exception {
		return new JSONObject(TestServer.get("/api/activity/show?id=" + aid)).getInt("status");
	}

	@Test
	public void joinedListPagesByFiftyRefreshesAndOpensTheActivity() throws Exception {
		int me = TestServer.login("参加者");
		int pub = TestServer.member("发起人");
		// The first activity is created before the other fifty. The list shows the newest first,
		// so 活动50 is row 0 and 活动0 only appears as row 50, on the second page.
		int first = Mg.activity(pub, "活动0"), firstApply = TestServer.apply(me, first, false);
		for (int i = 1; i < 51; i++) TestServer.apply(me, Mg.activity(pub, "活动" + i), false);
		FragmentActivity a = open();
		ListView lv = joined(a);
		assertEquals(View.VISIBLE, tab(a).findViewById(R.id.ll_my_join).getVisibility());
		assertEquals(View.GONE, tab(a).findViewById(R.id.ll_my_release).getVisibility());
		// 50 rows make a full first page; the footer tap below brings the count to 51.
		TestServer.await(() -> rows(lv) == 50);
		assertEquals("活动50", text(lv, 0, R.id.tv_title));
		assertEquals("审核中", text(lv, 0, R.id.tv_status));
		assertFalse(shown(lv, 0, R.id.bt_evaluate));

		more(lv);
		TestServer.await(() -> rows(lv) == 51);
		assertEquals("活动0", text(lv, 50, R.id.tv_title));

		// Changes the first application only on the server; the list shows the change only after
		// it loads again.
		TestServer.call("/api/member/apply-status", "status", 1, "ids", firstApply);
		// A refresh resets the list to the first page, so the count drops back to 50 and row 0
		// still reads 审核中. The changed row returns as row 50 only after the next page loads, now
		// reading 准备进行.
		pull(a);
		TestServer.await(() -> rows(lv) == 50);
		assertEquals("审核中", text(lv, 0, R.id.tv_status));
		more(lv);
		TestServer.await(() -> rows(lv) == 51);
		assertEquals("准备进行", text(lv, 50, R.id.tv_status));

		Mg.row(lv, 50).findViewById(R.id.rl_box).performClick();
		// peekNextStartedActivity reads the intent without consuming it, so getNextStartedActivity
		// can still take it. The row's WeiGuanBean travels under mimi.weiguan.bean.
		TestServer.await(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent show = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowActivity.class.getName(), show.getComponent().getClassName());
		WeiGuanBean bean = (WeiGuanBean) show.getSerializableExtra("mimi.weiguan.bean");
		assertEquals(first, bean.getId());
		assertEquals("活动0", bean.getTitle());
		assertEquals("发起人", bean.getNickname());
	}

	@Test
	public void theTabOpenedLaterShowsTheJoinedListAsLastRefreshed() throws Exception {
		int me = TestServer.login("参加者");
		int pub = TestServer.member("发起人");
		TestServer.apply(me, Mg.activity(pub, "先报的"), false);
		FragmentActivity a = open();
		TestServer.await(() -> rows(joined(a)) == 1);
		TestServer.apply(me, Mg.activity(pub, "后报的"), false);
		pull(a);
		TestServer.await(() -> rows(joined(a)) == 2);

		// These assertions run without waiting. The second MainActivity must therefore show at
		// once the two rows the first one last refreshed, newest first.
		ListView later = joined(open());
		assertEquals(2, rows(later));
		assertEquals("后报的", text(later, 0, R.id.tv_title));
	}

	@Test
	public void anEmptyJoinedListSaysThereIsNoMore() {
		TestServer.login("新人");
		FragmentActivity a = open();
		// The count reaches 0 only once an adapter is set; an empty first page then toasts the
		// no-more text.
		TestServer.await(() -> rows(joined(a)) == 0);
		assertEquals(a.getString(R.string.xlistview_no_more), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void publishedListShowsTheActionsOfEachStatusAndFiltersByIt() throws Exception {
		int pub = TestServer.login("发起人");
		// Three activities are created oldest first in three states: one ended with an applicant,
		// one with an applicant already agreed, and one with two applicants pending.
		int over = Mg.activity(pub, "已结束的");
		TestServer.apply(TestServer.member("甲"), over, true);
		TestServer.call("/api/member/over-activity", "user_id", pub, "activity_id", over);
		int ready = Mg.activity(pub, "准备中的");
		TestServer.apply(TestServer.member("乙"), ready, true);
		int waiting = Mg.activity(pub, "待确认的");
		TestServer.apply(TestServer.member("丙"), waiting, false);
		TestServer.apply(TestServer.member("丁"), waiting, false);

		FragmentActivity a = open();
		// tv_title1 switches the tab from the joined list to the published list.
		tab(a).findViewById(R.id.tv_title1).performClick();
		assertEquals(View.VISIBLE, tab(a).findViewById(R.id.ll_my_release).getVisibility());
		ListView lv = published(a);
		TestServer.await(() -> rows(lv) == 3);
		// Newest first, so the pending activity is row 0. Its status text fills
		// confirm_status_format with the pending count, 2.
		assertEquals("待确认的", text(lv, 0, R.id.tv_title));
		assertEquals(a.getString(R.string.confirm_status_format, 2), text(lv, 0, R.id.tv_status));
		assertTrue(shown(lv, 0, R.id.bt_confirm) && shown(lv, 0, R.id.bt_cancel) && !shown(lv, 0, R.id.bt_republish));
		assertEquals("准备进行", text(lv, 1, R.id.tv_status));
		assertTrue(shown(lv, 1, R.id.bt_cancel) && !shown(lv, 1, R.id.bt_confirm) && !shown(lv, 1, R.id.bt_over));
		assertEquals(String.format(a.getString(R.string.participant_format), 1), text(lv, 1, R.id.tv_goto_partner));
		assertEquals("已结束", text(lv, 2, R.id.tv_status));
		assertTrue(shown(lv, 2, R.id.bt_evaluate) && shown(lv, 2, R.id.bt_republish) && !shown(lv, 2, R.id.bt_cancel));
		// The ended row both reads 已结束 and has its status view disabled.
		assertFalse(Mg.row(lv, 2).findViewById(R.id.tv_status).isEnabled());

		// Each button starts its screen with the row's activity id under activity_id.
		// assertStarted consumes the intents in the same order as the clicks.
		Mg.row(lv, 0).findViewById(R.id.bt_confirm).performClick();
		assertStarted(a, ConfirmActivity.class, waiting);
		Mg.row(lv, 1).findViewById(R.id.tv_goto_partner).performClick();
		assertStarted(a, ParticipantActivity.class, ready);
		Mg.row(lv, 2).findViewById(R.id.bt_evaluate).performClick();
		assertStarted(a, EvaluationActivity.class, over);

		// rb_over and rb_audit each reload the published list filtered to one state, leaving one
		// row each time.
		tab(a).findViewById(R.id.rb_over).performClick();
		TestServer.await(() -> rows(lv) == 1);
		assertEquals("已结束的", text(lv, 0, R.id.tv_title));
		tab(a).findViewById(R.id.rb_audit).performClick();
		TestServer.await(() -> rows(lv) == 1);
		assertEquals("待确认的", text(lv, 0, R.id.tv_title));
	}

	private static void assertStarted(Activity a, Class<?> screen, int aid) {
		// Returns null when nothing was started; the next line then throws and fails the test.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		assertEquals(aid, i.getIntExtra("activity_id", 0));
	}

	@Test
	public void cancelAndEndTakeEffectAfterTheConfirmDialog() throws Exception {
		int pub = TestServer.login("发起人");
		// Times are in seconds. Starting 60 s ago and ending an hour from now makes this activity
		// read 进行中.
		long now = System.currentTimeMillis() / 1000;
		int running = TestServer.call("/api/activity/create", "user_id", pub, "title", "进行中的", "parent_id", 1, "catalog_id", 6,
				"start_time", now - 60, "end_time", now + 3600).getInt("activity_id");
		int ready = Mg.activity(pub, "准备中的");
		TestServer.apply(TestServer.member("乙"), ready, true);

		FragmentActivity a = open();
		tab(a).findViewById(R.id.tv_title1).performClick();
		ListView lv = published(a);
		// ready was created after running, so ready is row 0 and running is row 1.
		TestServer.await(() -> rows(lv) == 2);
		// The cancel button only opens a dialog. Pressing its negative button leaves the status
		// read back at 1.
		Mg.row(lv, 0).findViewById(R.id.bt_cancel).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(1, status(ready));

		// Confirming the dialog cancels the activity: the status goes from 1 to 4, and the row
		// reads 已取消 and shows republish instead of cancel.
		Mg.row(lv, 0).findViewById(R.id.bt_cancel).performClick();
		confirmDialog();
		TestServer.await(() -> "活动已取消".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(4, status(ready));
		assertEquals("已取消", text(lv, 0, R.id.tv_status));
		assertTrue(shown(lv, 0, R.id.bt_republish) && !shown(lv, 0, R.id.bt_cancel));

		assertEquals("进行中", text(lv, 1, R.id.tv_status));
		// Ending through the dialog moves the running activity's status to 3 and brings up the
		// evaluate button.
		Mg.row(lv, 1).findViewById(R.id.bt_over).performClick();
		confirmDialog();
		TestServer.await(() -> "活动已结束".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, status(running));
		assertEquals("已结束", text(lv, 1, R.id.tv_status));
		assertTrue(shown(lv, 1, R.id.bt_evaluate));
	}

	@Test
	public void republishOpensThePublishFormFilledFromTheActivity() throws Exception {
		int pub = TestServer.login("发起人");
		int aid = Mg.activity(pub, "再来一次");
		// A cancelled activity is the case that offers the republish button.
		TestServer.call("/api/member/cancel-activity", "user_id", pub, "activity_id", aid);
		FragmentActivity a = open();
		tab(a).findViewById(R.id.tv_title1).performClick();
		ListView lv = published(a);
		TestServer.await(() -> rows(lv) == 1);
		Mg.row(lv, 0).findViewById(R.id.bt_republish).performClick();
		// Republish switches to the publish form in tabcontent3 and hands it the activity as a
		// WeiGuanBean argument, with the title, catalog and city filled in.
		TestServer.await(() -> a.getSupportFragmentManager().findFragmentById(R.id.tabcontent3) != null);
		Fragment form = a.getSupportFragmentManager().findFragmentById(R.id.tabcontent3);
		assertTrue(form instanceof ReleaseFragment);
		WeiGuanBean bean = (WeiGuanBean) form.getArguments().getSerializable("mimi.weiguan.bean");
		assertEquals("再来一次", bean.getTitle());
		assertEquals(6, bean.getCatalog_id());
		assertEquals("佛山", bean.getCity());
		assertEquals(View.VISIBLE, a.findViewById(R.id.tabcontent3).getVisibility());
	}

	@Test
	public void aParticipantRatesThePublisherOfAnEndedActivityAndThenSeesIt() throws Exception {
		int me = TestServer.login("参加者");
		int pub = TestServer.member("发起人");
		int aid = Mg.activity(pub, "徒步");
		int applyId = TestServer.apply(me, aid, true);
		TestServer.call("/api/member/over-activity", "user_id", pub, "activity_id", aid);

		FragmentActivity a = open();
		ListView lv = joined(a);
		TestServer.await(() -> rows(lv) == 1);
		assertEquals("已结束", text(lv, 0, R.id.tv_status));
		// For an ended activity not yet rated, the button reads to_evaluate. It starts
		// MyEvaluationActivity with the publisher's user_id and the apply_id, and with no
		// impression list.
		assertEquals(a.getString(R.string.to_evaluate), text(lv, 0, R.id.bt_evaluate));
		Mg.row(lv, 0).findViewById(R.id.bt_evaluate).performClick();
		Intent rate = shadowOf(a).getNextStartedActivity();
		assertEquals(MyEvaluationActivity.class.getName(), rate.getComponent().getClassName());
		assertEquals(pub, rate.getIntExtra("user_id", 0));
		assertEquals(applyId, rate.getIntExtra("apply_id", 0));
		assertNull(rate.getStringArrayListExtra("impression"));

		// The rating screen is built from the captured intent, and its first label checkbox is
		// checked and sent. The wait ends when the screen finishes.
		Activity m = Robolectric.buildActivity(MyEvaluationActivity.class, rate).setup().get();
		TestServer.await(() -> ((android.view.ViewGroup) m.findViewById(R.id.ll_box)).getChildCount() > 0);
		CheckBox label = (CheckBox) ((android.view.ViewGroup) ((android.view.ViewGroup) m.findViewById(R.id.ll_box)).getChildAt(0)).getChildAt(0);
		label.setChecked(true);
		m.findViewById(R.id.bt_send).performClick();
		TestServer.await(m::isFinishing);

		pull(a);
		// After a refresh the row reads 已评价 and the button reads look_evaluate. Its intent now
		// carries the sent label, and the screen built from that intent has bt_send disabled.
		TestServer.await(() -> rows(lv) == 1 && "已评价".equals(text(lv, 0, R.id.tv_status)));
		assertEquals(a.getString(R.string.look_evaluate), text(lv, 0, R.id.bt_evaluate));
		Mg.row(lv, 0).findViewById(R.id.bt_evaluate).performClick();
		Intent seen = shadowOf(a).getNextStartedActivity();
		assertEquals(new ArrayList<>(java.util.Arrays.asList(label.getText().toString())), seen.getStringArrayListExtra("impression"));
		Activity v = Robolectric.buildActivity(MyEvaluationActivity.class, seen).setup().get();
		assertFalse(((Button) v.findViewById(R.id.bt_send)).isEnabled());
	}
}
