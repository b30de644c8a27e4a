/*
 * Runs MainActivity against TestServer to check how the tabs, badges and session fit together:
 * while nobody is logged in, tabs other than home start LoginActivity and open once a login result
 * arrives; a saved user is restored from preferences and refreshed from the server; signing out in
 * settings returns to the home tab; broadcasts on mimi.intent.main recount badges or switch tabs.
 * It also covers the back key, republishing and the update check. Login state is built with
 * TestServer helpers and UserConfig, and tearDown signs out so no session reaches the next test.
 */
package wsdl.mimi.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.LoginActivity;
import wsdl.mimi.activity.MainActivity;
import wsdl.mimi.activity.wode.SettingsActivity;
import wsdl.mimi.activity.fragment.hodong.ActionmanagerFragment;
import wsdl.mimi.activity.fragment.woyao.NextReleaseFragment;
import wsdl.mimi.activity.fragment.woyao.ReleaseFragment;
import wsdl.mimi.bean.MessageBean;
import wsdl.mimi.bean.WeiGuanBean;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.db.MessageDB;

/** MainActivity joining the five tabs: login gate, saved session, sign-out, badges, back key, republish, update check. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private MainActivity main;

	@Before
	public void setUp() {
		TestServer.start();
	}

	@After
	public void tearDown() {
		// Clears the static user and the saved session, so one test's login is never restored in
		// the next.
		UserConfig.signOut(RuntimeEnvironment.getApplication());
	}

	private MainActivity start() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		return main;
	}

	private boolean checked(int id) {
		return ((CompoundButton) main.findViewById(id)).isChecked();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** A member on the server, saved as the logged-in user the way a login leaves it. */
	private int loggedIn(String nickname) {
		int id = TestServer.member(nickname);
		TestServer.signIn(id, nickname);
		// Persists the session the way a login does, so a later MainActivity restores it on start.
		UserConfig.writePreference(RuntimeEnvironment.getApplication());
		return id;
	}

	@Test
	public void aTabNeedsLoginAndOpensAfterIt() {
		String number = TestServer.phone();
		int id = TestServer.register(number, "secret", "小林");
		TestServer.call("/api/activity/create", "user_id", id, "title", "晨跑", "parent_id", 1);
		// The activity tab is clicked while nobody is logged in.
		start().findViewById(R.id.zzz_rbt_action).performClick();

		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The home tab stays selected while login is pending.
		assertTrue(checked(R.id.rbt_weiguan));
		assertEquals(View.VISIBLE, main.findViewById(R.id.tabcontent1).getVisibility());

		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		((EditText) screen.findViewById(R.id.et_username)).setText(number);
		((EditText) screen.findViewById(R.id.et_pwd)).setText("secret");
		screen.findViewById(R.id.bt_login).performClick();
		TestServer.await(screen::isFinishing);
		assertEquals(1, shadowOf(screen).getResultCode());

		// Delivering result 1 completes the pending switch to the activity tab.
		shadowOf(main).receiveResult(login, 1, null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(checked(R.id.zzz_rbt_action));
		assertEquals(View.VISIBLE, main.findViewById(R.id.tabcontent2).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.tabcontent1).getVisibility());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.tabcontent2) instanceof ActionmanagerFragment);
		// the login reply has no scores: the member is refreshed from the server, as on a start
		TestServer.await(() -> UserConfig.grade_score == 10);
	}

	/** Getui delivering a notice for everyone (user_id 0) to PushReceiver. */
	private void pushForEveryone() {
		String everyone = "{\"zlaxx\":\"message\",\"title\":\"系统通知\",\"content\":\"大家好\",\"ticker\":\"系统通知\",\"user_id\":0,"
				+ "\"activity_id\":0,\"live_id\":0,\"send_id\":0,\"type\":1,\"header\":\"\"}";
		// Action 10001 with user_id 0 and type 1 is a notice for everyone.
		main.sendBroadcast(new Intent("com.igexin.sdk.action.YOUR_GETUI_APP_ID").putExtra("action", 10001).putExtra("payload", everyone.getBytes()));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** An unread notice stored for the member. */
	private static void unread(int member) {
		MessageBean notice = new MessageBean();
		notice.setUser_id(member);
		notice.setType(1);
		new MessageDB(RuntimeEnvironment.getApplication()).kinsertOrUpdate(notice);
	}

	@Test
	public void aPushForEveryoneIsListedAndCountedForTheMemberLoggedIn() {
		int me = loggedIn("小周");
		// The stored unread notice belongs to another member, so the badge's 1 is the pushed
		// notice alone.
		unread(me + 1);
		start();
		pushForEveryone();
		assertEquals("1", text(R.id.tv_msg_tip));

		main.findViewById(R.id.rbt_xiaoxi).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView inbox = main.findViewById(R.id.lv_list);
		assertEquals(1, ((HeaderViewListAdapter) inbox.getAdapter()).getWrappedAdapter().getCount());
	}

	@Test
	public void theMeTabAndTheBadgeShowTheMemberWhoLogsIn() {
		int qq = TestServer.member("小Q");
		for (String title : new String[] {"早跑", "夜跑"}) TestServer.call("/api/activity/create", "user_id", qq, "title", title, "parent_id", 1);
		unread(qq);
		start();
		// nobody is logged in, so there is no inbox to count
		pushForEveryone();
		// Logged out, the badge stays hidden even after a push.
		assertEquals(View.GONE, main.findViewById(R.id.tv_msg_tip).getVisibility());

		main.findViewById(R.id.rbt_wode).performClick();
		Intent login = shadowOf(main).getNextStartedActivity();
		// as a QQ login leaves it: the member is set, with no scores
		TestServer.signIn(qq, "小Q");
		shadowOf(main).receiveResult(login, 1, null);
		// Once the login result arrives the badge counts the notice stored for this member, and
		// the grade follows from the server.
		assertEquals("1", text(R.id.tv_msg_tip));
		TestServer.await(() -> "2".equals(text(R.id.tv_grade)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_credit).getVisibility());
	}

	@Test
	public void theSavedUserIsRestoredAndRefreshedFromTheServer() {
		int id = loggedIn("旧名字");
		TestServer.call("/api/member/update", "user_id", id, "nickname", "新名字");
		// With the static fields cleared, only the saved preferences remain to restore from.
		UserConfig.user_id = 0;
		UserConfig.nickname = "";

		start();
		assertEquals(id, UserConfig.user_id);
		TestServer.await(() -> "新名字".equals(UserConfig.nickname));
		// The refreshed nickname is also written back to the config_user preferences.
		assertEquals("新名字", main.getSharedPreferences("config_user", 0).getString("nickname", ""));
	}

	@Test
	public void badgesFollowUnreadMessagesAndPendingApplications() {
		int publisher = loggedIn("老周");
		unread(publisher);
		start();
		assertEquals("1", text(R.id.tv_msg_tip));

		unread(publisher);
		// doWhat 6 recounts unread messages, so a second stored notice lifts the badge from 1 to
		// 2.
		main.sendBroadcast(new Intent("mimi.intent.main").putExtra("doWhat", 6));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("2", text(R.id.tv_msg_tip));

		long at = System.currentTimeMillis() / 1000 + 86400;
		int activity = TestServer.call("/api/activity/create", "user_id", publisher, "title", "夜跑", "parent_id", 1, "catalog_id", 1,
				"start_time", at, "end_time", at + 3600, "content", "一起跑").optInt("activity_id");
		int member = TestServer.member("小跑");
		TestServer.call("/api/activity/apply", "user_id", member, "activity_id", activity);
		// doWhat 7 asks the server for pending applications; one member applied, so the badge
		// shows 1 once the reply arrives.
		main.sendBroadcast(new Intent("mimi.intent.main").putExtra("doWhat", 7));
		TestServer.await(() -> main.findViewById(R.id.tv_at_tip).getVisibility() == View.VISIBLE);
		assertEquals("1", text(R.id.tv_at_tip));

		main.findViewById(R.id.rbt_wode).performClick();
		// doWhat 1 switches from the Me tab back to the home tab.
		main.sendBroadcast(new Intent("mimi.intent.main").putExtra("doWhat", 1));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(checked(R.id.rbt_weiguan));
	}

	@Test
	public void signingOutInSettingsReturnsToTheHomeTabAndStaysOut() {
		unread(loggedIn("阿杰"));
		start().findViewById(R.id.rbt_wode).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		main.findViewById(R.id.iv_setting).performClick();
		Intent settings = shadowOf(main).getNextStartedActivity();
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
		screen.findViewById(R.id.bt_sign_out).performClick();
		// Signing out finishes settings with result code 23.
		assertEquals(23, shadowOf(screen).getResultCode());

		shadowOf(main).receiveResult(settings, 23, null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(checked(R.id.rbt_weiguan));
		assertEquals(0, UserConfig.user_id);
		assertEquals(View.GONE, main.findViewById(R.id.tv_msg_tip).getVisibility());

		// A new MainActivity restores no user, so the Me tab asks for login again.
		start().findViewById(R.id.rbt_wode).performClick();
		assertEquals(0, UserConfig.user_id);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void republishOpensThePrefilledFormAndBackPopsItsSecondStep() {
		loggedIn("阿梅");
		start();
		WeiGuanBean bean = new WeiGuanBean();
		bean.setParent_id(1);
		bean.setCatalog_id(2);
		bean.setLabel("羽毛球");
		bean.setTitle("周末羽毛球");
		// Switches to the publish tab with a ReleaseFragment holding the bean's fields.
		main.openRelease(bean);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(checked(R.id.rbt_woyao));
		assertEquals(View.VISIBLE, main.findViewById(R.id.tabcontent3).getVisibility());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.tabcontent3) instanceof ReleaseFragment);

		main.findViewById(R.id.bt_next).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.tabcontent3) instanceof NextReleaseFragment);
		// The second step carries the title over from the bean.
		assertEquals("周末羽毛球", ((EditText) main.findViewById(R.id.et_acttitle)).getText().toString());

		// Back is consumed and pops the second step instead of leaving the tab.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.tabcontent3) instanceof ReleaseFragment);
	}

	@Test
	public void backOnTheHomeTabOnlyWarnsFirst() {
		start();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// On the home tab the first back only shows exit_tip and does not finish.
		assertEquals(main.getString(R.string.exit_tip), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}

	@Test
	public void startChecksForAnUpdate() {
		// With this package's versionCode at 0, the start shows a dialog offering a new version.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("wsdl.mimi").versionCode = 0;
		start();
		TestServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("发现新版本"));
	}
}
