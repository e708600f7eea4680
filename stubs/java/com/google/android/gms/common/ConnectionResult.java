/*
 * Stand-in for Google Play Services' ConnectionResult (not served by any package registry): why
 * a connection of the GoogleApiClient stand-in failed.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	/** No location provider of the device is enabled. */
	public static final int SERVICE_DISABLED = 3;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
