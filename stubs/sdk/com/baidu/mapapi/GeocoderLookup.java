// Stand-in helper (no Baidu counterpart): asks Android's Geocoder and answers on the main thread; used by LocationClient and PoiSearch.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

public class GeocoderLookup {

	public interface Callback {
		/** addresses is null when the Geocoder failed. */
		void onAddresses(List<Address> addresses);
	}

	/** Looks up name, or the point (lat, lng) when name is null. A null context means the one SDKInitializer was given. */
	public static void find(Context context, final String name, final double lat, final double lng, final int max, final Callback callback) {
		final Handler main = new Handler(Looper.getMainLooper());
		final Geocoder geocoder = new Geocoder(context != null ? context : SDKInitializer.context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			Geocoder.GeocodeListener listener = new Geocoder.GeocodeListener() {
				@Override
				public void onGeocode(List<Address> addresses) {
					main.post(() -> callback.onAddresses(addresses));
				}

				@Override
				public void onError(String message) {
					main.post(() -> callback.onAddresses(null));
				}
			};
			if (name == null) {
				geocoder.getFromLocation(lat, lng, max, listener);
			} else {
				geocoder.getFromLocationName(name, max, listener);
			}
			return;
		}
		new Thread(() -> {
			List<Address> addresses;
			try {
				addresses = name == null ? geocoder.getFromLocation(lat, lng, max) : geocoder.getFromLocationName(name, max);
			} catch (IOException e) {
				addresses = null;
			}
			final List<Address> found = addresses;
			main.post(() -> callback.onAddresses(found));
		}).start();
	}
}
