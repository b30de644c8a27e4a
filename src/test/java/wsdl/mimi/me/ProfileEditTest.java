/*
 * Robolectric tests for two profile forms. InformationActivity must reject an empty nickname, then
 * save a portrait and fields to the server, UserConfig and config_user preferences, and send a
 * broadcast. AuthenticationActivity must toast each missing field in turn and submit. On reopening
 * it must show the pending state, and later a rejection recorded on the server.
 */
package wsdl.mimi.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.activity.wode.AuthenticationActivity;
import wsdl.mimi.activity.wode.InformationActivity;
import wsdl.mimi.config.UserConfig;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

	/**
	 * The id must name an EditText in the current layout, or the cast fails.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void informationSavesTheProfileAndPortraitAndTellsTheTab() throws Exception {
		int me = TestServer.login("旧名");
		Activity a = Robolectric.setupActivity(InformationActivity.class);
		assertEquals("旧名", ((EditText) a.findViewById(R.id.et_nickname)).getText().toString());
		// Clearing the prefilled nickname must block the save with only a toast.
		type(a, R.id.et_nickname, "");
		a.findViewById(R.id.bt_save).performClick();
		assertEquals(a.getString(R.string.me_enter_nickname), ShadowToast.getTextOfLatestToast());

		// iv_header is tapped before Me.camera(a), and the checks below need a non-empty
		// head_thumb equal to UserConfig.portrait_thumb.
		a.findViewById(R.id.iv_header).performClick();
		Me.camera(a);
		type(a, R.id.et_nickname, "新名");
		type(a, R.id.et_brief, "爱爬山");
		type(a, R.id.et_birthday, "1990-01-31");
		type(a, R.id.et_city, "佛山");
		((RadioButton) a.findViewById(R.id.rb_woman)).setChecked(true);
		a.findViewById(R.id.bt_save).performClick();
		TestServer.await(a::isFinishing);

		JSONObject member = TestServer.call("/api/member/index", "user_id", me).getJSONObject("member");
		assertEquals("新名", member.getString("nickname"));
		assertEquals("佛山", member.getString("city"));
		assertEquals(2, member.getInt("sex"));
		// Compared with UserConfig.birthday, not a literal, so the test does not fix how
		// 1990-01-31 becomes a long.
		assertEquals(UserConfig.birthday, member.getLong("birthday"));
		assertFalse(member.getString("head_thumb").isEmpty());
		assertEquals(member.getString("head_thumb"), UserConfig.portrait_thumb);
		// The brief is checked only in local preferences, not in the server record.
		assertEquals("爱爬山", a.getSharedPreferences("config_user", Context.MODE_PRIVATE).getString("brief", ""));
		List<Intent> sent = Shadows.shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the last broadcast is checked, so earlier ones from the flow do not matter.
		Intent last = sent.get(sent.size() - 1);
		assertEquals("mimi.intent.my", last.getAction());
		assertEquals(4, last.getIntExtra("doWhat", 0));
	}

	@Test
	public void authenticationSendsPhotoAndFieldsAndShowsTheState() throws Exception {
		int me = TestServer.login("认证");
		Activity a = Robolectric.setupActivity(AuthenticationActivity.class);
		// The condition dereferences getLatestDialog(), so a dialog must have been shown during
		// setup.
		TestServer.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Validation goes phone first, then real name: each step fills one more field and expects
		// the next toast.
		a.findViewById(R.id.bt_send).performClick();
		assertEquals(a.getString(R.string.enter_auth_phone), ShadowToast.getTextOfLatestToast());
		type(a, R.id.et_phone, UserConfig.phone);
		a.findViewById(R.id.bt_send).performClick();
		assertEquals(a.getString(R.string.enter_realname), ShadowToast.getTextOfLatestToast());
		type(a, R.id.et_realname, "张三");
		a.findViewById(R.id.rl_upload_auth).performClick();
		Me.camera(a);
		a.findViewById(R.id.bt_send).performClick();
		TestServer.await(a::isFinishing);

		// A fresh instance must load the pending state from the server, with the name refilled,
		// sending disabled and the upload box hidden.
		Activity pending = Robolectric.setupActivity(AuthenticationActivity.class);
		TextView reason = pending.findViewById(R.id.tv_reason);
		TestServer.await(() -> pending.getString(R.string.pending).equals(reason.getText().toString()));
		assertEquals("张三", ((EditText) pending.findViewById(R.id.et_realname)).getText().toString());
		assertFalse(pending.findViewById(R.id.bt_send).isEnabled());
		assertEquals(View.GONE, pending.findViewById(R.id.rl_upload_auth).getVisibility());

		// The test expects status 2 with a reason to become the rejected state, with the reason
		// shown as sent and sending enabled again.
		TestServer.call("/api/member/auth-review", "user_id", me, "status", 2, "reason", "照片模糊");
		Activity rejected = Robolectric.setupActivity(AuthenticationActivity.class);
		TestServer.await(() -> "照片模糊".equals(((TextView) rejected.findViewById(R.id.tv_reason)).getText().toString()));
		Button send = rejected.findViewById(R.id.bt_send);
		assertTrue(send.isEnabled());
		assertEquals(rejected.getString(R.string.sesubmit), send.getText().toString());
	}
}
