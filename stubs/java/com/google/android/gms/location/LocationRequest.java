/*
 * Stand-in for Google Play Services' LocationRequest (not served by any package registry): the
 * options of a request for the device's location.
 */
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	int priority = PRIORITY_BALANCED_POWER_ACCURACY;
	int numUpdates = Integer.MAX_VALUE;
	/**
	 * The interval starts at 0 here, while Play Services' LocationRequest defaults to one hour.
	 */
	long interval;
	long fastestInterval;
	long expirationDuration = Long.MAX_VALUE;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setNumUpdates(int numUpdates) {
		this.numUpdates = numUpdates;
		return this;
	}

	public LocationRequest setInterval(long interval) {
		this.interval = interval;
		return this;
	}

	public LocationRequest setFastestInterval(long fastestInterval) {
		this.fastestInterval = fastestInterval;
		return this;
	}

	public LocationRequest setExpirationDuration(long expirationDuration) {
		this.expirationDuration = expirationDuration;
		return this;
	}
}
