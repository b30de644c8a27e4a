/*
 * Robolectric tests of the password reset screen against the in-process test server. Each test
 * registers a fresh phone with the old password and has the screen request an SMS code first. The
 * outcome is checked on the screen and also by logging in directly with each password.
 */
package wsdl.mimi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static wsdl.mimi.account.Account.click;
import static wsdl.mimi.account.Account.smsCode;
import static wsdl.mimi.account.Account.type;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.ForgetActivity;

@RunWith(RobolectricTestRunner.class)
public class ForgetTest {

	private String phone;
	private ForgetActivity screen;

	@Before
	public void setUp() throws Exception {
		phone = TestServer.phone();
		TestServer.register(phone, "old-pass", "忘记了");
		screen = Robolectric.buildActivity(ForgetActivity.class).setup().get();
		type(screen, R.id.et_phone, phone);
		click(screen, R.id.bt_get_code);
		// Blocks until the screen has recorded the code's expiry, so every test starts with a code
		// already issued.
		smsCode(screen, phone);
	}

	private int login(String password) throws Exception {
		// Returns the server's error_code for a direct login; 1000 means the password was
		// accepted.
		return TestServer.call("/api/member/login", "phone", phone, "password", TestServer.md5(password)).getInt("error_code");
	}

	@Test
	public void theNewPasswordIsSetAndLoginWorksWithIt() throws Exception {
		type(screen, R.id.et_code, smsCode(screen, phone));
		type(screen, R.id.et_new_password, "new-pass");
		click(screen, R.id.bt_send);

		TestServer.await(screen::isFinishing);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1000, login("new-pass"));
		assertEquals(1001, login("old-pass"));
	}

	@Test
	public void aMissingPasswordOrAWrongOrExpiredCodeChangesNothing() throws Exception {
		type(screen, R.id.et_code, smsCode(screen, phone));
		// The empty password is rejected before any request, so the toast can be read without
		// waiting.
		click(screen, R.id.bt_send);
		assertEquals(screen.getString(R.string.new_qsrmm), ShadowToast.getTextOfLatestToast());

		type(screen, R.id.et_new_password, "new-pass");
		type(screen, R.id.et_code, "x" + smsCode(screen, phone));
		click(screen, R.id.bt_send);
		TestServer.await(() -> screen.getString(R.string.yzmbzq).equals(ShadowToast.getTextOfLatestToast()));

		type(screen, R.id.et_code, smsCode(screen, phone));
		// The expired code must also be refused locally, since its toast is checked without
		// awaiting the server.
		Account.expireCode(screen);
		click(screen, R.id.bt_send);
		assertEquals(screen.getString(R.string.yzmygq), ShadowToast.getTextOfLatestToast());

		assertFalse(screen.isFinishing());
		assertEquals(1000, login("old-pass"));
	}
}
