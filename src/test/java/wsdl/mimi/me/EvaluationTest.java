/*
 * Exercises the screen that evaluates a publisher. One test rates an ended activity and checks
 * what the server stores; the other opens an earlier evaluation and checks it is read-only. The
 * intent helper supplies the extras the screen reads, and adding time_score, fun_score and
 * impression switches it to read-only. The imported labels and label helpers find the impression
 * check boxes.
 */
package wsdl.mimi.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static wsdl.mimi.ImpressionLabels.label;
import static wsdl.mimi.ImpressionLabels.labels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.wode.MyEvaluationActivity;

@RunWith(RobolectricTestRunner.class)
public class EvaluationTest {

	private static Intent intent(int activityId, int publisher, int applyId) {
		return new Intent().putExtra("activity_id", activityId).putExtra("user_id", publisher).putExtra("apply_id", applyId)
				.putExtra("head", "").putExtra("nickname", "发起人").putExtra("credit", 2).putExtra("grade", 3);
	}

	@Test
	public void ratesThePublisherWithUpToThreeLabels() throws Exception {
		int me = TestServer.login("参加者");
		int publisher = TestServer.member("发起人");
		int[] ended = Me.endedActivity(publisher, me);
		Activity a = Robolectric.buildActivity(MyEvaluationActivity.class, intent(ended[0], publisher, ended[1])).setup().get();
		// The screen starts with 8 labels from the server, and sending with none ticked is refused
		// with a toast.
		TestServer.await(() -> labels(a).size() == 8);
		a.findViewById(R.id.bt_send).performClick();
		assertEquals(a.getString(R.string.select_impression), ShadowToast.getTextOfLatestToast());

		EditText custom = a.findViewById(R.id.et_impression);
		// 守时 is already offered, so adding it is refused, while the new 爱笑 becomes a ninth label.
		custom.setText("守时");
		a.findViewById(R.id.bt_add).performClick();
		assertEquals(a.getString(R.string.exist_impression), ShadowToast.getTextOfLatestToast());
		custom.setText("爱笑");
		a.findViewById(R.id.bt_add).performClick();
		assertEquals(9, labels(a).size());

		label(a, "守时").setChecked(true);
		label(a, "靠谱").setChecked(true);
		label(a, "爱笑").setChecked(true);
		// A fourth tick is refused: the limit toast shows and the box is unchecked again, leaving
		// three.
		CheckBox fourth = label(a, "幽默");
		fourth.setChecked(true);
		assertEquals(a.getString(R.string.max_impression), ShadowToast.getTextOfLatestToast());
		assertFalse(fourth.isChecked());

		((RatingBar) a.findViewById(R.id.bar_credit_time)).setRating(4);
		((RatingBar) a.findViewById(R.id.bar_credit_fun)).setRating(5);
		a.findViewById(R.id.bt_send).performClick();
		TestServer.await(a::isFinishing);
		// The server must now hold three labels for the publisher, and my activity row must carry
		// both scores and the three impressions in tick order.
		JSONArray mine = new JSONArray(TestServer.get("/api/member/my-label?user_id=" + publisher));
		assertEquals(3, mine.length());
		JSONArray row = new JSONArray(TestServer.get("/api/member/my-activity?page=1&user_id=" + me));
		assertEquals("{\"time_score\":4,\"fun_score\":5,\"impression\":[\"守时\",\"靠谱\",\"爱笑\"]}", row.getJSONObject(0).get("evaluate").toString());
	}

	@Test
	public void anEarlierEvaluationIsShownReadOnly() {
		Intent intent = intent(1, 2, 3).putExtra("time_score", 4).putExtra("fun_score", 2)
				.putStringArrayListExtra("impression", new ArrayList<>(Arrays.asList("守时", "热情")));
		Activity a = Robolectric.buildActivity(MyEvaluationActivity.class, intent).setup().get();
		Button send = a.findViewById(R.id.bt_send);
		assertFalse(send.isEnabled());
		assertEquals(a.getString(R.string.over_evaluate), send.getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.rl_add_box).getVisibility());
		RatingBar time = a.findViewById(R.id.bar_credit_time);
		assertEquals(4f, time.getRating(), 0);
		assertTrue(time.isIndicator());
		assertEquals(2, labels(a).size());
		CheckBox c = label(a, "热情");
		assertTrue(c.isChecked());
		// Unticking a label of an earlier evaluation has no effect.
		c.setChecked(false);
		assertTrue(c.isChecked());
	}
}
