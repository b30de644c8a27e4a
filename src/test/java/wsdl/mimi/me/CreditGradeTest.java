/*
 * Checks the credit and grade screens. Each takes its score and next target from UserConfig, which
 * the test sets before starting the screen, and loads a rank list from the server. assertBar
 * checks the progress bar, the score text and the left margin of iv_adown. assertRank waits for
 * the full list and checks the first rank's description.
 */
package wsdl.mimi.me;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.wode.MyCreditActivity;
import wsdl.mimi.activity.wode.MyGradeActivity;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.utils.DensityUtils;

@RunWith(RobolectricTestRunner.class)
public class CreditGradeTest {

	@Test
	public void creditShowsTheScoreBarAndTheRanksFromTheServer() {
		TestServer.login("信用");
		UserConfig.credit_score = 30;
		UserConfig.next_score = 100;
		UserConfig.credit = 3;
		Activity a = Robolectric.setupActivity(MyCreditActivity.class);
		assertBar(a, 30, 100);
		assertRank(a, 15, "新手上路，信誉积分0分起");
	}

	@Test
	public void gradeShowsTheScoreBarAndTheRanksFromTheServer() {
		TestServer.login("等级");
		UserConfig.grade_score = 0;
		UserConfig.next_grade_score = 0;
		UserConfig.grade = 12;
		Activity a = Robolectric.setupActivity(MyGradeActivity.class);
		// With a total of 0 the fraction is taken as 0, so the expected margin is just minus half
		// of dip2px(8).
		assertBar(a, 0, 0);
		assertRank(a, 9, "Lv1 注册即得");
	}

	private static void assertBar(Activity a, int score, int total) {
		ProgressBar bar = a.findViewById(R.id.progressBar);
		assertEquals(total, bar.getMax());
		assertEquals(score, bar.getProgress());
		assertEquals(score + "/" + total, ((TextView) a.findViewById(R.id.tv_score)).getText().toString());
		// Matches the screen's placement: 1080 less 103dp, times the score fraction, floored, less
		// half of 8dp. For 30/100 the fraction is 0.3.
		float percent = total > 0 ? score / (float) total : 0;
		int expected = (int) Math.floor((1080 - DensityUtils.dip2px(a, 103)) * percent) - DensityUtils.dip2px(a, 8) / 2;
		assertEquals(expected, ((RelativeLayout.LayoutParams) a.findViewById(R.id.iv_adown).getLayoutParams()).leftMargin);
	}

	private static void assertRank(Activity a, int ranks, String firstDesc) {
		ListView list = a.findViewById(R.id.lv_list);
		// The wait ends only when the count reaches ranks + 2; the first rank's description is
		// read at position 1.
		TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == ranks + 2);
		TextView desc = list.getAdapter().getView(1, null, list).findViewById(R.id.tv_desc);
		assertEquals(firstDesc, desc.getText().toString());
	}
}
