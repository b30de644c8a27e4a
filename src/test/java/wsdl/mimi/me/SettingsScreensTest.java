/*
 * Robolectric tests for the settings screens, each run after a fresh login in setUp. They check
 * the feedback form, where each message toggle is saved, and the password change and phone binding
 * flows with SMS codes from StubServer. They also check the bound-phone requirement before the
 * password screen, the about page and sign-out.
 */
package wsdl.mimi.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.BrowserActivity;
import wsdl.mimi.activity.wode.BindPhoneActivity;
import wsdl.mimi.activity.wode.FeedbackActivity;
import wsdl.mimi.activity.wode.MessageAlertsActivity;
import wsdl.mimi.activity.wode.ModifyPasswordActivity;
import wsdl.mimi.activity.wode.SettingsActivity;
import wsdl.mimi.config.UserConfig;
import wsdl.mimi.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	/**
	 * The member logged in by setUp; the bind test expects a login by the new phone to return it.
	 */
	private int me;

	@Before
	public void setUp() {
		me = TestServer.login("设置");
	}

	/**
	 * Shorthand for the latest toast's text, also polled inside await conditions.
	 */
	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void feedbackIsSentAndEmptyTextOnlyToasts() {
		Activity a = Robolectric.setupActivity(FeedbackActivity.class);
		a.findViewById(R.id.bt_send).performClick();
		assertEquals(a.getString(R.string.hint_feedback), toast());
		// Exactly one toast has been shown in this test, so the empty send shows nothing beyond
		// hint_feedback.
		assertEquals(1, ShadowToast.shownToastCount());
		((EditText) a.findViewById(R.id.et_content)).setText("希望增加夜跑活动");
		a.findViewById(R.id.bt_send).performClick();
		TestServer.await(() -> a.getString(R.string.thx_feedback).equals(toast()));
		// The field is expected to be cleared once the thanks toast shows.
		assertEquals("", ((EditText) a.findViewById(R.id.et_content)).getText().toString());
	}

	@Test
	public void messageAlertsSaveRefuseFriendsOnServerAndNoticeLocally() throws Exception {
		Activity a = Robolectric.setupActivity(MessageAlertsActivity.class);
		((ToggleButton) a.findViewById(R.id.tb_refuse_friends)).setChecked(true);
		// The refuse toggle must reach the server: the flag is set in UserConfig and config_user,
		// and a request from another member is then refused.
		TestServer.await(() -> UserConfig.reject_friend == 1);
		assertEquals(1, a.getSharedPreferences("config_user", Context.MODE_PRIVATE).getInt("reject_friend", 0));
		int other = TestServer.member("路人");
		assertEquals("对方拒绝添加好友", TestServer.call("/api/friend/apply", "user_id", other, "friend_id", me).getString("message"));

		((ToggleButton) a.findViewById(R.id.tb_receiving_notice)).setChecked(false);
		// receiving_notice is saved only in the config preferences, with no await; the default of
		// 1 makes a missing key fail.
		assertEquals(0, a.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("receiving_notice", 1));
	}

	@Test
	public void modifyPasswordChecksTheCodeThenChangesThePassword() throws Exception {
		Activity a = Robolectric.setupActivity(ModifyPasswordActivity.class);
		EditText pwd = a.findViewById(R.id.et_new_password), code = a.findViewById(R.id.et_code);
		a.findViewById(R.id.bt_send).performClick();
		// Validation order is the new password first, then the code.
		assertEquals(a.getString(R.string.new_qsrmm), toast());
		pwd.setText("newpass");
		a.findViewById(R.id.bt_send).performClick();
		assertEquals(a.getString(R.string.qsryzm), toast());

		a.findViewById(R.id.bt_get_code).performClick();
		// The button must be disabled at once, before the server answers.
		assertFalse(a.findViewById(R.id.bt_get_code).isEnabled());
		TestServer.await(() -> "验证码已发送".equals(toast()));
		code.setText("wrong");
		a.findViewById(R.id.bt_send).performClick();
		TestServer.await(() -> a.getString(R.string.yzmbzq).equals(toast()));

		// The code from StubServer.sms for the bound phone is the one the test treats as correct.
		code.setText(StubServer.sms(UserConfig.phone));
		a.findViewById(R.id.bt_send).performClick();
		TestServer.await(a::isFinishing);
		assertEquals(1000, TestServer.call("/api/member/login", "phone", UserConfig.phone, "password", TestServer.md5("newpass")).getInt("error_code"));
	}

	@Test
	public void bindPhoneNeedsTheCodeOfTheSamePhoneThenBinds() throws Exception {
		Activity a = Robolectric.setupActivity(BindPhoneActivity.class);
		EditText phone = a.findViewById(R.id.et_phone), code = a.findViewById(R.id.et_code);
		Button getCode = a.findViewById(R.id.bt_get_code);
		// bt_get_code starts disabled and turns enabled as soon as a phone is typed.
		assertFalse(getCode.isEnabled());
		phone.setText(UserConfig.phone);
		assertTrue(getCode.isEnabled());
		code.setText("123456");
		a.findViewById(R.id.bt_send).performClick();
		// The phone already bound fails with bind_phone_error even with a code filled in.
		assertEquals(a.getString(R.string.bind_phone_error), toast());

		String newPhone = TestServer.phone();
		phone.setText(newPhone);
		getCode.performClick();
		TestServer.await(() -> "验证码已发送".equals(toast()));
		// The stale 123456 still in the code field must be rejected for the new phone.
		a.findViewById(R.id.bt_send).performClick();
		TestServer.await(() -> a.getString(R.string.yzmbzq).equals(toast()));
		code.setText(StubServer.sms(newPhone));
		phone.setText(TestServer.phone());
		a.findViewById(R.id.bt_send).performClick();
		// The right code with a different phone gives byz, so a code only works with the phone it
		// was sent to.
		assertEquals(a.getString(R.string.byz), toast());

		phone.setText(newPhone);
		a.findViewById(R.id.bt_send).performClick();
		TestServer.await(a::isFinishing);
		assertEquals(newPhone, UserConfig.phone);
		assertEquals(newPhone, a.getSharedPreferences("config_user", Context.MODE_PRIVATE).getString("phone", ""));
		// A login by the new phone must return this same member.
		assertEquals(me, TestServer.call("/api/member/login", "phone", newPhone, "password", TestServer.md5("secret")).getInt("user_id"));
	}

	@Test
	public void changingThePasswordNeedsABoundPhone() {
		// With no phone, rl_modify only toasts and starts no activity; any phone then lets the
		// same tap open ModifyPasswordActivity.
		UserConfig.phone = "";
		Activity a = Robolectric.setupActivity(SettingsActivity.class);
		a.findViewById(R.id.rl_modify).performClick();
		assertEquals(a.getString(R.string.no_bind_phone), ShadowToast.getTextOfLatestToast());
		assertNull(Shadows.shadowOf(a).getNextStartedActivity());
		UserConfig.phone = TestServer.phone();
		a.findViewById(R.id.rl_modify).performClick();
		assertEquals(ModifyPasswordActivity.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutOpensTheServersPage() {
		Activity a = Robolectric.setupActivity(SettingsActivity.class);
		a.findViewById(R.id.rl_about).performClick();
		Intent browser = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(a.getString(R.string.about_us), browser.getStringExtra("title"));
		// The URL is the test server base from start() plus /m/about.
		assertEquals(TestServer.start() + "/m/about", browser.getStringExtra("URL"));
	}

	@Test
	public void signOutClearsTheSavedUserAndReturns23() {
		Activity a = Robolectric.setupActivity(SettingsActivity.class);
		// Writing the preferences first means the emptiness check after sign-out is not trivially
		// true.
		UserConfig.writePreference(a);
		a.findViewById(R.id.bt_sign_out).performClick();
		ShadowActivity shadow = Shadows.shadowOf(a);
		assertEquals(23, shadow.getResultCode());
		assertTrue(a.isFinishing());
		assertEquals(0, UserConfig.user_id);
		assertTrue(a.getSharedPreferences("config_user", Context.MODE_PRIVATE).getAll().isEmpty());
	}
}
