// Stand-in for QQ connect's UserInfo: answers get_user_info from what the QQ app handed back at login.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

	private QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (token.accessToken == null || token.openId == null || token.response == null) {
					listener.onError(new UiError(100030, "未登录QQ", null));
					return;
				}
				try {
					// Echoes the login answer plus ret 0 rather than querying QQ's server, so only
					// that answer's fields appear.
					listener.onComplete(new JSONObject(token.response.toString()).put("ret", 0));
				} catch (JSONException e) {
					listener.onError(new UiError(-4, e.getMessage(), null));
				}
			}
		});
	}
}
