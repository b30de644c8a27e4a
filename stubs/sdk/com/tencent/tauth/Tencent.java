// Stand-in for QQ connect's Tencent: starts the QQ app by Intent and turns its result Intent into the listener's JSON.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	public static final int REQUEST_LOGIN = 11101;
	public static final int REQUEST_QQ_SHARE = 10103;

	private static Tencent instance;

	private QQToken token;

	private Tencent(String appId) {
		token = new QQToken(appId);
	}

	/**
	 * The context goes unused in this stub, unlike the SDK, which uses it to set up its session.
	 */
	public static Tencent createInstance(String appId, Context context) {
		if (instance == null || !appId.equals(instance.token.appId)) {
			instance = new Tencent(appId);
		}
		return instance;
	}

	public boolean isSessionValid() {
		return token.accessToken != null && System.currentTimeMillis() < token.expiresAt;
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		Bundle extras = new Bundle();
		extras.putString("scope", scope);
		startQQ(activity, "action_login", extras, REQUEST_LOGIN, listener);
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		startQQ(activity, "action_share", params, REQUEST_QQ_SHARE, listener);
	}

	private void startQQ(Activity activity, String action, Bundle extras, int requestCode, IUiListener listener) {
		Intent intent = new Intent();
		intent.setClassName("com.tencent.mobileqq", "com.tencent.open.agent.AgentActivity");
		intent.putExtras(extras);
		intent.putExtra("key_action", action);
		intent.putExtra("client_id", token.appId);
		if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
			listener.onError(new UiError(-6, "未安装QQ", null));
			return;
		}
		activity.startActivityForResult(intent, requestCode);
	}

	public void logout(Context context) {
		token.accessToken = null;
		token.openId = null;
		token.expiresAt = 0;
		token.response = null;
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		token.accessToken = accessToken;
		token.expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public void setOpenId(String openId) {
		token.openId = openId;
	}

	public QQToken getQQToken() {
		return token;
	}

	/** The QQ app answers with extras: key_error_code/key_error_msg on failure, else the response fields. */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		// Only login and QQ share results are handled in this stub; the SDK also answers other
		// request codes, such as Qzone share.
		if (requestCode != REQUEST_LOGIN && requestCode != REQUEST_QQ_SHARE) {
			return false;
		}
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onCancel();
			return true;
		}
		if (data == null || data.getExtras() == null) {
			listener.onComplete(null);
			return true;
		}
		Bundle extras = data.getExtras();
		int errorCode = extras.getInt("key_error_code");
		if (errorCode != 0) {
			listener.onError(new UiError(errorCode, extras.getString("key_error_msg"), extras.getString("key_error_detail")));
			return true;
		}
		JSONObject response = new JSONObject();
		try {
			for (String key : extras.keySet()) {
				response.put(key, JSONObject.wrap(extras.get(key)));
			}
		} catch (JSONException e) {
			listener.onError(new UiError(-4, e.getMessage(), null));
			return true;
		}
		if (requestCode == REQUEST_LOGIN && instance != null) {
			instance.token.response = response;
		}
		listener.onComplete(response);
		return true;
	}
}
