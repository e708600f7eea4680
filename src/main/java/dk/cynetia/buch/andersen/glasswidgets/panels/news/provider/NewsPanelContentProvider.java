/*
 * Declares the news panel's database for DatabaseProvider: the authority, file name and schema
 * version, plus four tables. They hold per-widget panel settings, user-added custom feeds, cached
 * news items and saved auto-scroll positions.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.news.provider;

import dk.database.DatabaseProvider;

public class NewsPanelContentProvider extends DatabaseProvider
{
	@Override
	protected void configure()
	{
		setAuthority( "dk.example.glasswidgets.news" );
		setDatabaseName( "news.db" );
		setDatabaseVersion( 2 );

		addTable( "news_panel_settings" )
				.addColumn( "_id", "INTEGER PRIMARY KEY" )
				.addColumn( "news_sources", "TEXT" )
				.addColumn( "detail_level", "INTEGER" )
				.addColumn( "update_frequency", "INTEGER" )
				.addColumn( "auto_scroll", "INTEGER" )
				.addColumn( "text_size", "INTEGER" )
				.addColumn( "intent", "TEXT" );

		addTable( "custom_news_feeds" )
				.addColumn( "_id", "INTEGER PRIMARY KEY" )
				.addColumn( "label", "TEXT" )
				.addColumn( "url", "TEXT" );

		// Each cached row carries its appwidgetid, so one table holds the items of every widget;
		// the other columns match the NewsItem fields read when widget rows are built.
		addTable( "news_panel_cache" )
				.addColumn( "_id", "INTEGER PRIMARY KEY" )
				.addColumn( "appwidgetid", "INTEGER" )
				.addColumn( "feed", "TEXT" )
				.addColumn( "title", "TEXT" )
				.addColumn( "content", "TEXT" )
				.addColumn( "link", "TEXT" );

		addTable( "news_panel_auto_scroll_position" )
				.addColumn( "_id", "INTEGER PRIMARY KEY" )
				.addColumn( "scroll_position", "INTEGER" );
	}
}
