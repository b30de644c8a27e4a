// Stand-in for Baidu search's PoiNearbySearchOption.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.model.LatLng;

public class PoiNearbySearchOption {

	LatLng location;
	int radius;
	int pageNum;
	int pageCapacity = 10;

	public PoiNearbySearchOption location(LatLng location) {
		this.location = location;
		return this;
	}

	/** A reverse lookup of the point takes no keyword. */
	public PoiNearbySearchOption keyword(String keyword) {
		// The keyword is ignored, unlike Baidu, where a nearby search matches places by it.
		return this;
	}

	public PoiNearbySearchOption radius(int radius) {
		this.radius = radius;
		return this;
	}

	public PoiNearbySearchOption pageNum(int pageNum) {
		this.pageNum = pageNum;
		return this;
	}

	public PoiNearbySearchOption pageCapacity(int pageCapacity) {
		this.pageCapacity = pageCapacity;
		return this;
	}
}
