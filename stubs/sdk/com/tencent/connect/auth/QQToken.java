// Stand-in for QQ connect's QQToken: the session, and the answer the QQ app handed back at login.
package com.tencent.connect.auth;

import org.json.JSONObject;

public class QQToken {

	public String appId;
	public String accessToken;
	public String openId;
	public long expiresAt;
	public JSONObject response;

	public QQToken(String appId) {
		this.appId = appId;
	}
}
