/*
 * Robolectric tests for MyParticipateActivity, the list of activities the signed-in member has
 * joined. One test seeds an ended activity and one an hour ahead. It then checks each row's
 * status, its evaluate button, the intents its taps start, and the row after an evaluation is
 * posted and the screen resumes. The other test checks that onRefresh clears the drawn rows before
 * new data arrives, and that a newly opened screen shows the refreshed page.
 */
package wsdl.mimi.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.weiguan.ShowActivity;
import wsdl.mimi.activity.wode.MyEvaluationActivity;
import wsdl.mimi.activity.wode.MyParticipateActivity;
import wsdl.mimi.bean.WeiGuanBean;
import wsdl.mimi.widgets.XListView;

@RunWith(RobolectricTestRunner.class)
public class MyParticipateTest {

	/**
	 * Renders each position with no recycled view and returns the first row whose tv_title reads
	 * title, or null. Callers look rows up again after the data changes instead of keeping them.
	 */
	private static View row(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView t = v.findViewById(R.id.tv_title);
			if (t != null && title.equals(t.getText().toString())) return v;
		}
		return null;
	}

	@Test
	public void joinedActivitiesShowTheirStateAndLeadToEvaluationAndTheActivity() throws Exception {
		int me = TestServer.login("参加");
		int publisher = TestServer.member("发起");
		// ended[0] is later sent as activity_id and ended[1] as apply_id, and its row is the one
		// titled 爬山.
		int[] ended = Me.endedActivity(publisher, me);
		long now = System.currentTimeMillis() / 1000;
		// start_time is in seconds, so now plus 3600 puts this activity an hour ahead; once
		// applied to, its row must read 审核中 with no evaluate button.
		int waiting = TestServer.call("/api/activity/create", "user_id", publisher, "title", "唱歌", "parent_id", 2, "start_time", now + 3600)
				.getInt("activity_id");
		TestServer.call("/api/activity/apply", "user_id", me, "activity_id", waiting);

		ActivityController<MyParticipateActivity> controller = Robolectric.buildActivity(MyParticipateActivity.class).setup();
		Activity a = controller.get();
		ListView list = a.findViewById(R.id.lv_list);
		TestServer.await(() -> list.getAdapter() != null && row(list, "唱歌") != null);
		assertEquals("审核中", ((TextView) row(list, "唱歌").findViewById(R.id.tv_status)).getText().toString());
		assertEquals(View.GONE, row(list, "唱歌").findViewById(R.id.bt_evaluate).getVisibility());
		Button evaluate = row(list, "爬山").findViewById(R.id.bt_evaluate);
		assertEquals("去评价", evaluate.getText().toString());
		evaluate.performClick();
		Intent rate = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(MyEvaluationActivity.class.getName(), rate.getComponent().getClassName());
		assertEquals(publisher, rate.getIntExtra("user_id", 0));
		assertEquals(ended[1], rate.getIntExtra("apply_id", 0));
		// Before any evaluation the rating intent has no impression list; after one is posted, the
		// 查看评价 intent carries it.
		assertNull(rate.getStringArrayListExtra("impression"));

		TestServer.call("/api/member/my-impression", "user_id", me, "publisher_id", publisher, "apply_id", ended[1], "activity_id", ended[0],
				"time_score", 3, "fun_score", 4, "label[0]", "靠谱");
		// The test expects a pause and resume alone to reload the list; no refresh is called.
		controller.pause().resume();
		TestServer.await(() -> row(list, "爬山") != null && "已评价".equals(((TextView) row(list, "爬山").findViewById(R.id.tv_status)).getText().toString()));
		evaluate = row(list, "爬山").findViewById(R.id.bt_evaluate);
		assertEquals("查看评价", evaluate.getText().toString());
		evaluate.performClick();
		Intent view = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(Arrays.asList("靠谱"), view.getStringArrayListExtra("impression"));
		assertEquals(4, view.getIntExtra("fun_score", 0));

		// A tap on rl_box, not on the button, must open ShowActivity carrying the waiting
		// activity's id.
		row(list, "唱歌").findViewById(R.id.rl_box).performClick();
		TestServer.await(() -> Shadows.shadowOf(a).peekNextStartedActivity() != null);
		Intent show = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(ShowActivity.class.getName(), show.getComponent().getClassName());
		assertEquals(waiting, ((WeiGuanBean) show.getSerializableExtra("mimi.weiguan.bean")).getId());
	}

	@Test
	public void aRefreshEmptiesTheListAtOnceAndItsFirstPageIsWhatTheNextOpenShows() throws Exception {
		int me = TestServer.login("刷新");
		int publisher = TestServer.member("发起");
		TestServer.call("/api/activity/apply", "user_id", me, "activity_id", TestServer.call("/api/activity/create", "user_id", publisher, "title", "唱歌",
				"parent_id", 2, "start_time", System.currentTimeMillis() / 1000 + 3600).getInt("activity_id"));
		Activity a = Robolectric.setupActivity(MyParticipateActivity.class);
		ListView list = a.findViewById(R.id.lv_list);
		TestServer.await(() -> list.getAdapter() != null && row(list, "唱歌") != null);
		// A fixed 480x800 measure and layout makes the list create child views, so findViewById
		// finds a tv_title only if a row is drawn.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertNotNull(list.findViewById(R.id.tv_title));

		// The apply to 跳舞 comes before onRefresh, so the reloaded first page must hold it.
		TestServer.call("/api/activity/apply", "user_id", me, "activity_id", TestServer.call("/api/activity/create", "user_id", publisher, "title", "跳舞",
				"parent_id", 2, "start_time", System.currentTimeMillis() / 1000 + 3600).getInt("activity_id"));
		((XListView.IXListViewListener) a).onRefresh();
		// the list is emptied at once: the next frame shows no row of the old page
		list.requestLayout();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertNull(list.findViewById(R.id.tv_title));
		TestServer.await(() -> row(list, "跳舞") != null);

		// row(next, 跳舞) is checked with no await, so a new screen must show that page as soon as
		// setup returns.
		ListView next = Robolectric.setupActivity(MyParticipateActivity.class).findViewById(R.id.lv_list);
		assertNotNull(row(next, "跳舞"));
	}
}
