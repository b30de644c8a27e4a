// Stand-in for Baidu location's BDLocation: a platform fix with its Geocoder address, or an error type.
package com.baidu.location;

import android.location.Address;
import android.location.Location;

public class BDLocation {

	public static final int TypeGpsLocation = 61;
	public static final int TypeCriteriaException = 62;
	public static final int TypeNetWorkException = 63;
	public static final int TypeNetWorkLocation = 161;

	int locType;
	private double latitude;
	private double longitude;
	private float radius;
	private String province;
	private String city;
	private String district;
	private String street;
	private String streetNumber;

	/**
	 * The platform's coordinates are kept as they are, whereas Baidu's SDK returns coordinates in
	 * the type set on the option, such as bd09ll.
	 */
	BDLocation(int locType, Location fix) {
		this.locType = locType;
		if (fix != null) {
			latitude = fix.getLatitude();
			longitude = fix.getLongitude();
			radius = fix.getAccuracy();
		}
	}

	void setAddress(Address address) {
		province = address.getAdminArea();
		city = address.getLocality();
		district = address.getSubLocality();
		street = address.getThoroughfare();
		streetNumber = address.getSubThoroughfare();
	}

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}

	public String getStreetNumber() {
		return streetNumber;
	}
}
