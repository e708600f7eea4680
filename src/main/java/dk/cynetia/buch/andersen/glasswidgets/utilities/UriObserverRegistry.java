/*
 * Keeps one ContentObserver per widget id and content URI in a process-wide registry; when the
 * observed URI or any URI below it changes, the observer starts the service intent it was
 * registered with. Registering again for the same pair replaces the earlier observer, and
 * unregister removes it from both the map and the content resolver.
 */
package dk.cynetia.buch.andersen.glasswidgets.utilities;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches content URIs for the widgets: a change of a registered URI starts the service intent
 * registered with it. One observer per widget id and URI.
 */
public class UriObserverRegistry {

	private static UriObserverRegistry instance;

	private final Context context;
	/**
	 * Observers post onChange to the main thread, so each intent is started from there.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, ContentObserver> observers = new HashMap<>();

	private UriObserverRegistry(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized UriObserverRegistry getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new UriObserverRegistry(context);
		}
		return instance;
	}

	/** Starts the intent on every change of the URI or below it, in place of what the widget registered for it before. */
	public synchronized void register(int appWidgetId, Uri uri, final Intent intent) {
		unregister(appWidgetId, uri);
		ContentObserver observer = new ContentObserver(handler) {
			@Override
			public void onChange(boolean selfChange) {
				context.startService(intent);
			}
		};
		observers.put(appWidgetId + " " + uri, observer);
		context.getContentResolver().registerContentObserver(uri, true, observer);
	}

	public synchronized void unregister(int appWidgetId, Uri uri) {
		ContentObserver observer = observers.remove(appWidgetId + " " + uri);
		if (observer != null) {
			context.getContentResolver().unregisterContentObserver(observer);
		}
	}
}
