/*
 * Shows a list of launchable apps plus two built-in entries, and returns the chosen Intent to the
 * caller as the activity result. onCreate asks the package manager for launcher activities, wraps
 * each in an explicit Intent, sorts them by label and puts the two fixed entries on top.
 * AppAdapter renders this list, and onListItemClick returns the tapped row's Intent with
 * RESULT_OK. The static helpers let callers recognise the fixed entries later from a stored intent
 * URI string.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.apps;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dk.cynetia.buch.andersen.glasswidgets.util.IntentFactory;
import dk.cynetia.buch.andersen.glasswidgets.util.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppPickerActivity extends ListActivity {
	private static final String ACTION_OPEN_WEATHER_FORECAST_LEGACY = "dk.cynetia.buch.andersen.glasswidgets.util.apps.weather_forecast";
	private static final String URI_ACTION_PREFIX = "action=";
	
	/**
	 * A substring test for "action=" followed by the action, so any URI string carrying that text
	 * matches; null gives false.
	 */
	public static boolean isPreferencesApp(String appIntentUri) {
		return appIntentUri != null
			&& ( appIntentUri.contains(URI_ACTION_PREFIX + IntentFactory.ACTION_OPEN_WIDGET_PREFERENCES) );
	}
	
	/**
	 * The legacy forecast action is also accepted, so URI strings stored with the older action
	 * still count as the forecast entry.
	 */
	public static boolean isForecastApp(String appIntentUri) {
		return appIntentUri != null
			&& ( appIntentUri.contains(URI_ACTION_PREFIX + IntentFactory.ACTION_OPEN_WEATHER_FORECAST) 
					|| appIntentUri.contains(URI_ACTION_PREFIX + ACTION_OPEN_WEATHER_FORECAST_LEGACY) );
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        final List<AppInfo> apps = new ArrayList<AppInfo>();
        
        PackageManager pm = getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
 
        List<ResolveInfo> homeScreenActivites = pm.queryIntentActivities(main, 0);
        
        for (ResolveInfo info : homeScreenActivites) {
            Drawable icon = info.loadIcon(pm);
            CharSequence label = info.loadLabel(pm);
            
            Intent intent = new Intent();
            // The target is an explicit package and class, so launching the result opens exactly
            // that activity.
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            
            apps.add(new AppInfo(icon, label.toString(), intent));
        }
        
        // Sorting runs before the fixed entries are added, so those stay on top. String.compareTo
        // is case-sensitive, so "Zoo" sorts before "apple".
        Collections.sort(apps, new AppComparator());
        
        apps.add(0, new AppInfo(null, "Open Weather Forecast", new Intent(IntentFactory.ACTION_OPEN_WEATHER_FORECAST)));
        // Each add at index 0 pushes earlier entries down, so preferences ends up first and
        // forecast second. Both have a null icon, which clears the row's image.
        apps.add(0, new AppInfo(null, "Open Widget Preferences", new Intent(IntentFactory.ACTION_OPEN_WIDGET_PREFERENCES)));
        
        setListAdapter(new AppAdapter(AppPickerActivity.this, apps));
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        AppInfo appInfo = (AppInfo) getListAdapter().getItem(position);
        // The Intent goes back unchanged as result data, and the caller receives it in
        // onActivityResult.
        setResult(RESULT_OK, appInfo.intent);
        finish();
    }
    
    
    /****************************************************************
	 ******************************* APPS ***************************
	 ****************************************************************/
    
    private static class AppInfo {
    	Drawable icon;
    	String label;
    	Intent intent;
    	
		public AppInfo(Drawable icon, String label, Intent intent) {
			this.icon = icon;
			this.label = label;
			this.intent = intent;
		}
    }
    
    /**
     * A view holder kept in each row's tag, so recycled rows skip findViewById.
     */
    private class AppHolder {
		private ImageView icon;
		private TextView label;
		
		public AppHolder(ImageView icon, TextView label) {
			this.icon = icon;
			this.label = label;
		}
	}
    
    private class AppComparator implements Comparator<AppInfo> {
		@Override
		public int compare(AppInfo app1, AppInfo app2) {
			return app1.label.compareTo(app2.label);
		}
	}
    
    private class AppAdapter extends BaseAdapter {
    	private LayoutInflater inflater;
    	private List<AppInfo> apps;
    	
    	public AppAdapter(Context context, List<AppInfo> apps) {
    		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		this.apps = apps;
    	}
    	
		@Override
		public int getCount() {
			return apps == null ? 0 : apps.size();
		}

		@Override
		public Object getItem(int position) {
			return apps == null ? null : apps.get(position); 
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			AppHolder appHolder;
			AppInfo app = apps.get(position);
			
			if (app == null) {
				return null;
			}
			
			// A null view means no recycled row is available, so one is inflated and its holder
			// attached; otherwise the holder saved in the tag is reused.
			if (view == null) {
	            view = inflater.inflate(R.layout.app_picker_list_item, parent, false);
	            
	            ImageView icon = (ImageView) view.findViewById(R.id.app_icon);
	            TextView label = (TextView) view.findViewById(R.id.app_label);
	            
	            appHolder = new AppHolder(icon, label);
	            view.setTag(appHolder);
			} else {
				appHolder = (AppHolder) view.getTag();
			}
            
            appHolder.label.setText(app.label);
            appHolder.icon.setImageDrawable(app.icon);
            
            return view;
		}
    }
}
