/*
 * Wraps ContentResolver calls to the cache provider in static methods keyed by app widget id. Each
 * method appends the widget id to a CacheContract content URI. Writes go through insert,
 * bulkInsert or delete; reads query and copy cursor rows into ContentValues, ints or NewsItem
 * objects. Passing null data to a cache method deletes that widget's rows instead of writing, and
 * every read closes its cursor in a finally block, even on early return.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.cache;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheContract.NewsItems;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheContract.Positions;
import dk.cynetia.buch.andersen.glasswidgets.util.cache.CacheContract.Weather;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsItem;

import java.util.ArrayList;
import java.util.List;

public class CacheFacade {

	/****************************************************************
	 ***************************** WEATHER **************************
	 ****************************************************************/
	
	public static void cacheWeather(Context context, int appWidgetId, ContentValues values) {
		// A non-null set is inserted at the widget's weather URI; null deletes the widget's
		// weather rows instead.
		if (values != null) {
			context.getContentResolver().insert(ContentUris.withAppendedId(Weather.CONTENT_URI, appWidgetId), values);
		} else {
			context.getContentResolver().delete(ContentUris.withAppendedId(Weather.CONTENT_URI, appWidgetId), null, null);
		}
	}
	
	public static ContentValues getWeather(Context context, int appWidgetId) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					ContentUris.withAppendedId(Weather.CONTENT_URI, appWidgetId), 
					Weather.PROJECTION,
					null,
					null,
					null);
			
			// A null cursor and an empty one both mean nothing is cached, and both give null
			// rather than empty values.
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			
			// The row is copied under the contract's own column names, so the result has the shape
			// cacheWeather accepts and can be passed back to it.
			ContentValues values = new ContentValues();
			
			// The boxed Long makes ContentValues.put pick its Long overload.
			Long timestamp = cursor.getLong(Weather.PROJECTION_INDEX_TIMESTSTAMP);
			String currentTemperature = cursor.getString(Weather.PROJECTION_INDEX_CURRENT_TEMPERATURE);
			String currentCondition = cursor.getString(Weather.PROJECTION_INDEX_CURRENT_CONDITION);
			
			String forecast1Day = cursor.getString(Weather.PROJECTION_INDEX_FORECAST_1_DAY);
			String forecast1Temperature = cursor.getString(Weather.PROJECTION_INDEX_FORECAST_1_TEMPERATURE);
			String forecast1Condition = cursor.getString(Weather.PROJECTION_INDEX_FORECAST_1_CONDITION);
			
			String forecast2Day = cursor.getString(Weather.PROJECTION_INDEX_FORECAST_2_DAY);
			String forecast2Temperature = cursor.getString(Weather.PROJECTION_INDEX_FORECAST_2_TEMPERATURE);
			String forecast2Condition = cursor.getString(Weather.PROJECTION_INDEX_FORECAST_2_CONDITION);
			
			String forecast3Day = cursor.getString(Weather.PROJECTION_INDEX_FORECAST_3_DAY);
			String forecast3Temperature = cursor.getString(Weather.PROJECTION_INDEX_FORECAST_3_TEMPERATURE);
			String forecast3Condition = cursor.getString(Weather.PROJECTION_INDEX_FORECAST_3_CONDITION);
			
			values.put(Weather.TIMESTAMP, timestamp);
			values.put(Weather.CURRENT_TEMPERATURE, currentTemperature);
			values.put(Weather.CURRENT_CONDITION, currentCondition);
			
			values.put(Weather.FORECAST_1_DAY, forecast1Day);
			values.put(Weather.FORECAST_1_TEMPERATURE, forecast1Temperature);
			values.put(Weather.FORECAST_1_CONDITION, forecast1Condition);
			
			values.put(Weather.FORECAST_2_DAY, forecast2Day);
			values.put(Weather.FORECAST_2_TEMPERATURE, forecast2Temperature);
			values.put(Weather.FORECAST_2_CONDITION, forecast2Condition);
			
			values.put(Weather.FORECAST_3_DAY, forecast3Day);
			values.put(Weather.FORECAST_3_TEMPERATURE, forecast3Temperature);
			values.put(Weather.FORECAST_3_CONDITION, forecast3Condition);
			
			return values;
			
		} finally {
			close(cursor);
		}
	}
	
	/****************************************************************
	 ***************************** POSITIONS ************************
	 ****************************************************************/
	
	public static void cachePosition(Context context, int appWidgetId, int type, int value) {
		// The type is stored with the value so getPosition can filter on it.
		ContentValues values = new ContentValues();
		values.put(Positions.POSITION_TYPE, type);
		values.put(Positions.POSITION_VALUE, value);
		
		context.getContentResolver().insert(ContentUris.withAppendedId(Positions.CONTENT_URI, appWidgetId), values);
	}
	
	public static int getPosition(Context context, int appWidgetId, int type) {
		Cursor cursor = null;
		try {
			// The selection is built by joining the int type into the string, so type 1 gives
			// "position_type=1"; with no matching row the position defaults to 0.
			cursor = context.getContentResolver().query(
					ContentUris.withAppendedId(Positions.CONTENT_URI, appWidgetId), 
					Positions.PROJECTION,
					Positions.POSITION_TYPE + "=" + type,
					null,
					null);
			
			if (cursor == null || !cursor.moveToFirst()) {
				return 0;
			}
			
			return cursor.getInt(Positions.PROJECTION_INDEX_POSITION_VALUE);
			
		} finally {
			close(cursor);
		}
	}

	/****************************************************************
	 ***************************** NEWS FEED ************************
	 ****************************************************************/
	public static void cacheNewsItems(Context context, int appWidgetId, List<NewsItem> newsItems) {
		if (newsItems != null) {
			// Each item gets NEWS_ITEM_INDEX equal to its list position, so three items are stored
			// with indexes 0, 1 and 2, the values getNewsItem looks up. An empty list sends an
			// empty array, while null deletes instead.
			ContentValues[] bulkInsertValues = new ContentValues[newsItems.size()];
			
			for (int i = 0; i < bulkInsertValues.length; ++i) {
				NewsItem n = newsItems.get(i);
				bulkInsertValues[i] = new ContentValues();
				bulkInsertValues[i].put(NewsItems.NEWS_ITEM_INDEX, i);
				bulkInsertValues[i].put(NewsItems.NEWS_ITEM_TITLE, n.title);
				bulkInsertValues[i].put(NewsItems.NEWS_ITEM_LINK, n.link);
				bulkInsertValues[i].put(NewsItems.NEWS_ITEM_CONTENT, n.content);
			}
			
			context.getContentResolver().bulkInsert(ContentUris.withAppendedId(NewsItems.CONTENT_URI, appWidgetId), bulkInsertValues);
		} else {
			context.getContentResolver().delete(ContentUris.withAppendedId(NewsItems.CONTENT_URI, appWidgetId), null, null);
		}
	}

	public static NewsItem getNewsItem(Context context, int appWidgetId, int scrollIndex) {
		// Matches the row whose NEWS_ITEM_INDEX equals scrollIndex, as written by cacheNewsItems.
		// A missing index gives null, and only the first matching row is read.
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					ContentUris.withAppendedId(NewsItems.CONTENT_URI, appWidgetId), 
					NewsItems.PROJECTION,
					NewsItems.NEWS_ITEM_INDEX + "=" + scrollIndex,
					null,
					null);
			
			if (cursor == null || !cursor.moveToFirst()) {
				return null;
			}
			
			String itemTitle = cursor.getString(NewsItems.PROJECTION_INDEX_NEWS_ITEM_TITLE);
			String itemLink = cursor.getString(NewsItems.PROJECTION_INDEX_NEWS_ITEM_LINK);
			String itemContent = cursor.getString(NewsItems.PROJECTION_INDEX_NEWS_ITEM_CONTENT);
			
			return new NewsItem(itemTitle, itemLink, itemContent);
			
		} finally {
			close(cursor);
		}
	}
	
	public static List<NewsItem> getNewsItems(Context context, int appWidgetId) {
		// Returns an empty list, never null, when there is no cursor or no rows. Rows come in the
		// provider's order, since no sort order is passed.
		List<NewsItem> result = new ArrayList<NewsItem>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					ContentUris.withAppendedId(NewsItems.CONTENT_URI, appWidgetId), 
					NewsItems.PROJECTION,
					null,
					null,
					null);
			
			if (cursor == null) {
				return result;
			}
			
			while(cursor.moveToNext()) {
				String itemTitle = cursor.getString(NewsItems.PROJECTION_INDEX_NEWS_ITEM_TITLE);
				String itemLink = cursor.getString(NewsItems.PROJECTION_INDEX_NEWS_ITEM_LINK);
				String itemContent = cursor.getString(NewsItems.PROJECTION_INDEX_NEWS_ITEM_CONTENT);
			
				result.add(new NewsItem(itemTitle, itemLink, itemContent));
			}
			
		} finally {
			close(cursor);
		}
		
		return result;
	}
	
	public static int countNewsItems(Context context, int appWidgetId) {
		Cursor cursor = null;
		try {
			// Asks for the BaseColumns _COUNT column, so the count comes from the provider; a
			// cursor without rows gives 0.
			cursor = context.getContentResolver().query(
					ContentUris.withAppendedId(NewsItems.CONTENT_URI, appWidgetId), 
					new String[] {"_count"},
					null,
					null,
					null);
			
			if (!cursor.moveToFirst()) {
				return 0;
			}
			
			return cursor.getInt(0);
		} finally {
			close(cursor);
		}
	}
	
	/****************************************************************
	 ****************************** GENERAL *************************
	 ****************************************************************/
	
	public static void clearCache(Context context, int appWidgetId) {
		// Deletes this widget's rows from all three tables, including positions, which no other
		// method here deletes.
		context.getContentResolver().delete(ContentUris.withAppendedId(Weather.CONTENT_URI, appWidgetId), null, null);
		context.getContentResolver().delete(ContentUris.withAppendedId(NewsItems.CONTENT_URI, appWidgetId), null, null);
		context.getContentResolver().delete(ContentUris.withAppendedId(Positions.CONTENT_URI, appWidgetId), null, null);
	}
	
	private static void close(Cursor cursor) {
		// The null check lets finally blocks call this even when the query returned null or threw
		// before assigning the cursor.
		if (cursor != null) {
			cursor.close();
		}
	}
}
