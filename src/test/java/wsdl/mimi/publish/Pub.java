package wsdl.mimi.publish;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import wsdl.mimi.R;
import wsdl.mimi.TestServer;
import wsdl.mimi.utils.photo.Bimp;
import wsdl.mimi.utils.photo.ImageItem;

/** Test helpers: a plain host for the publish fragments, list replies of the stand-in server, and the phone's images. */
class Pub {

	static final List<String> paths = new ArrayList<String>();

	/** Hosts f in R.id.tabcontent3 of a plain FragmentActivity, as MainActivity does. */
	static ActivityController<FragmentActivity> host(Fragment f) {
		ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
		FrameLayout frame = new FrameLayout(c.get());
		frame.setId(R.id.tabcontent3);
		c.get().setContentView(frame);
		c.get().getSupportFragmentManager().beginTransaction().replace(R.id.tabcontent3, f).commitNow();
		return c;
	}

	static Fragment shown(FragmentActivity a) {
		a.getSupportFragmentManager().executePendingTransactions();
		return a.getSupportFragmentManager().findFragmentById(R.id.tabcontent3);
	}

	/** POSTs key/value pairs to path and returns the JSON array reply. */
	static JSONArray list(String path, Object... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(String.valueOf(kv[i + 1]), "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start() + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return new JSONArray(out.toString("UTF-8"));
		}
	}

	/** Writes n small JPEGs, lists them in MediaStore and empties the selection. */
	static void photos(int n) throws Exception {
		paths.clear();
		Bimp.tempSelectBitmap.clear();
		Bimp.max = 0;
		for (int i = 0; i < n; i++) {
			File f = File.createTempFile("img" + i, ".jpg");
			Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			b.eraseColor(0xFF000000 | (i * 40) << 8);
			try (FileOutputStream out = new FileOutputStream(f)) {
				b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			paths.add(f.getAbsolutePath());
		}
		Robolectric.setupContentProvider(Media.class, "media");
	}

	static ImageItem item(String path) {
		ImageItem item = new ImageItem();
		item.setImagePath(path);
		item.setThumbnailPath(path);
		return item;
	}

	/** The places the platform Geocoder knows: a point gives them all, a name ("city keyword") the ones whose feature name holds the keyword. */
	@Implements(Geocoder.class)
	public static class Places {
		static final List<Address> known = new ArrayList<Address>();

		static Address add(String name, String line, double lat, double lng) {
			Address a = new Address(Locale.CHINA);
			a.setFeatureName(name);
			a.setAddressLine(0, line);
			a.setLatitude(lat);
			a.setLongitude(lng);
			a.setAdminArea("上海市");
			a.setLocality("上海市");
			a.setSubLocality("黄浦区");
			a.setSubThoroughfare(name);
			known.add(a);
			return a;
		}

		@Implementation
		protected void getFromLocation(double lat, double lng, int max, Geocoder.GeocodeListener l) {
			l.onGeocode(new ArrayList<Address>(known));
		}

		@Implementation
		protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener l) {
			List<Address> out = new ArrayList<Address>();
			for (Address a : known) if (a.getFeatureName().contains(name.substring(name.lastIndexOf(' ') + 1))) out.add(a);
			l.onGeocode(out);
		}
	}

	/** The phone's images, as the MediaStore provider lists them. */
	public static class Media extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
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
