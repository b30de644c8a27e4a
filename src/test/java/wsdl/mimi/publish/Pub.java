/*
 * Holds the shared fixtures for the publish tests, all kept in static state. photos writes image
 * files and records them in paths, and the nested Media provider returns those paths as MediaStore
 * rows. place adds Address entries to TestGeocoder.known, and host attaches a fragment to a bare
 * activity. photos must run before any album or gallery screen starts, because it registers the
 * provider and resets Bimp's selection. item wraps a path for tests that fill the selection
 * directly.
 */
package wsdl.mimi.publish;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import wsdl.mimi.R;
import wsdl.mimi.TestGeocoder;
import wsdl.mimi.utils.photo.Bimp;
import wsdl.mimi.utils.photo.ImageItem;

/** Test helpers: a plain host for the publish fragments, the Geocoder's places, and the phone's images. */
class Pub {

	/**
	 * Absolute paths from the latest photos call, in write order, so index i is image i in the
	 * album.
	 */
	static final List<String> paths = new ArrayList<String>();

	/** Hosts f in R.id.tabcontent3 of a plain FragmentActivity, as MainActivity does. */
	static ActivityController<FragmentActivity> host(Fragment f) {
		// setup takes the bare activity through resume before the fragment is added by the commit
		// below.
		ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
		FrameLayout frame = new FrameLayout(c.get());
		// The frame takes the container id the fragments replace into, so tests that call replace
		// on tabcontent3 land here.
		frame.setId(R.id.tabcontent3);
		c.get().setContentView(frame);
		// commitNow runs the transaction synchronously, so the fragment's views exist by the time
		// host returns.
		c.get().getSupportFragmentManager().beginTransaction().replace(R.id.tabcontent3, f).commitNow();
		return c;
	}

	static Fragment shown(FragmentActivity a) {
		// Running pending transactions first makes the lookup reflect a commit or back-stack pop
		// just queued.
		a.getSupportFragmentManager().executePendingTransactions();
		return a.getSupportFragmentManager().findFragmentById(R.id.tabcontent3);
	}

	/** Writes n small JPEGs, lists them in MediaStore and empties the selection. */
	static void photos(int n) throws Exception {
		paths.clear();
		Bimp.tempSelectBitmap.clear();
		// max is zeroed together with the list so that the two start in step.
		Bimp.max = 0;
		for (int i = 0; i < n; i++) {
			// createTempFile adds a unique part to each name, so repeated calls never reuse a
			// path.
			File f = File.createTempFile("img" + i, ".jpg");
			Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			// Shift binds tighter than OR, so i*40 lands in the green byte on an opaque black:
			// green 0, 40 and 80 for three images.
			b.eraseColor(0xFF000000 | (i * 40) << 8);
			try (FileOutputStream out = new FileOutputStream(f)) {
				b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			paths.add(f.getAbsolutePath());
		}
		// Registers Media under the "media" authority, which MediaStore's content URIs use, so the
		// app's image queries reach it.
		Robolectric.setupContentProvider(Media.class, "media");
	}

	static ImageItem item(String path) {
		ImageItem item = new ImageItem();
		item.setImagePath(path);
		// The full image also serves as its thumbnail.
		item.setThumbnailPath(path);
		return item;
	}

	/** Adds a place in Shanghai's 黄浦区 to those the Geocoder knows. */
	static void place(String name, String line, double lat, double lng) {
		// Each place is fixed to Locale.CHINA with the same province, city and district; the
		// feature name is also stored as subThoroughfare.
		Address a = new Address(Locale.CHINA);
		a.setFeatureName(name);
		a.setAddressLine(0, line);
		a.setLatitude(lat);
		a.setLongitude(lng);
		a.setAdminArea("上海市");
		a.setLocality("上海市");
		a.setSubLocality("黄浦区");
		a.setSubThoroughfare(name);
		TestGeocoder.known.add(a);
	}

	/** The phone's images, as the MediaStore provider lists them. */
	public static class Media extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Each row holds one value, the path, matching a one-column projection; uri,
			// selection, args and sort are ignored, so every path is listed.
			MatrixCursor c = new MatrixCursor(projection);
			for (String p : paths) c.addRow(new Object[] {p});
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
