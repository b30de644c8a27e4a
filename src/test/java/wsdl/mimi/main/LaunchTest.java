package wsdl.mimi.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.MainActivity;
import wsdl.mimi.activity.StartActivity;
import wsdl.mimi.bean.WeiGuanBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.utils.PreferenceHelper;

/** The app as Android launches it, against the stand-in server (README: mvn -B test -Dtest=LaunchTest). */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private static boolean listed(ListView feed, String title) {
		ListAdapter rows = feed.getAdapter();
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			if (rows.getItem(i) instanceof WeiGuanBean && title.equals(((WeiGuanBean) rows.getItem(i)).getTitle())) return true;
		}
		return false;
	}

	@Test
	public void aLaterOpenLandsOnTheHomeTabWithItsFeed() throws Exception {
		// a QQ sign-in makes the publisher, since a separately started server texts its sms codes to its own console
		int publisher = TestServer.call("/api/member/qqlogin", "openid", TestServer.phone(), "nickname", "阿顺").getInt("user_id");
		long at = System.currentTimeMillis() / 1000 + 86400;
		// with no location fix the feed is for 顺德区, the app's default place
		TestServer.call("/api/activity/create", "user_id", publisher, "title", "顺德美食游", "parent_id", 4, "catalog_id", 22,
				"province", "广东省", "city", "佛山市", "district", "顺德区", "start_time", at, "end_time", at + 3600, "content", "一起吃");
		PreferenceHelper.write(RuntimeEnvironment.getApplication(), "config", "first_open", false);
		UserConfig.province = ""; // a new process: not located yet

		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertTrue(((CompoundButton) main.findViewById(R.id.rbt_weiguan)).isChecked());
		assertEquals(View.VISIBLE, main.findViewById(R.id.tabcontent1).getVisibility());
		ListView feed = main.findViewById(R.id.lv_weiguan);
		TestServer.await(() -> listed(feed, "顺德美食游"));
	}
}
