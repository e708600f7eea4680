/*
 * Turns a location refresh for a widget into a one-shot fused location request, whose result goes
 * to WeatherPanelService as a GPS weather refresh. onStartCommand requests at once when the Play
 * Services client is connected. Otherwise it records the widget in pendingRequests and connects,
 * and onConnected then issues each recorded request and clears the map. The client and
 * LocationRequest are built once in onCreate and shared by all requests, and the client is
 * disconnected in onDestroy. A failed connection stops the service without issuing what is still
 * pending.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.weather;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import dk.cynetia.buch.andersen.glasswidgets.utilities.WidgetIdIntents;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Obtains the location for the weather panel via Google Play Services and schedules the weather data update
 */
public class WeatherLocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Five minutes, i.e. 300000 ms, set as the expiration duration of each location request.
	 */
	private static final long updateIntervalMillis = TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES);
	private GoogleApiClient apiClient;
	private LocationRequest locationRequest;
	/**
	 * The flag of each widget that started this service while it connected; onConnected makes
	 * their requests.
	 */
	private final Map<Integer, Boolean> pendingRequests = new HashMap<Integer, Boolean>();
	
	/**
	 * Wraps a GPS weather refresh for the widget in a PendingIntent with appWidgetId as request
	 * code, so each widget has its own intent, and FLAG_UPDATE_CURRENT updates an existing one in
	 * place. The fused provider fires it with the fix, which WeatherPanelService reads as a
	 * LocationResult.
	 */
	private void requestLocationUpdates(int appWidgetId, boolean userInitiated) {
		Intent intent = new Intent(this, WeatherPanelService.class);
		intent.setAction("com.example.glasswidgets.panels.weather.ACTION_REFRESH_WEATHER_GPS");
		intent.setData(WidgetIdIntents.createRefreshUri(appWidgetId, userInitiated));
		
		PendingIntent pendingIntent = PendingIntent.getService(
				this,
				appWidgetId,
				intent,
				PendingIntent.FLAG_UPDATE_CURRENT
		);
		locationRequest.setExpirationDuration(updateIntervalMillis);
		// Needs a connected client; callers reach this only from onConnected or after the
		// connection check in onStartCommand.
		LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, pendingIntent);
	}
	
	@Override
	public void onConnectionSuspended(int i) {
		Log.w("GlassWidgets", "The connection to Google Play Services is suspended. Waiting for onConnected call.");
	}
	
	@Override
	public void onConnected(Bundle bundle) {
		Log.d("GlassWidgets", "WeatherLocationService.onConnected");
		// The map holds one entry per appWidgetId, so the latest flag wins: starts for widget 7
		// with false and then true yield one request with true.
		for (Map.Entry<Integer, Boolean> request : pendingRequests.entrySet()) {
			requestLocationUpdates(request.getKey(), request.getValue());
		}
		// Cleared after issuing, so a reconnect after a suspension does not repeat these requests.
		pendingRequests.clear();
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.e("GlassWidgets", "Could not connect to Google Play Services: " + connectionResult.getErrorCode());
		stopSelf();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("GlassWidgets", "WeatherLocationService.onCreate");
		
		apiClient = new GoogleApiClient.Builder(this)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		
		locationRequest = LocationRequest.create();
		// One fix per request with zero intervals, so the single update is delivered as soon as a
		// location is available.
		locationRequest.setNumUpdates(1);
		locationRequest.setPriority(102);
		locationRequest.setInterval(0L);
		locationRequest.setFastestInterval(0L);
	}
	
	@Override
	public void onDestroy() {
		Log.d("GlassWidgets", "WeatherLocationService.onDestroy");
		// Releases the connection that onStartCommand opened on demand.
		apiClient.disconnect();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("GlassWidgets", "WeatherLocationService.onStartCommand");
		switch (intent.getAction()) {
			case "com.example.glasswidgets.panels.weather.ACTION_REFRESH_LOCATION":
				int appWidgetId = WidgetIdIntents.getAppWidgetId(intent);
				boolean userInitiated = WidgetIdIntents.isUserInitiated(intent);
				// In the first branch, the request is kept for onConnected. In the other branch it
				// is made right away.
				if (!apiClient.isConnected() || apiClient.isConnecting()) {
					pendingRequests.put(appWidgetId, userInitiated);
					apiClient.connect();
				} else {
					requestLocationUpdates(appWidgetId, userInitiated);
				}
				break;
			default:
				Log.e("GlassWidgets", "WeatherLocationService.onStartCommand - unknown action: " + intent.getAction());
				break;
		}
		
		// The system does not recreate the service after killing it; the next alarm start brings a
		// fresh request.
		return Service.START_NOT_STICKY;
	}
}
