package dk.cynetia.buch.andersen.glasswidgets.panels.news.provider;

import dk.database.DatabaseProvider;

/**
 * Defines the SQLite tables for panel settings, user-added feeds, cached feed items and
 * auto-scroll positions.
 */
public class NewsPanelContentProvider extends DatabaseProvider
{
	@Override
	protected void defineSchema()
	{
		setAuthority( "dk.example.glasswidgets.news" );
		setDatabaseName( "news.db" );
		setVersion( 2 );

		table( "news_panel_settings" )
				.column( "_id", "INTEGER PRIMARY KEY" )
				.column( "news_sources", "TEXT" )
				.column( "detail_level", "INTEGER" )
				.column( "update_frequency", "INTEGER" )
				.column( "auto_scroll", "INTEGER" )
				.column( "text_size", "INTEGER" )
				.column( "intent", "TEXT" );

		table( "custom_news_feeds" )
				.column( "_id", "INTEGER PRIMARY KEY" )
				.column( "label", "TEXT" )
				.column( "url", "TEXT" );

		// Cached items are kept per widget through the appwidgetid column.
		table( "news_panel_cache" )
				.column( "_id", "INTEGER PRIMARY KEY" )
				.column( "appwidgetid", "INTEGER" )
				.column( "feed", "TEXT" )
				.column( "title", "TEXT" )
				.column( "content", "TEXT" )
				.column( "link", "TEXT" );

		table( "news_panel_auto_scroll_position" )
				.column( "_id", "INTEGER PRIMARY KEY" )
				.column( "scroll_position", "INTEGER" );
	}
}
