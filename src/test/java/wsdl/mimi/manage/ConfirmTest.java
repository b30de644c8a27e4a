/*
 * Tests ConfirmActivity, where the publisher agrees to or refuses the pending applicants of the
 * activity named by the activity_id extra. Each test seeds applicants on TestServer, builds the
 * screen and waits for its list. It then acts through the row checkboxes, the select-all box, the
 * agree and refuse buttons and the age filter. Results are checked on the server's member lists
 * and in the toasts.
 */
package wsdl.mimi.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.woyao.ConfirmActivity;

@RunWith(RobolectricTestRunner.class)
public class ConfirmTest {

	private static Activity open(int aid) {
		return Robolectric.buildActivity(ConfirmActivity.class, new Intent().putExtra("activity_id", aid)).setup().get();
	}

	private static ListView list(Activity a) {
		return a.findViewById(R.id.lv_list);
	}

	private static String nickname(Activity a, int i) {
		return ((TextView) Mg.row(list(a), i).findViewById(R.id.tv_nickname)).getText().toString();
	}

	/**
	 * status=0 selects applications still waiting, so the count falls as they are agreed or
	 * refused.
	 */
	private static String waiting(int aid) throws Exception {
		return TestServer.get("/api/member/apply-member?activity_id=" + aid + "&status=0");
	}

	@Test
	public void agreeingTheCheckedApplicantMakesThemAParticipant() throws Exception {
		int pub = TestServer.login("发起人");
		int aid = Mg.activity(pub, "羽毛球");
		TestServer.apply(Mg.member("小红", 22), aid, false);
		TestServer.apply(Mg.member("小明", 33), aid, false);
		Activity a = open(aid);
		TestServer.await(() -> list(a).getAdapter() != null && list(a).getAdapter().getCount() == 2);
		// Rows keep the order of application, so 小明, who applied second, is row 1 and shows the
		// age 33.
		assertEquals("小明", nickname(a, 1));
		assertEquals("33", ((TextView) Mg.row(list(a), 1).findViewById(R.id.tv_age)).getText().toString());

		// Only the checked row is agreed. The screen finishes, the participants list holds just
		// 小明, and a mimi.intent.main broadcast with doWhat 7 is sent.
		Mg.row(list(a), 1).findViewById(R.id.cb_check).performClick();
		a.findViewById(R.id.bt_agree).performClick();
		TestServer.await(a::isFinishing);
		assertEquals("已同意报名", ShadowToast.getTextOfLatestToast());
		JSONArray joined = new JSONArray(TestServer.get("/api/member/participants?activity_id=" + aid));
		assertEquals(1, joined.length());
		assertEquals("小明", joined.getJSONObject(0).getString("nickname"));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertTrue(sent.stream().anyMatch(i -> "mimi.intent.main".equals(i.getAction()) && i.getIntExtra("doWhat", 0) == 7));
	}

	@Test
	public void withNoneCheckedOnlyToastsAndSelectAllRefusesEveryWaitingOne() throws Exception {
		int pub = TestServer.login("发起人");
		int aid = Mg.activity(pub, "足球");
		TestServer.apply(TestServer.member("甲"), aid, true);
		TestServer.apply(TestServer.member("乙"), aid, false);
		TestServer.apply(TestServer.member("丙"), aid, false);
		Activity a = open(aid);
		TestServer.await(() -> list(a).getAdapter() != null && list(a).getAdapter().getCount() == 3);
		// The applicant already agreed has no checkbox and reads 已同意, so only the two pending rows
		// can be selected.
		assertEquals(View.GONE, Mg.row(list(a), 0).findViewById(R.id.cb_check).getVisibility());
		assertEquals("已同意", ((TextView) Mg.row(list(a), 0).findViewById(R.id.tv_status)).getText().toString());

		// With nothing checked, refuse only toasts select_member. The screen stays open and both
		// pending applications remain.
		a.findViewById(R.id.bt_refuse).performClick();
		assertEquals(a.getString(R.string.select_member), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertEquals(2, new JSONArray(waiting(aid)).length());

		// ll_check_box checks every selectable row. Refusing then leaves no pending applications,
		// while the one participant stays.
		a.findViewById(R.id.ll_check_box).performClick();
		assertTrue(((CheckBox) Mg.row(list(a), 2).findViewById(R.id.cb_check)).isChecked());
		a.findViewById(R.id.bt_refuse).performClick();
		TestServer.await(a::isFinishing);
		assertEquals(0, new JSONArray(waiting(aid)).length());
		assertEquals(1, new JSONArray(TestServer.get("/api/member/participants?activity_id=" + aid)).length());
	}

	@Test
	public void theAgeFilterAsksTheServerAndAllResetsIt() throws Exception {
		int pub = TestServer.login("发起人");
		int aid = Mg.activity(pub, "爬山");
		TestServer.apply(Mg.member("少年", 20), aid, false);
		TestServer.apply(Mg.member("大叔", 40), aid, false);
		Activity a = open(aid);
		TestServer.await(() -> list(a).getAdapter() != null && list(a).getAdapter().getCount() == 2);

		// rb_age opens the age popup. Picking rb_age3 dismisses it and reloads, and the reply
		// holds only 大叔.
		a.findViewById(R.id.rb_age).performClick();
		TestServer.await(() -> list(a).getAdapter().getCount() == 2);
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(R.id.rb_age3).performClick();
		assertFalse(pop.isShowing());
		TestServer.await(() -> list(a).getAdapter().getCount() == 1);
		assertEquals("大叔", nickname(a, 0));

		// rb_all drops the filter, and both applicants come back.
		a.findViewById(R.id.rb_all).performClick();
		TestServer.await(() -> list(a).getAdapter().getCount() == 2);
	}

	@Test
	public void aNewFilterEmptiesTheShownRowsAtOnce() throws Exception {
		int pub = TestServer.login("发起人");
		int aid = Mg.activity(pub, "跑步");
		TestServer.apply(Mg.member("小红", 22), aid, false);
		Activity a = open(aid);
		TestServer.await(() -> list(a).getAdapter() != null && list(a).getAdapter().getCount() == 1);
		Mg.row(list(a), 0);
		a.findViewById(R.id.rb_age).performClick();
		list(a).layout(0, 1, 1080, 1921); // the list moves in a layout pass before the reply
		// Having no children after that layout means the rows were cleared when the filter was
		// tapped, before the reply arrived; the reply then restores the one row.
		assertEquals(0, list(a).getChildCount());
		TestServer.await(() -> list(a).getAdapter().getCount() == 1);
	}
}
