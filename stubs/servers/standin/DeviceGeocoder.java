/*
 * Stand-in for the device's geocoder service: a Robolectric shadow of android.location.Geocoder
 * that answers every reverse look-up with the address the test or example set as the device's.
 */
package standin;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class DeviceGeocoder {

	private static List<Address> addresses = new ArrayList<>();

	/** Sets the address of the device's position: locality, admin area and country code. */
	public static void setAddress(String locality, String adminArea, String countryCode) {
		Address address = new Address(Locale.ENGLISH);
		address.setLocality(locality);
		address.setAdminArea(adminArea);
		address.setCountryCode(countryCode);
		addresses = Collections.singletonList(address);
	}

	public static void clear() {
		addresses = new ArrayList<>();
	}

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		// The coordinates are ignored and never range-checked, unlike Geocoder, which rejects a
		// latitude outside ±90 or a longitude outside ±180.
		return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
	}
}
