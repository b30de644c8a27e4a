/*
 * Hosts MyFragment in a plain FragmentActivity and checks the me tab. It covers profile fields
 * from UserConfig, impression tiles from the server packed into rows by UserConfig.screenWidth,
 * and the 更多 tile that opens the full list. It also covers editing the profile and the settings
 * result that broadcasts to the main screen. Each test first has a friend evaluate an ended
 * activity of mine with two labels. Tiles are read only after prb_my_label is gone.
 */
package wsdl.mimi.me;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.fragment.wode.MyFragment;
import wsdl.mimi.activity.wode.InformationActivity;
import wsdl.mimi.activity.wode.MyAllLabelActivity;
import wsdl.mimi.activity.wode.SettingsActivity;
import wsdl.mimi.bean.ImpressionBean;
import wsdl.mimi.config.UserConfig;

@RunWith(RobolectricTestRunner.class)
public class MyFragmentTest {

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void theTabShowsMyProfileAndImpressionsAndFollowsEditsAndSignOut() throws Exception {
		int me = TestServer.login("我的");
		int friend = TestServer.member("朋友");
		int[] ended = Me.endedActivity(me, friend);
		// One evaluation with two labels gives each label a quantity of 1.
		TestServer.call("/api/member/my-impression", "user_id", friend, "publisher_id", me, "apply_id", ended[1], "time_score", 5,
				"fun_score", 5, "label[0]", "守时", "label[1]", "靠谱");
		UserConfig.grade = 3;
		UserConfig.credit = 5;
		UserConfig.brief = "爱户外";
		// narrow enough that 更多 goes to a second row of tiles
		UserConfig.screenWidth = 160;

		FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyFragment()).commitNow();
		// The fragment's views are reached from the root of the host's view tree.
		View root = host.findViewById(R.id.ll_box).getRootView();
		assertEquals("我的", text(root, R.id.tv_username));
		assertEquals("3", text(root, R.id.tv_grade));
		assertEquals("爱户外", text(root, R.id.tv_brief));
		assertEquals(View.VISIBLE, root.findViewById(R.id.iv_credit).getVisibility());

		ViewGroup box = root.findViewById(R.id.ll_impression_box);
		List<String> shown = new ArrayList<>();
		View[] more = new View[1];
		// Tiles are walked row by row. A tile with no iv_title is taken as 更多, and the rest are
		// recorded as title followed by quantity.
		TestServer.await(() -> root.findViewById(R.id.prb_my_label).getVisibility() == View.GONE);
		for (int r = 0; r < box.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) box.getChildAt(r);
			for (int i = 0; i < row.getChildCount(); i++) {
				View tile = row.getChildAt(i);
				if (tile.findViewById(R.id.iv_title) == null) more[0] = tile;
				else shown.add(text(tile, R.id.iv_title) + text(tile, R.id.iv_quantity));
			}
		}
		// At width 160 only 守时 shows as a tile and 更多 fills the second row, yet the list it opens
		// below still carries both labels.
		assertEquals("[守时1]", shown.toString());
		// every row of tiles shows at its own height
		root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
		root.layout(0, 0, 320, root.getMeasuredHeight());
		assertEquals(2, box.getChildCount());
		assertEquals(29, ((ViewGroup) box.getChildAt(0)).getChildAt(0).getHeight());
		assertEquals(18, more[0].getHeight());
		more[0].performClick();
		ShadowActivity shadow = Shadows.shadowOf(host);
		Intent all = shadow.getNextStartedActivity();
		assertEquals(MyAllLabelActivity.class.getName(), all.getComponent().getClassName());
		assertEquals(2, all.<ImpressionBean>getParcelableArrayListExtra("mimi.mylabel").size());

		root.findViewById(R.id.iv_edit_info).performClick();
		// The edit screen is built from the intent the fragment sent, so saving there must update
		// the tab's name and brief.
		Activity info = Robolectric.buildActivity(InformationActivity.class, shadow.getNextStartedActivity()).setup().get();
		((EditText) info.findViewById(R.id.et_nickname)).setText("改名了");
		((EditText) info.findViewById(R.id.et_brief)).setText("周末爬山");
		info.findViewById(R.id.bt_save).performClick();
		TestServer.await(() -> "改名了".equals(text(root, R.id.tv_username)));
		assertEquals("周末爬山", text(root, R.id.tv_brief));

		root.findViewById(R.id.iv_setting).performClick();
		Intent settings = shadow.getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		// Returning result code 23 from settings must make the fragment send the mimi.intent.main
		// broadcast with doWhat 1.
		shadow.receiveResult(settings, 23, null);
		List<Intent> sent = Shadows.shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent main = sent.get(sent.size() - 1);
		assertEquals("mimi.intent.main", main.getAction());
		assertEquals(1, main.getIntExtra("doWhat", 0));
	}

	@Test
	public void aLastImpressionMovedToTheSecondRowStaysBesideTheMoreTile() throws Exception {
		int me = TestServer.login("我的");
		int friend = TestServer.member("朋友");
		TestServer.call("/api/member/my-impression", "user_id", friend, "publisher_id", me, "apply_id", Me.endedActivity(me, friend)[1],
				"time_score", 5, "fun_score", 5, "label[0]", "守时", "label[1]", "靠谱");
		// 靠谱 overflows the first row; its small tile and 更多 fit the second
		UserConfig.screenWidth = 170;
		FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyFragment()).commitNow();
		View root = host.findViewById(R.id.ll_box).getRootView();
		TestServer.await(() -> root.findViewById(R.id.prb_my_label).getVisibility() == View.GONE);
		// At width 170, 靠谱 overflows the first row, but its tile and 更多 both fit the second, so it
		// must come first there, beside 更多.
		ViewGroup second = (ViewGroup) ((ViewGroup) root.findViewById(R.id.ll_impression_box)).getChildAt(1);
		assertEquals(2, second.getChildCount());
		assertEquals("靠谱", text(second.getChildAt(0), R.id.iv_title));
	}
}
