/*
 * Receives WeChat callbacks. Each intent is handed to the WeChat API, a successful login
 * authorization stores its code and state in static fields, and the activity then finishes at
 * once.
 */
package wsdl.mimi.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信回调页面，登录授权后保存code和state，由LoginActivity在onResume中提交
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * These are static so they outlive this activity, which finishes right after handling; a
	 * failed or non-login response leaves the previous values in place.
	 */
	public static String code = "";
	public static String state = "";

	private IWXAPI wxapi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		wxapi.handleIntent(getIntent(), this);
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		wxapi.handleIntent(intent, this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// 登录授权成功
		if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
			code = ((SendAuth.Resp) resp).code;
			state = ((SendAuth.Resp) resp).state;
		}
	}
}
