/*
 * Serves a list factory that never has rows, so a list view bound to this service always falls
 * back to its empty view; every lifecycle callback does nothing.
 */
package dk.cynetia.buch.andersen.glasswidgets.utilities;

import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

/**
 * A list service without items, for a panel that shows only its list's empty view.
 */
public class EmptyRemoteViewsService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new RemoteViewsFactory() {
			@Override
			public void onCreate() {
			}

			@Override
			public void onDataSetChanged() {
			}

			@Override
			public void onDestroy() {
			}

			@Override
			public int getCount() {
				// With zero items the host never asks getViewAt or getLoadingView for a row.
				return 0;
			}

			@Override
			public RemoteViews getViewAt(int position) {
				return null;
			}

			@Override
			public RemoteViews getLoadingView() {
				return null;
			}

			@Override
			public int getViewTypeCount() {
				// One view type is reported although no row is ever made.
				return 1;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public boolean hasStableIds() {
				return true;
			}
		};
	}
}
