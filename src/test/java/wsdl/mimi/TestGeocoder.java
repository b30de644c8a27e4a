package wsdl.mimi;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The platform Geocoder for tests (the Baidu stand-ins ask a new one per lookup): a point gives every known place, a name ("city keyword") the ones whose feature name holds the keyword. */
@Implements(Geocoder.class)
public class TestGeocoder {
	public static final List<Address> known = new ArrayList<Address>();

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
