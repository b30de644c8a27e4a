// Stand-in for Baidu location's LocationClientOption.
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	boolean openGps;
	boolean needAddress;
	boolean needPoiList;

	/** The platform's last known fix is used in every mode. */
	public void setLocationMode(LocationMode mode) {
	}

	/** Coordinates are the platform's own; no bd09ll offset is applied. */
	public void setCoorType(String coorType) {
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public void setIsNeedLocationPoiList(boolean needPoiList) {
		this.needPoiList = needPoiList;
	}
}
