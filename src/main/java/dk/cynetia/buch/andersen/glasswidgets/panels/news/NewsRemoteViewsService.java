/*
 * Builds the rows of a collection app widget that lists cached news items for one widget.
 * onGetViewFactory creates a factory tied to the widget id carried by the intent. onDataSetChanged
 * reloads the text colour, detail level, text size and item list into the factory's fields, and
 * getCount and getViewAt then build each row only from that snapshot. A row whose item has a link
 * gets a fill-in intent that opens the link with ACTION_VIEW.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.news;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsItem;
import dk.cynetia.buch.andersen.glasswidgets.panels.news.provider.NewsPanelSettings;
import dk.cynetia.buch.andersen.glasswidgets.panels.news.provider.NewsStore.NewsFeedDao;
import dk.cynetia.buch.andersen.glasswidgets.panels.news.provider.NewsStore.NewsPanelSettingsDao;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.SettingsStore;
import dk.cynetia.buch.andersen.glasswidgets.utilities.DisplayUtils;
import dk.cynetia.buch.andersen.glasswidgets.utilities.WidgetIdIntents;

import java.util.List;

public class NewsRemoteViewsService extends RemoteViewsService
{

	@Override
	public RemoteViewsFactory onGetViewFactory( Intent intent )
	{
		return new NewsViewsFactory( this, intent );
	}

	/**
	 * All display state is a snapshot replaced on each onDataSetChanged; until the first reload
	 * newsItems is null, so getCount reports 0 and no rows are built.
	 */
	private static class NewsViewsFactory implements RemoteViewsService.RemoteViewsFactory
	{
		private final Context context;
		private final int appWidgetId;
		private int detailLevel;
		private int textColor;
		private float textSize;
		private boolean showSource;

		private List<NewsItem> newsItems;

		NewsViewsFactory( final Context context, final Intent intent )
		{
			this.context = context;
			// If the intent yields INVALID_APPWIDGET_ID, getCount returns 0 and the factory shows
			// an empty list.
			appWidgetId = WidgetIdIntents.getAppWidgetId( intent );

			Log.d( "GlassWidgets", "NewsRemoteViewsService constructor for appWidgetId: " + appWidgetId );
		}

		@Override
		public void onCreate()
		{
			Log.d( "GlassWidgets", "NewsRemoteViewsService.onCreate()" );
		}

		@Override
		public void onDataSetChanged()
		{
			Log.d( "GlassWidgets", "NewsRemoteViewsService.onDataSetChanged(" + appWidgetId + ")" );

			// The loads run under this app's own identity rather than the binder caller's, and the
			// finally block restores the caller's identity even if a load throws.
			final long callingId = Binder.clearCallingIdentity();
			try
			{
				// get the widget specific settings
				textColor = SettingsStore.colorSettings.load( context, appWidgetId ).textColor;

				// get the news panel settings
				final NewsPanelSettings newsPanelSettings = NewsPanelSettingsDao.load( context, appWidgetId, false );
				detailLevel = newsPanelSettings.detailLevel;
				textSize = DisplayUtils.getTextSize( context, newsPanelSettings.textSizeDp );

				// get the news items
				newsItems = NewsFeedDao.getNewsItems( context, appWidgetId );
				// Reset on every reload, then set only when there are at least two items and some
				// feed differs from the first one: feeds A, A, B give true at index 2, feeds A, A
				// give false, and a single item always gives false.
				showSource = false;
				if ( newsItems != null && newsItems.size() > 1 )
				{
					final String firstSource = newsItems.get( 0 ).feed;
					for ( int idx = 1; idx < newsItems.size(); idx++ )
					{
						if ( !firstSource.equals( newsItems.get( idx ).feed ) )
						{
							showSource = true;
							break;
						}
					}
				}
			}
			finally
			{
				Binder.restoreCallingIdentity( callingId );
			}
		}

		@Override
		public int getCount()
		{
			// An invalid widget id or a missing list both count as empty, so every position then
			// takes the first branch of getViewAt.
			return (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && newsItems != null)
					? newsItems.size()
					: 0;
		}

		@Override
		public RemoteViews getLoadingView()
		{
			// Returning null lets the host use its default loading view.
			return null;
		}

		@Override
		public RemoteViews getViewAt( final int position )
		{
			// Covers the invalid-id and null-list cases too, because getCount is 0 for them.
			if ( position >= getCount() )
			{
				return getLoadingView();
			}
			else if ( appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && newsItems != null && position < newsItems.size() )
			{
				final NewsItem newsItem = newsItems.get( position );

				// For example, position 0 in a list of 5 gives "1/5".
				final String positionNumber = (position + 1) + "/" + newsItems.size();

				String line1 = null;
				final String line2 = newsItem.content;
				if ( showSource )
				{
					// With mixed feeds the header names the source, for example "2/5 Feed: Title";
					// otherwise it reads "2/5: Title".
					line1 = positionNumber + " " + newsItem.feed + ": " + newsItem.title;
				}
				else
				{
					line1 = positionNumber + ": " + newsItem.title;
				}

				final RemoteViews views = new RemoteViews( context.getPackageName(), R.layout.item_news_item );
				views.setTextColor( R.id.item_news_line_1, textColor );
				// The size is set in pixels, so textSize must already be in pixels when
				// onDataSetChanged stores it.
				views.setTextViewTextSize( R.id.item_news_line_1, TypedValue.COMPLEX_UNIT_PX, textSize );
				views.setTextColor( R.id.item_news_line_2, textColor );
				views.setTextViewTextSize( R.id.item_news_line_2, TypedValue.COMPLEX_UNIT_PX, textSize );
				// Level 0 shows header and content, level 1 shows only the header (placed in the
				// second line), level 2 shows only the content, and any other stored value throws.
				if ( detailLevel == 0 )
				{
					views.setViewVisibility( R.id.item_news_line_1, View.VISIBLE );
					views.setViewVisibility( R.id.item_news_line_2, View.VISIBLE );
					views.setTextViewText( R.id.item_news_line_1, line1 );
					views.setTextViewText( R.id.item_news_line_2, line2 );
				}
				else if ( detailLevel == 1 )
				{
					views.setViewVisibility( R.id.item_news_line_1, View.GONE );
					views.setViewVisibility( R.id.item_news_line_2, View.VISIBLE );
					views.setTextViewText( R.id.item_news_line_2, line1 );
				}
				else if ( detailLevel == 2 )
				{
					views.setViewVisibility( R.id.item_news_line_1, View.GONE );
					views.setViewVisibility( R.id.item_news_line_2, View.VISIBLE );
					views.setTextViewText( R.id.item_news_line_2, line2 );
				}
				else
				{
					throw new IllegalStateException( "Invalid news details level: " + detailLevel );
				}

				// Rows without a link get no fill-in intent, so a click on them carries no URL.
				if ( newsItem.link != null && !newsItem.link.isEmpty() )
				{
					final Uri uri = Uri.parse( newsItem.link );
					final Intent clickIntent = new Intent( Intent.ACTION_VIEW, uri );
					views.setOnClickFillInIntent( R.id.item_news_item, clickIntent );
				}

				return views;
			}
			else
			{
				// looks like the item has not been loaded yet
				final RemoteViews views = new RemoteViews( context.getPackageName(), R.layout.item_news_item );
				views.setTextViewText( R.id.item_news_line_1, "" );
				views.setTextViewText( R.id.item_news_line_2, "" );
				return views;
			}
		}

		@Override
		public int getViewTypeCount()
		{
			return 1;
		}

		@Override
		public long getItemId( int position )
		{
			// Ids are just positions and hasStableIds is false, so the host cannot match a row
			// across reloads by id.
			return position;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public void onDestroy()
		{
			Log.d( "GlassWidgets", "NewsRemoteViewsService.onDestroy()" );
		}
	}
}
