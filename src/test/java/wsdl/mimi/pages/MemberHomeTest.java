/*
 * Tests a member's home page and the screens it opens. setUp starts TestServer, records the screen
 * width in UserConfig, and builds the member's data: two labels, an impression given by the
 * friend, a joined activity of the friend's, and a live post with a photo on the member's own
 * activity. Each test then opens MyHomeActivity or one of its list screens and compares adapter
 * counts and texts with that data.
 */
package wsdl.mimi.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.HomePhotoActivity;
import wsdl.mimi.activity.ImageShowerActivity;
import wsdl.mimi.activity.JoinActivity;
import wsdl.mimi.activity.MyHomeActivity;
import wsdl.mimi.activity.OthersActivity;
import wsdl.mimi.bean.WeiGuanBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.utils.DensityUtils;
import wsdl.mimi.widgets.XListView;

@RunWith(RobolectricTestRunner.class)
public class MemberHomeTest {
	/**
	 * Base URL from TestServer.start, used to check where photo URLs point.
	 */
	private String server;
	private int member;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		UserConfig.user_id = 0;
		// screenWidth is a static in UserConfig and is set before any home page is laid out. The
		// last test relies on it for where label rows wrap.
		UserConfig.screenWidth = DensityUtils.getScreenW(RuntimeEnvironment.getApplication());
		member = TestServer.member("阿明");
		int friend = TestServer.member("小红");
		TestServer.call("/api/member/label", "user_id", member, "ids", "9,13");
		// Pages.impress also publishes "聚餐" by member. That is why the member has two published
		// activities, not only "夜跑".
		Pages.impress(member, friend, "靠谱");
		TestServer.apply(member, Pages.publish(friend, "读书会"), true);
		TestServer.post("/api/activity/live-create", "file[0]", Pages.PNG, "user_id", member, "activity_id", Pages.publish(member, "夜跑"), "content", "出发");
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent) {
		// Checks that the intent targets the expected screen before building it, so a wrong
		// navigation fails here.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String title(AdapterView<?> list, int position) {
		return ((WeiGuanBean) list.getAdapter().getItem(position)).getTitle();
	}

	@Test
	public void homeShowsMemberSectionsAndOpensMore() {
		Activity host = Robolectric.setupActivity(Activity.class);
		UserConfig.openHome(host, member);
		MyHomeActivity home = open(MyHomeActivity.class, shadowOf(host).getNextStartedActivity());
		TestServer.await(() -> "阿明".equals(ShowActivityTest.text(home, R.id.tv_username)));

		LinearLayout labels = home.findViewById(R.id.ll_label_box);
		LinearLayout row = (LinearLayout) labels.getChildAt(0);
		assertEquals("跑步", ((TextView) row.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
		// The photo grid holds three items for the data built in setUp.
		assertEquals(3, ((AdapterView<?>) home.findViewById(R.id.gv_list)).getAdapter().getCount());
		LinearLayout impressions = (LinearLayout) ((LinearLayout) home.findViewById(R.id.ll_impression_box)).getChildAt(0);
		assertEquals("靠谱", ((TextView) impressions.getChildAt(0).findViewById(R.id.iv_title)).getText().toString());
		AdapterView<?> published = home.findViewById(R.id.mlv_list), joined = home.findViewById(R.id.mlv_list_join);
		assertEquals("夜跑", title(published, 0));
		// Two published activities, "夜跑" and "聚餐" from impress, with the later one first.
		assertEquals(2, published.getAdapter().getCount());
		assertEquals("读书会", title(joined, 0));
		// Nobody is signed in, so the send-message button is hidden.
		assertEquals(View.GONE, home.findViewById(R.id.bt_send_message).getVisibility());

		home.findViewById(R.id.tv_more_photo).performClick();
		HomePhotoActivity photos = open(HomePhotoActivity.class, shadowOf(home).getNextStartedActivity());
		assertEquals("阿明的相册", ShowActivityTest.text(photos, R.id.tv_title));
		AdapterView<?> grid = photos.findViewById(R.id.gv_list);
		assertEquals(3, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		Intent shower = shadowOf(photos).getNextStartedActivity();
		assertEquals(ImageShowerActivity.class.getName(), shower.getComponent().getClassName());
		// Photo URLs are absolute, built from the server base and /uploads/.
		assertTrue(shower.getStringExtra("url").startsWith(server + "/uploads/"));
		open(ImageShowerActivity.class, shower);

		home.findViewById(R.id.tv_more_activity).performClick();
		OthersActivity others = open(OthersActivity.class, shadowOf(home).getNextStartedActivity());
		assertEquals("阿明发布的活动", ShowActivityTest.text(others, R.id.tv_title));
		AdapterView<?> otherList = others.findViewById(R.id.mlv_list);
		// The full list waits for four items, two more than the two published activities, with
		// "夜跑" at index 1.
		TestServer.await(() -> otherList.getAdapter() != null && otherList.getAdapter().getCount() == 4);
		assertEquals("夜跑", title(otherList, 1));

		home.findViewById(R.id.tv_more_join).performClick();
		JoinActivity join = open(JoinActivity.class, shadowOf(home).getNextStartedActivity());
		assertEquals("阿明参与的活动", ShowActivityTest.text(join, R.id.tv_title));
		AdapterView<?> joinList = join.findViewById(R.id.mlv_list);
		// Likewise three items for the one joined activity, with "读书会" at index 1.
		TestServer.await(() -> joinList.getAdapter() != null && joinList.getAdapter().getCount() == 3);
		assertEquals("读书会", title(joinList, 1));
	}

	@Test
	public void morePhotosWaitsForTheHomeToLoad() {
		// User 999999 does not exist on TestServer, so the home page never loads. The test waits
		// for its loading dialog to close.
		MyHomeActivity home = open(MyHomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyHomeActivity.class).putExtra("user_id", 999999));
		TestServer.await(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		home.findViewById(R.id.tv_more_photo).performClick();
		// With no loaded home, tapping more photos starts nothing.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	/** On both lists of the member's home: a refresh empties the list at once, and its first page is what the next visit shows. */
	@Test
	public void aRefreshedListIsWhatTheNextVisitShows() throws Exception {
		for (Class<? extends Activity> screen : List.of(OthersActivity.class, JoinActivity.class)) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("user_id", member).putExtra("nickname", "阿明");
			Activity first = open(screen, intent);
			ListView list = first.findViewById(R.id.mlv_list);
			TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
			int shown = list.getAdapter().getCount();
			// One more item is added on the server, so a reload should show shown + 1.
			if (screen == OthersActivity.class) Pages.publish(member, "晨跑");
			else TestServer.apply(member, Pages.publish(TestServer.member("小李"), "观影"), true);

			View root = first.findViewById(android.R.id.content);
			// The list only lays out its child views after an explicit measure and layout at a
			// fixed 480x800. That is done before and after the refresh so the children reflect the
			// list at that moment.
			Runnable layout = () -> {
				root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
				root.layout(0, 0, 480, 800);
			};
			layout.run();
			((XListView.IXListViewListener) first).onRefresh();
			layout.run();
			// no row is left on screen for the emptied list
			for (int i = 0; i < list.getChildCount(); i++) assertNull(list.getChildAt(i).findViewById(R.id.tv_title));
			TestServer.await(() -> list.getAdapter().getCount() == shown + 1);
			// A freshly opened screen shows the same shown + 1 count as the refreshed one.
			assertEquals(shown + 1, ((ListView) open(screen, intent).findViewById(R.id.mlv_list)).getAdapter().getCount());
		}
	}

	@Test
	public void sendMessageShowsOnlyForOthersWhenLoggedIn() {
		TestServer.signIn(member, "阿明");
		MyHomeActivity own = open(MyHomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyHomeActivity.class).putExtra("user_id", member));
		TestServer.await(() -> "阿明".equals(ShowActivityTest.text(own, R.id.tv_username)));
		assertEquals(View.GONE, own.findViewById(R.id.bt_send_message).getVisibility());
		// member + 1 is signed in under the friend's name. Viewing someone else's home while
		// signed in shows the send-message button.
		TestServer.signIn(member + 1, "小红");
		MyHomeActivity other = open(MyHomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyHomeActivity.class).putExtra("user_id", member));
		TestServer.await(() -> "阿明".equals(ShowActivityTest.text(other, R.id.tv_username)));
		assertEquals(View.VISIBLE, other.findViewById(R.id.bt_send_message).getVisibility());
	}

	@Test
	public void aLastLabelMovedToItsOwnRowIsCountedInTheLabelColumn() {
		// at 320px eight labels fill the first row, so the ninth and last moves down
		TestServer.call("/api/member/label", "user_id", member, "ids", "6,7,8,9,10,11,12,13,14");
		MyHomeActivity home = open(MyHomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyHomeActivity.class).putExtra("user_id", member));
		TestServer.await(() -> "阿明".equals(ShowActivityTest.text(home, R.id.tv_username)));
		LinearLayout labels = home.findViewById(R.id.ll_label_box);
		// Two label rows come from nine labels, the ninth on its own row.
		assertEquals(2, labels.getChildCount());
		// The label column's height is one 40dp row plus two 34dp rows, so the moved last label is
		// counted.
		assertEquals(DensityUtils.dip2px(home, 40) + 2 * DensityUtils.dip2px(home, 34), home.findViewById(R.id.ll_label_left).getLayoutParams().height);
	}
}
