/*
 * Covers the publisher rating participants: EvaluationActivity lists the participants of an
 * activity, and each row's bt_go opens EvaluationMemberActivity for one of them. The first test
 * rates a participant, checks what the server stored and reopens the rating read-only. The second
 * covers the toasts for no label, a duplicate label, a fourth label and a rating sent before the
 * activity ended. The third checks that reloading on resume empties the list at once.
 */
package wsdl.mimi.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wsdl.mimi.ImpressionLabels.label;
import static wsdl.mimi.ImpressionLabels.labels;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.woyao.EvaluationActivity;
import wsdl.mimi.activity.woyao.EvaluationMemberActivity;

@RunWith(RobolectricTestRunner.class)
public class EvaluateMembersTest {

	/** Taps the row's button and opens the screen it starts. */
	private static Activity go(Activity list, int row) {
		// Consumes the next started intent and builds the member screen from that same intent, so
		// it carries exactly the extras the list put in.
		Mg.row((ListView) list.findViewById(R.id.lv_list), row).findViewById(R.id.bt_go).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(EvaluationMemberActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(EvaluationMemberActivity.class, next).setup().get();
	}

	@Test
	public void thePublisherRatesAParticipantAndThenSeesTheRating() throws Exception {
		int pub = TestServer.login("发起人");
		int aid = Mg.activity(pub, "火锅");
		int member = TestServer.member("伙伴");
		TestServer.apply(member, aid, true);
		TestServer.call("/api/member/over-activity", "user_id", pub, "activity_id", aid);

		ActivityController<EvaluationActivity> c = Robolectric.buildActivity(EvaluationActivity.class, new Intent().putExtra("activity_id", aid)).setup();
		ListView lv = c.get().findViewById(R.id.lv_list);
		TestServer.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		assertEquals(c.get().getString(R.string.to_evaluate), ((Button) Mg.row(lv, 0).findViewById(R.id.bt_go)).getText().toString());

		Activity m = go(c.get(), 0);
		// Eight labels are present before any is added. 守时 is checked, 会做饭 is added and checked,
		// and the two ratings are set to 5 and 3.
		TestServer.await(() -> labels(m).size() == 8);
		label(m, "守时").setChecked(true);
		((EditText) m.findViewById(R.id.et_impression)).setText("会做饭");
		m.findViewById(R.id.bt_add).performClick();
		label(m, "会做饭").setChecked(true);
		((RatingBar) m.findViewById(R.id.bar_credit_time)).setRating(5);
		((RatingBar) m.findViewById(R.id.bar_credit_fun)).setRating(3);
		m.findViewById(R.id.bt_send).performClick();
		TestServer.await(m::isFinishing);
		assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
		JSONObject ev = new JSONArray(TestServer.get("/api/member/participants?activity_id=" + aid)).getJSONObject(0).getJSONObject("evaluate");
		// The stored evaluation holds just the two scores and the two labels, 守时 then 会做饭.
		assertEquals("{\"time_score\":5,\"fun_score\":3,\"impression\":[\"守时\",\"会做饭\"]}", ev.toString());

		// Pausing and resuming makes the list reload, and the row's button now reads
		// look_evaluate.
		c.pause().resume();
		TestServer.await(() -> lv.getAdapter().getCount() == 1);
		assertEquals(c.get().getString(R.string.look_evaluate), ((Button) Mg.row(lv, 0).findViewById(R.id.bt_go)).getText().toString());
		Activity seen = go(c.get(), 0);
		// The screen opened from look_evaluate is read-only: bt_send is disabled, the fun rating
		// is 3, and only the two saved labels are shown, with 会做饭 checked.
		assertFalse(seen.findViewById(R.id.bt_send).isEnabled());
		assertEquals(3f, ((RatingBar) seen.findViewById(R.id.bar_credit_fun)).getRating(), 0);
		assertEquals(2, labels(seen).size());
		assertTrue(label(seen, "会做饭").isChecked());
	}

	@Test
	public void missingLabelsOrAFourthLabelOnlyToast() throws Exception {
		int pub = TestServer.login("发起人");
		int aid = Mg.activity(pub, "唱歌"), member = TestServer.member("伙伴");
		TestServer.apply(member, aid, true);
		// The screen is built directly with the extras a list row would supply; this activity was
		// never ended.
		Intent i = new Intent().putExtra("activity_id", aid).putExtra("user_id", member)
				.putExtra("head", "").putExtra("nickname", "伙伴").putExtra("credit", 1).putExtra("grade", 1);
		Activity m = Robolectric.buildActivity(EvaluationMemberActivity.class, i).setup().get();
		TestServer.await(() -> labels(m).size() == 8);
		// Sending with no label checked only toasts select_impression and keeps the screen open.
		m.findViewById(R.id.bt_send).performClick();
		assertEquals(m.getString(R.string.select_impression), ShadowToast.getTextOfLatestToast());
		assertFalse(m.isFinishing());

		((EditText) m.findViewById(R.id.et_impression)).setText("靠谱");
		// 靠谱 is already one of the eight labels, so adding it again toasts exist_impression and
		// the count stays 8.
		m.findViewById(R.id.bt_add).performClick();
		assertEquals(m.getString(R.string.exist_impression), ShadowToast.getTextOfLatestToast());
		assertEquals(8, labels(m).size());

		for (String s : new String[] {"守时", "靠谱", "幽默"}) label(m, s).setChecked(true);
		// A fourth checked label is unchecked again with the max_impression toast, so at most
		// three labels can be checked.
		label(m, "热情").setChecked(true);
		assertEquals(m.getString(R.string.max_impression), ShadowToast.getTextOfLatestToast());
		assertFalse(label(m, "热情").isChecked());

		// With three labels checked the send reaches the server, which answers with the 活动结束后才能评价
		// toast because the activity has not ended; the screen stays open.
		m.findViewById(R.id.bt_send).performClick();
		TestServer.await(() -> "活动结束后才能评价".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(m.isFinishing());
	}

	@Test
	public void aRefetchOnResumeEmptiesTheShownRowsAtOnce() throws Exception {
		int pub = TestServer.login("发起人");
		int aid = Mg.activity(pub, "露营");
		TestServer.apply(TestServer.member("伙伴"), aid, true);
		ActivityController<EvaluationActivity> c = Robolectric.buildActivity(EvaluationActivity.class, new Intent().putExtra("activity_id", aid)).setup();
		ListView lv = c.get().findViewById(R.id.lv_list);
		TestServer.await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
		Mg.row(lv, 0);
		c.pause().resume();
		lv.layout(0, 1, 1080, 1921); // the list moves in a layout pass before the reply
		// As in ConfirmTest, the list has no child views right after resume and before the reply,
		// so the rows are cleared when the reload starts; the reply restores the one row.
		assertEquals(0, lv.getChildCount());
		TestServer.await(() -> lv.getAdapter().getCount() == 1);
	}
}
