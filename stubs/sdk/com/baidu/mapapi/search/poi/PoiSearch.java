// Stand-in for Baidu's PoiSearch: answers from Android's Geocoder (nearby: the addresses at the point; in city: the addresses for "city keyword").
package com.baidu.mapapi.search.poi;

import android.location.Address;

import com.baidu.mapapi.GeocoderLookup;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {

	private OnGetPoiSearchResultListener listener;

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	public boolean searchNearby(PoiNearbySearchOption option) {
		search(null, option.location, option.radius, option.pageNum, option.pageCapacity);
		return true;
	}

	public boolean searchInCity(PoiCitySearchOption option) {
		search(option.city + " " + option.keyword, null, 0, option.pageNum, option.pageCapacity);
		return true;
	}

	private void search(String name, final LatLng centre, final int radius, int pageNum, int pageCapacity) {
		// Pages are cut from one Geocoder answer rather than from Baidu's place service: it asks
		// for first + pageCapacity addresses and keeps those from index first. For example, page 2
		// of 10 requests 30 and keeps indexes 20 to 29.
		final int first = pageNum * pageCapacity;
		GeocoderLookup.find(null, name, centre == null ? 0 : centre.latitude, centre == null ? 0 : centre.longitude,
				first + pageCapacity, new GeocoderLookup.Callback() {
			@Override
			public void onAddresses(List<Address> addresses) {
				if (listener == null) {
					return;
				}
				PoiResult result = new PoiResult();
				List<PoiInfo> pois = new ArrayList<PoiInfo>();
				if (addresses == null) {
					result.error = SearchResult.ERRORNO.NETWORK_ERROR;
				} else {
					for (Address address : addresses.subList(Math.min(first, addresses.size()), addresses.size())) {
						PoiInfo poi = new PoiInfo();
						poi.name = address.getFeatureName();
						poi.address = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
						poi.location = address.hasLatitude() && address.hasLongitude()
								? new LatLng(address.getLatitude(), address.getLongitude()) : centre;
						if (poi.location != null && (centre == null || DistanceUtil.getDistance(centre, poi.location) <= radius)) {
							pois.add(poi);
						}
					}
					if (pois.isEmpty()) {
						result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
					} else {
						result.pois = pois;
					}
				}
				listener.onGetPoiResult(result);
			}
		});
	}

	public void destroy() {
		listener = null;
	}
}
