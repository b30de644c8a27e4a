// Stand-in for Baidu's LocationClient: reports the platform LocationManager's last known fix (GPS, else network) with its Geocoder address, on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.GeocoderLookup;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private Context context;
	private LocationClientOption option = new LocationClientOption();
	private List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	/** Starts one fix, delivered to the listeners unless stop() comes first. */
	public void start() {
		// Reads the last known fix once, unlike Baidu's client, which runs its own positioning and
		// can repeat at a set interval; stop() here only keeps a pending delivery from reaching
		// listeners.
		started = true;
		Location fix = lastFix();
		if (fix == null) {
			deliver(new BDLocation(BDLocation.TypeCriteriaException, null));
			return;
		}
		final BDLocation location = new BDLocation(LocationManager.GPS_PROVIDER.equals(fix.getProvider())
				? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation, fix);
		if (!option.needAddress && !option.needPoiList) {
			deliver(location);
			return;
		}
		GeocoderLookup.find(context, null, fix.getLatitude(), fix.getLongitude(), 1, new GeocoderLookup.Callback() {
			@Override
			public void onAddresses(List<Address> addresses) {
				if (addresses == null) {
					location.locType = BDLocation.TypeNetWorkException;
				} else if (!addresses.isEmpty()) {
					location.setAddress(addresses.get(0));
				}
				deliver(location);
			}
		});
	}

	public void stop() {
		started = false;
	}

	private Location lastFix() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			Location fix = option.openGps ? manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
			return fix != null ? fix : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			return null;
		}
	}

	private void deliver(final BDLocation location) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (started) {
					for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
						listener.onReceiveLocation(location);
					}
				}
			}
		});
	}
}
