/*
 * Robolectric tests of the login screen, covering phone and password, QQ and WeChat sign-in,
 * against the in-process test server. Each test starts signed out on a fresh screen. loggedIn
 * recognises a successful login by waiting for the screen to finish, then checking its result and
 * the config_user preferences against UserConfig. The QQ and WeChat apps are simulated by
 * registering their activities with the package manager and feeding back the results or callback
 * intents they would send.
 */
package wsdl.mimi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wsdl.mimi.account.Account.click;
import static wsdl.mimi.account.Account.type;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.LoginActivity;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.wxapi.WXEntryActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private ActivityController<LoginActivity> controller;
	private LoginActivity screen;

	@Before
	public void setUp() {
		TestServer.start();
		// UserConfig is static and outlives each test, so it is reset to signed out here.
		UserConfig.user_id = 0;
		controller = Robolectric.buildActivity(LoginActivity.class).setup();
		screen = controller.get();
	}

	/** Logged in: the screen returned result 1 and config_user holds the member. */
	private SharedPreferences loggedIn() {
		TestServer.await(screen::isFinishing);
		assertEquals(1, shadowOf(screen).getResultCode());
		SharedPreferences saved = screen.getSharedPreferences("config_user", Context.MODE_PRIVATE);
		// The saved id and the in-memory UserConfig must agree, and a value above 0 shows a member
		// was actually saved.
		assertEquals(UserConfig.user_id, saved.getInt("user_id", 0));
		assertTrue(UserConfig.user_id > 0);
		return saved;
	}

	@Test
	public void anEmptyPhoneOrPasswordOnlyToasts() {
		click(screen, R.id.bt_login);
		assertEquals(screen.getString(R.string.qsrsjhm), ShadowToast.getTextOfLatestToast());
		type(screen, R.id.et_username, "13900000000");
		click(screen, R.id.bt_login);
		assertEquals(screen.getString(R.string.qsrmm), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aWrongPasswordShowsTheServersMessage() {
		String phone = TestServer.phone();
		TestServer.register(phone, "right-pass", "小明");
		type(screen, R.id.et_username, phone);
		type(screen, R.id.et_pwd, "wrong-pass");
		click(screen, R.id.bt_login);

		// The toast text comes from the server's reply, so the test waits for it rather than
		// reading it at once.
		TestServer.await(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
		assertEquals(0, UserConfig.user_id);
	}

	@Test
	public void theRightPasswordLogsTheMemberIn() {
		String phone = TestServer.phone();
		int id = TestServer.register(phone, "right-pass", "小明");
		type(screen, R.id.et_username, phone);
		type(screen, R.id.et_pwd, "right-pass");
		click(screen, R.id.bt_login);

		SharedPreferences saved = loggedIn();
		assertEquals(id, UserConfig.user_id);
		assertEquals("小明", saved.getString("nickname", null));
		assertEquals(phone, saved.getString("phone", null));
	}

	@Test
	public void qqLoginPostsWhatTheQQAppHandsBack() throws Exception {
		// Without this activity registered, the screen treats QQ as not installed, as the next
		// test shows.
		shadowOf(screen.getPackageManager()).addActivityIfNotPresent(
				new ComponentName("com.tencent.mobileqq", "com.tencent.open.agent.AgentActivity"));
		click(screen, R.id.iv_qq);
		ShadowActivity.IntentForResult toQQ = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(11101, toQQ.requestCode);

		String openid = "QQ-" + TestServer.phone();
		Intent back = new Intent().putExtra("access_token", "token").putExtra("expires_in", "7776000")
				.putExtra("openid", openid).putExtra("figureurl_qq_2", "http://qq/head.png").putExtra("nickname", "小Q")
				.putExtra("province", "广东").putExtra("city", "深圳").putExtra("gender", "女");
		// Delivers the QQ app's reply to the pending request, carrying the token, openid and
		// profile fields the screen posts to the server.
		shadowOf(screen).receiveResult(toQQ.intent, Activity.RESULT_OK, back);

		SharedPreferences saved = loggedIn();
		assertEquals("小Q", saved.getString("nickname", null));
		assertEquals("深圳", saved.getString("mycity", null));
		// The profile gender 女 is saved as sex 2.
		assertEquals(2, saved.getInt("sex", 0));
		// Asking the server again with the same openid must return the id the screen signed in
		// with, which ties the account to that openid.
		assertEquals(UserConfig.user_id, TestServer.call("/api/member/qqlogin", "openid", openid).getInt("user_id"));
		// After signing out, QQ is asked again although the QQ session is still valid.
		UserConfig.signOut(screen);
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(again, R.id.iv_qq);
		assertEquals(11101, shadowOf(again).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void qqLoginClosesItsDialogWhenQQIsMissingOrCancelled() {
		click(screen, R.id.iv_qq);
		assertEquals("未安装QQ", ShadowToast.getTextOfLatestToast());
		// The click creates a dialog even without QQ, and it must already be closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		shadowOf(screen.getPackageManager()).addActivityIfNotPresent(
				new ComponentName("com.tencent.mobileqq", "com.tencent.open.agent.AgentActivity"));
		click(screen, R.id.iv_qq);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// A cancelled result with no data must also close the dialog.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void withoutWeChatItOnlyToasts() {
		click(screen, R.id.iv_weixin);
		assertEquals("你还未安装微信，不能用微信登录", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void weChatLoginSendsTheRequestAndLogsInWithTheCallbacksCode() throws Exception {
		shadowOf(screen.getPackageManager()).addActivityIfNotPresent(
				new ComponentName("com.tencent.mm", "com.tencent.mm.plugin.base.stub.WXEntryActivity"));
		click(screen, R.id.iv_weixin);
		Intent toWeChat = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
		// The SendAuth request carries the state "login", which the answer below echoes back.
		assertEquals("login", toWeChat.getStringExtra("_wxapi_sendauth_req_state"));

		// WeChat answers the SendAuth request by starting the app's WXEntryActivity.
		String code = "wx-" + TestServer.phone();
		// The extras are the SDK's serialized SendAuth response fields, carrying the code and the
		// same state.
		Intent answer = new Intent(screen, WXEntryActivity.class).putExtra("_wxapi_command_type", 1)
				.putExtra("_wxapi_sendauth_resp_token", code).putExtra("_wxapi_sendauth_resp_state", "login");
		// WXEntryActivity must finish right after handling the answer.
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get().isFinishing());
		// The code is only picked up on resume, so the login screen is cycled through pause and
		// resume.
		controller.pause().resume();

		loggedIn();
		// The server maps the same code to the same member, which confirms the screen logged in
		// with it.
		assertEquals(UserConfig.user_id, TestServer.call("/api/member/wxlogin", "code", code).getInt("user_id"));
	}
}
