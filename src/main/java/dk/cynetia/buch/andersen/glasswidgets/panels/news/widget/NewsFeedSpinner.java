/*
 * A drop-down button that lets the user pick several news feeds in a dialog and manage their own
 * custom feeds. On first show the dialog is built from four sections: custom feeds from
 * CustomFeedDao, then local, international and Google feeds loaded from raw resources. The checked
 * rows become the button's selection only when the dialog's first listener calls saveSelection,
 * and getSelectedNewsFeedsJson serializes that selection. Long-pressing a custom feed opens a
 * popup to edit or delete it; CustomFeedDialog reports edits and additions, which are written
 * through CustomFeedDao and mirrored in the adapters.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.news.widget;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.panels.news.data.NewsFeed;
import dk.cynetia.buch.andersen.glasswidgets.panels.news.provider.dao.CustomFeedDao;
import dk.cynetia.buch.andersen.glasswidgets.utilities.adapter.SectionedAdapter;
import dk.cynetia.buch.andersen.glasswidgets.utilities.widget.DropDownButtonBase;
import dk.cynetia.buch.andersen.glasswidgets.utilities.widget.DropDownButtonBase.DropDownPopup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NewsFeedSpinner extends DropDownButtonBase<NewsFeed>
{

	public NewsFeedSpinner( final Context context )
	{
		super( context );
		initSpinner();
	}

	public NewsFeedSpinner( final Context context, final AttributeSet attrs )
	{
		super( context, attrs );
		initSpinner();
	}

	public NewsFeedSpinner( final Context context, final AttributeSet attrs, final int defStyle )
	{
		super( context, attrs, defStyle );
		initSpinner();
	}

	/**
	 * Every constructor calls this after super, so the picker and placeholder text are in place
	 * however the view is created.
	 */
	private void initSpinner()
	{
		setSpinnerDialog( new FeedPickerDialog() );
		setNothingSelectedText( R.string.fragment_settings_news_no_feeds_selected );
	}

	public String getSelectedNewsFeedsJson()
	{
		// Stays null when serialization throws IOException, so callers must handle a null result
		// instead of an exception.
		String result = null;
		try
		{
			result = NewsFeed.toJson( getSelectedItems() );
		}
		catch ( IOException e )
		{
			Log.e( "GlassWidgets", "Unable to get the selected news feeds" );
		}
		return result;
	}

	/**
	 * The dialog and adapters are created on the first show and reused afterwards, so the feed
	 * sources are read once; later changes come only from the add, update and delete methods here.
	 */
	private class FeedPickerDialog implements DropDownPopup
	{
		private SectionedAdapter feedAdapter;
		private CustomFeedsAdapter customFeedsAdapter;
		private CustomFeedDialog customFeedDialog;
		private AlertDialog dialog;

		@Override
		public void show()
		{
			if ( dialog == null )
			{
				dialog = createDialog();
			}

			// Because the dialog is reused, checks left over from a cancelled pick would stay
			// visible; re-syncing every row from getSelectedItems after each show discards them.
			dialog.show();

			// select the checkboxes
			final ListView list = dialog.getListView();
			for ( int pos = 0; pos < list.getCount(); pos++ )
			{
				final Object obj = list.getItemAtPosition( pos );
				// Rows whose item is not a NewsFeed are always left unchecked.
				list.setItemChecked( pos, obj != null && obj instanceof NewsFeed && getSelectedItems().contains( obj ) );
			}
		}

		@Override
		public boolean isShowing()
		{
			return dialog != null && dialog.isShowing();
		}

		@Override
		public void dismiss()
		{
			if ( dialog != null )
			{
				dialog.dismiss();
			}

			// The feed editor is dismissed as well, so it does not stay open after the picker
			// closes.
			if ( customFeedDialog != null )
			{
				customFeedDialog.dismiss();
			}
		}

		private AlertDialog createDialog()
		{
			// Must run before the builder is set up, because feedAdapter is passed to it next.
			loadFeeds();

			// build a dialog with an OK and a Cancel button
			final AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );
			builder.a( R.string.fragment_settings_news_picker_dialog_title );
			builder.setAdapter( feedAdapter, null );
			builder.a( R.string.dialog_button_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( final DialogInterface dialogInterface, final int i )
				{
					// Only this listener copies the checked rows into the selection; the second
					// listener does nothing, so closing that way keeps the old selection.
					saveSelection();
				}
			} );
			builder.b( R.string.dialog_button_cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( final DialogInterface dialogInterface, final int i )
				{
					// do nothing
				}
			} );
			final AlertDialog dialog = builder.b();
			// Touches outside the dialog do not close it, so a pick in progress is not lost by
			// accident.
			dialog.setCanceledOnTouchOutside( false );

			// remove setting the enabled state and make the list multiselect
			dialog.getListView().setItemsCanFocus( false );
			// Multiple choice mode makes the ListView keep the checked positions that show sets
			// and saveSelection reads.
			dialog.getListView().setChoiceMode( ListView.CHOICE_MODE_MULTIPLE );

			// enable the add custom feed button
			dialog.getListView().setOnItemClickListener( new FeedItemClickListener() );

			// enable editing and deleting custom feeds
			dialog.getListView().setOnItemLongClickListener( new FeedLongClickListener() );

			return dialog;
		}

		private void loadFeeds()
		{
			feedAdapter = new SectionedAdapter( getContext() );

			final String fragmentCustomFeedsSection = getContext().getString( R.string.fragment_settings_news_custom_feeds_section );
			final List<NewsFeed> customFeeds = CustomFeedDao.getAll( getContext() );
			customFeedsAdapter = new CustomFeedsAdapter( getContext(), customFeeds );
			// The custom section is always added first, even when empty; the long-click listener
			// relies on it being the first section.
			feedAdapter.addSection( fragmentCustomFeedsSection, customFeedsAdapter );

			// add the local feeds
			try
			{
				final String fragmentLocalSection = getContext().getString( R.string.fragment_settings_news_local_feeds_section );
				final List<NewsFeed> localFeeds = NewsFeed.load( getContext(), R.raw.news_feeds_local );
				// Only the local section is skipped when its list is null or empty; the
				// international and Google sections are added without this check.
				if ( localFeeds != null && !localFeeds.isEmpty() )
				{
					feedAdapter.addSection( fragmentLocalSection, new LocalFeedsAdapter( getContext(), localFeeds ) );
				}
			}
			catch ( final IOException e )
			{
				Log.e( "GlassWidgets", "Unable to parse local feeds", e );
			}

			// add the international feeds
			try
			{
				final String fragmentInternationalSection = getContext().getString( R.string.fragment_settings_news_international_feeds_section );
				final List<NewsFeed> internationalFeeds = NewsFeed.load( getContext(), R.raw.news_feeds_international );
				feedAdapter.addSection( fragmentInternationalSection, new LocalFeedsAdapter( getContext(), internationalFeeds ) );
			}
			catch ( final IOException e )
			{
				Log.e( "GlassWidgets", "Unable to parse international feeds", e );
			}

			// add the google feeds
			try
			{
				final String fragmentGoogleSection = getContext().getString( R.string.fragment_settings_news_google_feeds_section );
				final List<NewsFeed> googleFeeds = NewsFeed.load( getContext(), R.raw.news_feeds_google );
				feedAdapter.addSection( fragmentGoogleSection, new LocalFeedsAdapter( NewsFeedSpinner.this.getContext(), googleFeeds ) );
			}
			catch ( final IOException e )
			{
				Log.e( "GlassWidgets", "Unable to parse google feeds", e );
			}
		}

		private void saveSelection()
		{
			// get the selected items
			final ArrayList<NewsFeed> newsFeeds = new ArrayList<NewsFeed>();

			final ListView list = dialog.getListView();
			final SparseBooleanArray checkedItems = list.getCheckedItemPositions();
			// Walks every list position and keeps the checked ones whose item is a NewsFeed; for
			// example, checks at positions 2 and 5 add both items if each is a NewsFeed and skip
			// any that is not.
			if ( checkedItems != null )
			{
				for ( int idx = 0; idx < list.getCount(); idx++ )
				{
					if ( checkedItems.get( idx ) )
					{
						final Object obj = list.getItemAtPosition( idx );
						if ( obj != null && obj instanceof NewsFeed )
						{
							newsFeeds.add( (NewsFeed) obj );
						}
					}
				}
			}
			// Replaces the whole selection rather than merging it with the previous one.
			setSelectedItems( newsFeeds );
		}

		private void addCustomFeed( final String name, final String url )
		{
			final ContentValues values = new ContentValues();
			values.put( "label", name );
			values.put( "url", url );
			// The row id returned by the insert is stored in the in-memory feed, so a later edit
			// or delete of that entry targets the same database row.
			final long id = CustomFeedDao.insert( getContext(), values );
			final NewsFeed customFeed = new NewsFeed( id, name, name, url );
			customFeedsAdapter.add( customFeed );
			// The outer adapter is notified so the sectioned list picks up the changed section
			// size and positions.
			feedAdapter.notifyDataSetChanged();
		}

		private void deleteCustomFeed( final NewsFeed customFeed )
		{
			CustomFeedDao.delete( getContext(), customFeed.id );
			customFeedsAdapter.remove( customFeed );
			feedAdapter.notifyDataSetChanged();
		}

		private void updateCustomFeed( final long id, final String name, final String url )
		{
			final ContentValues values = new ContentValues();
			values.put( "label", name );
			values.put( "url", url );
			CustomFeedDao.update( getContext(), id, values );
			customFeedsAdapter.update( id, name, url );
			feedAdapter.notifyDataSetChanged();
		}

		private void showCustomFeedEditor( final NewsFeed customFeed )
		{
			// The editor is created once; its callback sends edits to updateCustomFeed and new
			// feeds to addCustomFeed. It is opened with null from the add row and with a feed from
			// the edit popup.
			if ( customFeedDialog == null )
			{
				customFeedDialog = new CustomFeedDialog( getContext(), new CustomFeedDialog.CustomFeedCallback()
				{
					@Override
					public void onCustomFeedUpdated( final long id, final String name, final String url )
					{
						updateCustomFeed( id, name, url );
					}

					@Override
					public void onCustomFeedAdded( final String name, final String url )
					{
						addCustomFeed( name, url );
					}
				} );
			}

			// Keeps a second click from reopening an editor that is already showing.
			if ( !customFeedDialog.isShowing() )
			{
				customFeedDialog.show( customFeed );
			}
		}

		private class FeedItemClickListener implements AdapterView.OnItemClickListener
		{
			@Override
			public void onItemClick( final AdapterView<?> parent, final View view, final int position, final long id )
			{
				final Object obj = parent.getAdapter().getItem( position );
				// The add row is recognised by its item being a String equal to the add-button
				// text resource, so that row's item must be exactly this string.
				if ( obj != null && obj instanceof String &&
						((String) obj).equals( getContext().getString( R.string.fragment_settings_news_add_custom_feed_button ) ) )
				{
					showCustomFeedEditor( null );
				}
			}
		}

		private class FeedLongClickListener implements AdapterView.OnItemLongClickListener
		{
			@Override
			public boolean onItemLongClick( final AdapterView<?> adapterView, final View view, final int position, final long id )
			{
				boolean result = false;

				// only feeds in the first section can be edited or removed
				if ( feedAdapter.getSectionPosition( position ) <= 0 )
				{
					if ( feedAdapter.getItem( position ) instanceof NewsFeed )
					{
						// show popup button
						final View popupView = LayoutInflater.from( getContext() ).inflate( R.layout.popup_remove_feed, null );
						if ( popupView != null )
						{
							final PopupWindow popup = new PopupWindow( popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT );
							popup.setBackgroundDrawable( getResources().getDrawable( android.R.drawable.dialog_holo_light_frame ) );
							popup.setTouchable( true );
							popup.setFocusable( true );
							popup.setOutsideTouchable( true );
							// A touch outside the popup closes it and is consumed; all other
							// touches go on to the popup's buttons.
							popup.setTouchInterceptor( new View.OnTouchListener()
							{
								@Override
								public boolean onTouch( final View view, final MotionEvent event )
								{
									boolean handled = false;
									if ( event.getAction() == MotionEvent.ACTION_OUTSIDE )
									{
										popup.dismiss();
										handled = true;
									}
									return handled;
								}
							} );

							popup.showAsDropDown( view,
									getResources().getDimensionPixelOffset( R.dimen.news_remove_feed_popup_offset_x ),
									getResources().getDimensionPixelOffset( R.dimen.news_remove_feed_popup_offset_y ) );

							popupView.findViewById( R.id.popup_update_custom_feed ).setOnClickListener( new View.OnClickListener()
							{
								@Override
								public void onClick( final View view )
								{
									// The item is read again when the button is clicked, and the
									// action is skipped if that position no longer holds a
									// NewsFeed.
									final Object obj = dialog.getListView().getAdapter().getItem( position );
									if ( obj != null && obj instanceof NewsFeed )
									{
										showCustomFeedEditor( (NewsFeed) obj );
									}
									popup.dismiss();
								}
							} );
							popupView.findViewById( R.id.popup_remove_custom_feed ).setOnClickListener( new View.OnClickListener()
							{
								@Override
								public void onClick( final View view )
								{
									final Object obj = dialog.getListView().getAdapter().getItem( position );
									if ( obj != null && obj instanceof NewsFeed )
									{
										final NewsFeed feed = (NewsFeed) obj;
										deleteCustomFeed( feed );
									}
									popup.dismiss();
								}
							} );

							// Returning true consumes the long press once the popup is shown;
							// otherwise false lets normal click handling go on.
							result = true;
						}
					}
				}

				return result;
			}
		}
	}
}
