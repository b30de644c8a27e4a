/*
 * Compares the server's version code with the installed one and, when the server's is higher, asks
 * the user, downloads the APK, copies it into the app's cache folder, and hands it to the system
 * installer. Before the installer runs, the copy must carry the installed package name and
 * signatures. The steps run as chained callbacks: checkUpdate, the confirm dialog, downloadFile,
 * down, then update. checkUpdate must run first because it creates the Handler that down posts to,
 * and the download callbacks share one progress dialog.
 */
package wsdl.mimi.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import wsdl.mimi.R;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.ui.ViewInject;

public class UpdateUtils {

	public static final String UPDATEINFO = "/api/version/get";
	public static final String UPDATEDOWN = "/uploads/apk/update.apk";
	private File newFile;
	/**
	 * Bound to the looper of the thread that called checkUpdate; down posts its result and the
	 * install back through it.
	 */
	private Handler updateHandler;
	private Context context;
	private ProgressDialog progress;

	public UpdateUtils(Context context) {
		this.context = context;
	}

	/**
	 * 检测更新
	 */
	public void checkUpdate() {
		getVerCode(context);
		updateHandler = new Handler();
		HttpUtil.get(UPDATEINFO, new HttpParams().get(),
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							int newcode = response.getInt("version_code");// 新版本的versioncode
							int vercode = getVerCode(context);// 当前版本的versioncode
							// Only a strictly higher server code prompts: installed 5 against
							// server 6 prompts, 6 against 6 does not. When the package lookup
							// fails, the installed code is -1, so any server code of 0 or more
							// prompts.
							if (vercode < newcode) {
								String verName = getVerName(context);
								String newname = response
										.getString("version_name");
								doNewVersionUpdate(vercode, verName, newcode,
										newname);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 弹出提示更新APK对话框
	 */
	private void doNewVersionUpdate(int verCode, String verName, int newCode,
			String newname) {
		String str = "当前版本：" + verName + " ,发现新版本：" + newname + " ,是否更新？";
		ViewInject.create().showConfirmDialog(context, str,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The download starts only from the confirm button's callback.
						downloadFile();
					}
				});
	}

	/**
	 * 下载APK
	 */
	private void downloadFile() {
		AsyncHttpClient client = HttpUtil.getClient();
		client.get(HttpUtil.getServer() + UPDATEDOWN, new FileAsyncHttpResponseHandler(context) {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, File file) {
				ViewInject.toast(context, "下载失败");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				down(file);
			}

			@Override
			public void onStart() {
				// The dialog is built here and stored in the field so that onProgress can update
				// it and onFinish can dismiss it.
				progress = new ProgressDialog(context);
				progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progress.setIndeterminate(false);
				progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progress.setTitle(context.getString(R.string.loading));
				progress.setIcon(R.mipmap.ico_logo);
				progress.setProgress(0);
				progress.show();
			}

			@Override
			public void onFinish() {
				progress.dismiss();
			}

			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				super.onProgress(bytesWritten, totalSize);
				// Percent of bytes received, truncated: 512000 of 2048000 bytes gives 25.0, shown
				// as 25.
				double progress = bytesWritten * 1.0 / totalSize * 100;
				UpdateUtils.this.progress.setProgress((int) progress);
			}
		});
	}

	@SuppressWarnings("resource")
	private void down(File file) {
		// 改名, in the app's own cache folder, where no other app can swap the checked file
		newFile = new File(context.getCacheDir(), "mimi.apk");
		try {
			// The whole download is buffered in memory 1024 bytes at a time, then written in one
			// call under the fixed name, replacing any earlier copy.
			FileInputStream fis = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int n;
			while ((n = fis.read(b)) != -1) {
				bos.write(b, 0, n);
			}
			fis.close();
			bos.close();
			FileOutputStream fos = new FileOutputStream(newFile);
			fos.write(bos.toByteArray());
			fos.close();
			// A file that fails the check is deleted and reported as a failure on the handler's
			// thread, so it is never offered for install.
			if (!isSignedLikeInstalled(newFile)) {
				newFile.delete();
				updateHandler.post(new Runnable() {
					public void run() {
						ViewInject.toast(context, "下载失败");
					}
				});
				return;
			}
			updateHandler.post(new Runnable() {
				public void run() {
					update(newFile);
				}
			});
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ViewInject.toast(context, "下载失败");
		} catch (IOException e) {
			e.printStackTrace();
			ViewInject.toast(context, "下载失败");
		}
	}

	/**
	 * Accepts the file only if it parses as a package named wsdl.mimi with at least one signature,
	 * and those signatures match the installed app's: the same count, with every archive signature
	 * found among the installed ones. For example, installed [A, B] against archive [A] fails on
	 * count, and installed [A] against archive [B] fails containsAll.
	 */
	private boolean isSignedLikeInstalled(File file) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || !"wsdl.mimi".equals(archive.packageName)
				|| archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			Signature[] installed = pm.getPackageInfo("wsdl.mimi",
					PackageManager.GET_SIGNATURES).signatures;
			if (installed == null
					|| installed.length != archive.signatures.length) {
				return false;
			}
			return Arrays.asList(installed).containsAll(
					Arrays.asList(archive.signatures));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	void update(File file) {
		// The package-archive MIME type routes the file to the system installer. From Android 7 it
		// reads the private file through a granted content URI; older installers open only file
		// URIs, so there the file is made readable, not writable, by others.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// The authority string must match the FileProvider configured for the app, or
			// getUriForFile throws IllegalArgumentException.
			uri = FileProvider.getUriForFile(context, "wsdl.mimi.fileprovider", file);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			file.setReadable(true, false);
			uri = Uri.fromFile(file);
		}
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * 获取当前客户端版本信息
	 */
	public static int getVerCode(Context context) {
		int verCode = -1;
		try {
			verCode = context.getPackageManager().getPackageInfo(
					"wsdl.mimi", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return verCode;
	}

	public static String getVerName(Context context) {
		// Returns the empty string if the package lookup fails.
		String verName = "";
		try {
			verName = context.getPackageManager().getPackageInfo(
					"wsdl.mimi", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return verName;
	}

}
