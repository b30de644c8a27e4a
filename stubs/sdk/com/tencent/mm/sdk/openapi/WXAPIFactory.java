// Stand-in for the WeChat SDK's WXAPIFactory: its IWXAPI starts WeChat by Intent and reads WeChat's answer Intent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {

	private static final String WECHAT = "com.tencent.mm";

	/**
	 * checkSignature is ignored, unlike the WeChat SDK, which then verifies WeChat's signing
	 * certificate.
	 */
	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			private String registeredId = appId;

			@Override
			public boolean registerApp(String id) {
				registeredId = id;
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo(WECHAT, 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			@Override
			public boolean sendReq(BaseReq req) {
				Bundle bundle = new Bundle();
				req.toBundle(bundle);
				Intent intent = new Intent();
				intent.setClassName(WECHAT, WECHAT + ".plugin.base.stub.WXEntryActivity");
				intent.putExtras(bundle);
				intent.putExtra("_mmessage_appPackage", context.getPackageName());
				intent.putExtra("_mmessage_appId", registeredId);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (context.getPackageManager().resolveActivity(intent, 0) == null) {
					return false;
				}
				context.startActivity(intent);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				Bundle bundle = intent == null ? null : intent.getExtras();
				if (bundle == null) {
					return false;
				}
				BaseResp resp;
				// Only auth and share responses are read and onReq is never called, while the
				// WeChat SDK also passes WeChat's requests to it.
				switch (bundle.getInt("_wxapi_command_type")) {
				case ConstantsAPI.COMMAND_SENDAUTH:
					resp = new SendAuth.Resp();
					break;
				case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
					resp = new SendMessageToWX.Resp();
					break;
				default:
					return false;
				}
				resp.fromBundle(bundle);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
