/*
 * Static toast helpers, plus instance methods that build and show AlertDialogs; create returns a
 * new instance for calling the dialog methods.
 */
package wsdl.mimi.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import wsdl.mimi.utils.StringUtils;

/**
 * 提示和对话框
 */
public class ViewInject {

	public static ViewInject create() {
		return new ViewInject();
	}

	public static void toast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void longToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * 确认对话框：确定执行onOk，取消只关闭
	 */
	public void showConfirmDialog(Context context, String msg, DialogInterface.OnClickListener onOk) {
		// Cancel gets a null listener, so it only dismisses the dialog.
		new AlertDialog.Builder(context).setTitle("提示").setMessage(msg)
				.setPositiveButton("确定", onOk).setNegativeButton("取消", null).show();
	}

	/**
	 * 显示以view为内容的对话框并返回它，title为空时不显示标题
	 */
	public AlertDialog getDialogView(Context context, String title, View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(view);
		if (!StringUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		// show() both displays the dialog and returns it, so the caller can dismiss it later.
		return builder.show();
	}
}
