/*
 * Robolectric tests of the registration screen against the in-process test server. They cover the
 * SMS code request and its countdown button, the checks on the code, a successful registration and
 * the protocol link. Each test uses a fresh phone. requestCode waits until the screen has stored
 * the code's expiry, and login asks the server directly whether the account exists.
 */
package wsdl.mimi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static wsdl.mimi.account.Account.click;
import static wsdl.mimi.account.Account.smsCode;
import static wsdl.mimi.account.Account.type;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.BrowserActivity;
import wsdl.mimi.activity.RegisterActivity;
import wsdl.mimi.config.UserConfig;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	private String phone;
	private RegisterActivity screen;

	@Before
	public void setUp() {
		TestServer.start();
		phone = TestServer.phone();
		screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
	}

	private void requestCode() {
		type(screen, R.id.et_username, phone);
		click(screen, R.id.bt_ver_code);
		smsCode(screen, phone);
	}

	private void fill(String code) {
		type(screen, R.id.et_code, code);
		type(screen, R.id.et_pwd, "my-pass");
		type(screen, R.id.et_nikename, "新人");
	}

	/**
	 * Returns the error_code of a direct login with the password that fill types; 1000 means the
	 * member exists with that password.
	 */
	private int login() throws Exception {
		return TestServer.call("/api/member/login", "phone", phone, "password", TestServer.md5("my-pass")).getInt("error_code");
	}

	@Test
	public void theSmsCodeIsSentAndTheButtonCountsDown() {
		requestCode();
		assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
		Button button = (Button) screen.findViewById(R.id.bt_ver_code);
		// Ten simulated seconds in, the label shows 50; fifty seconds later, sixty in all, it is
		// back to its normal text.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(String.format(screen.getString(R.string.send_code_format), 50), button.getText().toString());
		ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
		assertEquals(screen.getString(R.string.get_verification_code), button.getText().toString());
	}

	@Test
	public void theCodeMustBeTheOneTheServerIssuedAndUnexpired() throws Exception {
		// With nothing typed, the empty phone is caught first and toasted at once.
		click(screen, R.id.bt_login);
		assertEquals(screen.getString(R.string.qsrsjhm), ShadowToast.getTextOfLatestToast());

		requestCode();
		fill("x" + smsCode(screen, phone));
		click(screen, R.id.bt_login);
		// A wrong code is only refused after a request, so the test waits for the toast.
		TestServer.await(() -> screen.getString(R.string.yzmbzq).equals(ShadowToast.getTextOfLatestToast()));

		fill(smsCode(screen, phone));
		Account.expireCode(screen);
		click(screen, R.id.bt_login);
		// An expired code is refused without waiting, before any request.
		assertEquals(screen.getString(R.string.yzmygq), ShadowToast.getTextOfLatestToast());

		assertFalse(screen.isFinishing());
		// A login result other than 1000, here 1001, shows that the failed attempts created no
		// member.
		assertEquals(1001, login());
	}

	@Test
	public void theMemberIsCreatedAndTheScreenReturns3() throws Exception {
		requestCode();
		fill(smsCode(screen, phone));
		click(screen, R.id.bt_login);

		TestServer.await(screen::isFinishing);
		// A successful registration finishes with result code 3, and UserConfig then holds the new
		// member's id.
		assertEquals(3, shadowOf(screen).getResultCode());
		assertEquals(1000, login());
		assertEquals(UserConfig.user_id, TestServer.call("/api/member/login", "phone", phone, "password",
				TestServer.md5("my-pass")).getInt("user_id"));
	}

	@Test
	public void theProtocolLinkOpensTheAgreementInTheBrowser() {
		click(screen, R.id.tv_protocol);
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());

		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, opened).setup().get();
		assertEquals(screen.getString(R.string.yonghuxy), ((TextView) browser.findViewById(R.id.tv_title)).getText().toString());
		// The agreement page loads from the configured server base, which here is the test
		// server's.
		assertEquals(TestServer.start() + "/m/protocol", shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
