package wsdl.mimi.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.BrowserActivity;
import wsdl.mimi.activity.wode.ModifyPasswordActivity;
import wsdl.mimi.activity.wode.SettingsActivity;
import wsdl.mimi.config.UserConfig;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void changingThePasswordNeedsABoundPhone() {
		Me.login("无手机");
		UserConfig.phone = "";
		Activity a = Robolectric.setupActivity(SettingsActivity.class);
		a.findViewById(R.id.rl_modify).performClick();
		assertEquals(a.getString(R.string.no_bind_phone), ShadowToast.getTextOfLatestToast());
		assertNull(Shadows.shadowOf(a).getNextStartedActivity());
		UserConfig.phone = Me.phone();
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
		assertEquals(TestServer.start() + "/m/about", browser.getStringExtra("URL"));
	}

	@Test
	public void signOutClearsTheSavedUserAndReturns23() {
		Me.login("注销");
		Activity a = Robolectric.setupActivity(SettingsActivity.class);
		UserConfig.writePreference(a);
		a.findViewById(R.id.bt_sign_out).performClick();
		ShadowActivity shadow = Shadows.shadowOf(a);
		assertEquals(23, shadow.getResultCode());
		assertTrue(a.isFinishing());
		assertEquals(0, UserConfig.user_id);
		assertTrue(a.getSharedPreferences("config_user", Context.MODE_PRIVATE).getAll().isEmpty());
	}
}
