/*
 * Declares the content-provider contract for the widget cache: one authority, and for weather,
 * news items and positions a content URI, a directory MIME type, column names and a projection
 * with matching index constants. Each table class gets _ID and _COUNT from BaseColumns, plus
 * APP_WIDGET_ID. CacheFacade appends a widget id to each CONTENT_URI.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.cache;

import android.net.Uri;
import android.provider.BaseColumns;

public final class CacheContract {
	public static final String AUTHORITY = "dk.example.glasswidgets.cache";
	private static final String SCHEME = "content://";
	
	public interface AppWidgetColumns extends BaseColumns {
		/** The widget id. */
		public static final String APP_WIDGET_ID = "appwidgetid";
	}
	
	public static final class Weather implements AppWidgetColumns {
		protected static final String TABLE_NAME = "weather";
		protected static final String PATH_WEATHER = TABLE_NAME;
		
		public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + "/" + PATH_WEATHER);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/dk.glasswidgets." + PATH_WEATHER;

		public static final String TIMESTAMP = "timestamp";
		public static final String CURRENT_TEMPERATURE = "current_temperature";
		public static final String CURRENT_CONDITION = "current_condition";
		public static final String FORECAST_1_DAY = "forecast_1_day";
		public static final String FORECAST_1_TEMPERATURE = "forecast_1_temp";
		public static final String FORECAST_1_CONDITION = "forecast_1_condition";
		public static final String FORECAST_2_DAY = "forecast_2_day";
		public static final String FORECAST_2_TEMPERATURE = "forecast_2_temp";
		public static final String FORECAST_2_CONDITION = "forecast_2_condition";
		public static final String FORECAST_3_DAY = "forecast_3_day";
		public static final String FORECAST_3_TEMPERATURE = "forecast_3_temp";
		public static final String FORECAST_3_CONDITION = "forecast_3_condition";
		
		/**
		 * Order matters: each PROJECTION_INDEX constant below is the position of its column here,
		 * and CacheFacade reads cursor columns by those indexes. Adding or reordering a column
		 * means changing both lists together.
		 */
		public static final String[] PROJECTION = {
			TIMESTAMP, CURRENT_TEMPERATURE, CURRENT_CONDITION,
			FORECAST_1_DAY, FORECAST_1_TEMPERATURE, FORECAST_1_CONDITION, 
			FORECAST_2_DAY, FORECAST_2_TEMPERATURE, FORECAST_2_CONDITION, 
			FORECAST_3_DAY, FORECAST_3_TEMPERATURE, FORECAST_3_CONDITION
		};
		
		/**
		 * Index 0 matches TIMESTAMP, the first entry of PROJECTION.
		 */
		public static final int PROJECTION_INDEX_TIMESTSTAMP = 0;
		public static final int PROJECTION_INDEX_CURRENT_TEMPERATURE = 1;
		public static final int PROJECTION_INDEX_CURRENT_CONDITION = 2;
		public static final int PROJECTION_INDEX_FORECAST_1_DAY = 3;
		public static final int PROJECTION_INDEX_FORECAST_1_TEMPERATURE = 4;
		public static final int PROJECTION_INDEX_FORECAST_1_CONDITION = 5;
		public static final int PROJECTION_INDEX_FORECAST_2_DAY = 6;
		public static final int PROJECTION_INDEX_FORECAST_2_TEMPERATURE = 7;
		public static final int PROJECTION_INDEX_FORECAST_2_CONDITION = 8;
		public static final int PROJECTION_INDEX_FORECAST_3_DAY = 9;
		public static final int PROJECTION_INDEX_FORECAST_3_TEMPERATURE = 10;
		public static final int PROJECTION_INDEX_FORECAST_3_CONDITION = 11;
	}
	
	public static final class NewsItems implements AppWidgetColumns {
		protected static final String TABLE_NAME = "news_items";
		protected static final String PATH_NEWS_ITEMS = TABLE_NAME;
		
		public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + "/" + PATH_NEWS_ITEMS);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/dk.glasswidgets." + PATH_NEWS_ITEMS;
		
		public static final String NEWS_ITEM_INDEX = "news_item_index";
		public static final String NEWS_ITEM_TITLE = "news_item_title";
		public static final String NEWS_ITEM_LINK = "news_item_link";
		public static final String NEWS_ITEM_CONTENT = "news_item_content";
		
		/**
		 * NEWS_ITEM_INDEX is not projected. It is used only in inserts and selections, so title,
		 * link and content take indexes 0 to 2.
		 */
		public static final String[] PROJECTION = {NEWS_ITEM_TITLE, NEWS_ITEM_LINK, NEWS_ITEM_CONTENT};
		
		public static final int PROJECTION_INDEX_NEWS_ITEM_TITLE = 0;
		public static final int PROJECTION_INDEX_NEWS_ITEM_LINK = 1;
		public static final int PROJECTION_INDEX_NEWS_ITEM_CONTENT = 2;
	}
	
	public static final class Positions implements AppWidgetColumns {
		protected static final String TABLE_NAME = "position";
		protected static final String PATH_POSITIONS = TABLE_NAME;
		
		public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + "/" + PATH_POSITIONS);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/dk.glasswidgets." + PATH_POSITIONS;
		
		public static final String POSITION_TYPE = "position_type";
		public static final String POSITION_VALUE = "position_value";
		
		/**
		 * Values stored in POSITION_TYPE to tell apart the two kinds of saved position for one
		 * widget.
		 */
		public static final int POSITION_TYPE_CALENDAR = 0;
		public static final int POSITION_TYPE_NEWS = 1;
		
		/**
		 * Only the value is read back, because the type serves as the query filter.
		 */
		public static final String[] PROJECTION = {POSITION_VALUE};
		
		public static final int PROJECTION_INDEX_POSITION_VALUE = 0;
	}
}
