/*
 * Robolectric tests of UpdateUtils.checkUpdate on a bare activity against the test server. They
 * change the installed versionCode through the shadow package manager so that the server's version
 * is newer or not. They check whether the update dialog appears, that accepting downloads the
 * archive into the cache and hands it to the installer through a content URI, and that an archive
 * not signed like the app is discarded.
 */
package wsdl.mimi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import wsdl.mimi.TestServer;
import wsdl.mimi.http.HttpParams;
import wsdl.mimi.http.HttpUtil;
import wsdl.mimi.utils.UpdateUtils;

/** MainActivity runs UpdateUtils.checkUpdate on start; the server's version_code is 1 (config.json). */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

	private Activity activity;

	@Before
	public void setUp() {
		TestServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private void installed(int versionCode) {
		// Edits the package info that the shadow package manager reports for wsdl.mimi, which is
		// what the check reads as the installed version.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("wsdl.mimi").versionCode = versionCode;
	}

	@Test
	public void dialogOnlyWhenTheServerIsNewer() {
		installed(1);
		new UpdateUtils(activity).checkUpdate();
		final boolean[] later = {false};
		// The dialog's absence proves nothing until the check's reply has arrived, so a second
		// request to the same URL is awaited as a marker.
		HttpUtil.get(UpdateUtils.UPDATEINFO, new HttpParams().get(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				later[0] = true;
			}
		});
		TestServer.await(() -> later[0]);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// An installed version of 0 is below the server's, so the dialog must now appear.
		installed(0);
		new UpdateUtils(activity).checkUpdate();
		TestServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("发现新版本：1.0"));
	}

	@Test
	public void okDownloadsTheServersArchiveAndOpensTheInstaller() throws Exception {
		installed(0);
		// The platform's reading of the archive: wsdl.mimi, signed like the installed app.
		Signature[] signed = {new Signature("0a1b")};
		// Giving the installed app and the archive reading the same signatures lets the signature
		// check pass.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("wsdl.mimi").signatures = signed;
		File apk = new File(activity.getCacheDir(), "mimi.apk");
		PackageInfo archive = new PackageInfo();
		archive.packageName = "wsdl.mimi";
		archive.signatures = signed;
		// The archive's package info is registered for the exact cache path the download is
		// expected to use.
		shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);

		new UpdateUtils(activity).checkUpdate();
		TestServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		TestServer.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The checked copy stays in the app's own folder; the installer gets a read grant to it.
		assertEquals("content://wsdl.mimi.fileprovider/update/mimi.apk", install.getData().toString());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertFalse(new File(Environment.getExternalStorageDirectory(), "mimi.apk").exists());
		try (ZipFile zip = new ZipFile(apk)) {
			// The downloaded file is recognised as the server's archive by its version.json entry.
			assertNotNull(zip.getEntry("version.json"));
		}
	}

	@Test
	public void anArchiveNotSignedLikeTheAppIsRefused() {
		// With no archive package info or matching signatures set up, the downloaded file fails
		// the check.
		installed(0);
		new UpdateUtils(activity).checkUpdate();
		TestServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		TestServer.await(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
		// A refused download is deleted and nothing is launched.
		assertFalse(new File(activity.getCacheDir(), "mimi.apk").exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
