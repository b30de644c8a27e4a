// Stand-in for QQ connect's IUiListener: the answer of a QQ login, share or user-info call.
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
