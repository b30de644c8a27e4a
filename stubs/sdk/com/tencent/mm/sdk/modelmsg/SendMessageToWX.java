// Stand-in for the WeChat SDK's SendMessageToWX: a share to a chat or to Moments, and WeChat's answer.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Defines only the chat and Moments scenes; the WeChat SDK's Req also has WXSceneFavorite.
 */
public final class SendMessageToWX {

	public static class Req extends BaseReq {

		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;

		@Override
		public int getType() {
			return ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX;
		}

		@Override
		public void toBundle(Bundle bundle) {
			super.toBundle(bundle);
			bundle.putInt("_wxapi_sendmessagetowx_req_scene", scene);
			bundle.putString("_wxobject_title", message.title);
			bundle.putString("_wxobject_description", message.description);
			bundle.putByteArray("_wxobject_thumbdata", message.thumbData);
			message.mediaObject.serialize(bundle);
		}
	}

	public static class Resp extends BaseResp {

		@Override
		public int getType() {
			return ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX;
		}
	}
}
