/*
 * Presents a list of news feeds for the user to pick one, and returns the chosen feed definition
 * string to the caller with RESULT_OK. onStart reads the caller's current selection from the
 * intent, the user's custom feeds from private shared preferences and three built-in groups from
 * array resources, then builds a NewsAdapter from them. The two button rows open dialogs built by
 * NewsFeedPickerDialogHelper, whose result is inserted into the adapter as a custom feed. onStop
 * writes every custom feed still in the adapter back to preferences, so additions and deletions
 * survive the next onStart.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.feeds;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import dk.cynetia.buch.andersen.glasswidgets.util.R;

import java.util.ArrayList;
import java.util.List;

public class NewsFeedPickerActivity extends ListActivity {

	/**
	 * One key serves three uses: the caller's current selection on the incoming intent, the chosen
	 * definition on the result intent, and the definition the dialog helper reads from its args.
	 */
	public static final String EXTRA_NEWS_FEED_DEFINITION = "newsFeedDefinition";

	/**
	 * Dialog ids passed to showDialog; the helper compares them to decide between RSS and Google
	 * feed handling.
	 */
	public static final int DIALOG_CUSTOM_RSS_FEED = 0;
	public static final int DIALOG_CUSTOM_GOOGLE_FEED = 1;

	/**
	 * The preferences file is named after this class's fully qualified name and is opened with
	 * MODE_PRIVATE.
	 */
	private static final String SHARED_PREFERENCES_NAME = NewsFeedPickerActivity.class.getName();

	private static final String PREFERENCES_CUSTOM_FEEDS_KEY = "preferences_custom_feeds_key";

	/**
	 * These four arrays must be assigned before a NewsAdapter is built, because its constructor
	 * reads them to fill the list.
	 */
	private String[] customFeedDefinitions;
	private String[] googleFeedDefinitions;
	private String[] otherFeedDefinitions;
	private String[] localFeedDefinitions;

	/**
	 * Feed rows whose definition equals this string show a checked radio button; when it is null,
	 * no row is checked.
	 */
	private String selectedFeedDefinition;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.news_feed_picker_layout);
	}

	@Override
	protected void onStart() {
		super.onStart();

		Intent intent = getIntent();
		if (intent != null)
			this.selectedFeedDefinition = intent.getStringExtra(EXTRA_NEWS_FEED_DEFINITION);

		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

		String feedDefinitions = preferences.getString(PREFERENCES_CUSTOM_FEEDS_KEY, null);
		if (feedDefinitions != null)
			this.customFeedDefinitions = feedDefinitions.split(getString(R.string.news_feed_picker_custom_feeds_separator));

		this.googleFeedDefinitions = getResources().getStringArray(R.array.google_news_feeds);
		this.otherFeedDefinitions = getResources().getStringArray(R.array.other_news_feeds);
		this.localFeedDefinitions = getResources().getStringArray(R.array.local_news_feeds);

		// A new adapter is built on every onStart, so the list always reflects what onStop last
		// saved.
		NewsAdapter adapter = new NewsAdapter(this);

		setListAdapter(adapter);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// save custom feeds to shared preferences
		String feedDefinitions = null;
		String separator = getString(R.string.news_feed_picker_custom_feeds_separator);

		// Walks the items in list order and joins only the custom feeds with the separator; for
		// example, custom feeds A then B give "A" + separator + "B", which onStart splits back
		// into two entries. With no custom feeds the value stays null.
		NewsAdapter adapter = (NewsAdapter) getListAdapter();
		for (Object item : adapter.items) {
			if (item instanceof NewsFeed) {
				NewsFeed newsFeed = (NewsFeed) item;
				if (newsFeed.isCustomFeed) {
					if (feedDefinitions == null)
						feedDefinitions = newsFeed.newsFeedDefinition;
					else
						feedDefinitions = feedDefinitions + separator + newsFeed.newsFeedDefinition;
				}

			}
		}

		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		// A null value removes the key, so an emptied custom list leaves no stored string behind.
		editor.putString(PREFERENCES_CUSTOM_FEEDS_KEY, feedDefinitions);
		// commit writes synchronously, so the save is finished before onStop returns.
		editor.commit();

	}

	public void onDeleteFeedClick(View view){
		if(view != null){
			
			NewsAdapter adapter = (NewsAdapter) getListAdapter();
		
			// The tag holds the adapter position that getNewsView stored on the delete button;
			// that tag is only set on custom feed rows.
			int position = (Integer)view.getTag();
			
			Object item = adapter.getItem(position);
			
			if(item != null && item instanceof NewsFeed){
				NewsFeed newsFeed = (NewsFeed) item;
				// Built-in feeds are never removed, even if this method is called for one of their
				// rows.
				if (newsFeed.isCustomFeed) {
					adapter.removeCustomFeed(position);
				}
			}
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Category rows are disabled through NewsAdapter.isEnabled, so only button rows and feed
		// rows reach this handler.
		Object item = l.getAdapter().getItem(position);
		if (item != null) {

			if (item instanceof ButtonListItem) {
				ButtonListItem buttonListItem = (ButtonListItem) item;
				// The two button rows are told apart only by their title resource id.
				if (buttonListItem.titleResId == R.string.news_feed_picker_add_rss_feed_buton_title) {
					showDialog(DIALOG_CUSTOM_RSS_FEED);
				} else if (buttonListItem.titleResId == R.string.news_feed_picker_add_google_feed_buton_title) {
					showDialog(DIALOG_CUSTOM_GOOGLE_FEED);
				}

			} else if (item instanceof NewsFeed) {
				NewsFeed newsFeed = (NewsFeed) item;
				// An invalid feed shows a toast and keeps the picker open; a valid one is returned
				// to the caller and the activity finishes.
				boolean valid = newsFeed.isValid();
				if (!valid) {
					Toast.makeText(this, getString(R.string.news_feed_picker_error_invalid_feed_url), Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent();
					intent.putExtra(NewsFeedPickerActivity.EXTRA_NEWS_FEED_DEFINITION, newsFeed.newsFeedDefinition);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// The dialog is created once per id and reused afterwards; the listener inserts each
		// confirmed definition at the top of the custom section.
		return NewsFeedPickerDialogHelper.createEditCustomFeedDialog(this, id, new NewsFeedPickerDialogHelper.OnCustomFeedEditedListener() {

			@Override
			public void onFeedEdited(String newFeedDefinition) {
				NewsAdapter adapter = (NewsAdapter) getListView().getAdapter();
				adapter.addCustomFeed(newFeedDefinition);
			}
		});
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// This runs before every display of the dialog, resetting its fields and setting its title
		// and hint for the given id.
		NewsFeedPickerDialogHelper.prepareEditCustomFeedDialog(id, dialog, args);
	}

	/**
	 * A flat list of mixed rows in a fixed order: two add buttons, the custom header and custom
	 * feeds, then the Google, other and local groups, each behind its own header.
	 */
	public class NewsAdapter extends BaseAdapter {

		public static final int CATEGORY_VIEW_TYPE = 0;
		public static final int BUTTON_VIEW_TYPE = 1;
		public static final int NEWS_VIEW_TYPE = 2;

		/**
		 * The index of the first custom feed row: the buttons sit at 0 and 1 and the custom
		 * category header at 2.
		 */
		private static final int NEW_CUSTOM_FEED_POSITION = 3;

		/**
		 * Holds ButtonListItem, CategoryListItem and NewsFeed objects; any other type makes
		 * getItemViewType and getView throw.
		 */
		private List<Object> items = new ArrayList<Object>();

		private Context context;

		public NewsAdapter(Context context) {
			this.context = context;
			populateNewsItems();
		}

		private void populateNewsItems() {

			items.add(new ButtonListItem(R.string.news_feed_picker_add_rss_feed_buton_title));
			items.add(new ButtonListItem(R.string.news_feed_picker_add_google_feed_buton_title));

			// The custom header is always added, even with no custom feeds, which keeps
			// NEW_CUSTOM_FEED_POSITION valid; the other headers appear only when their array is
			// non-empty.
			items.add(new CategoryListItem(R.string.news_feed_picker_custom_feed_category));
			if (customFeedDefinitions != null && customFeedDefinitions.length != 0) {
				for (String newsItem : customFeedDefinitions) {
					// The true flag marks the feed as custom, which makes it deletable and
					// included in the onStop save.
					items.add(new NewsFeed(newsItem, true));
				}
			}

			if (googleFeedDefinitions != null && googleFeedDefinitions.length != 0) {
				items.add(new CategoryListItem(R.string.news_feed_picker_google_feed_category));
				for (String newsItem : googleFeedDefinitions) {
					items.add(new NewsFeed(newsItem));
				}
			}
			if (otherFeedDefinitions != null && otherFeedDefinitions.length != 0) {
				items.add(new CategoryListItem(R.string.news_feed_picker_other_feed_category));
				for (String newsItem : otherFeedDefinitions) {
					items.add(new NewsFeed(newsItem));
				}
			}

			if (localFeedDefinitions != null && localFeedDefinitions.length != 0) {
				items.add(new CategoryListItem(R.string.news_feed_picker_local_feed_category));
				for (String newsItem : localFeedDefinitions) {
					items.add(new NewsFeed(newsItem));
				}
			}
		}

		public void addCustomFeed(String newFeedDefinition) {
			NewsFeed item = new NewsFeed(newFeedDefinition, true);

			// Newest custom feed first: with custom feed X at index 3, adding Y puts Y at 3 and
			// shifts X to 4.
			items.add(NEW_CUSTOM_FEED_POSITION, item);
			notifyDataSetChanged();
		}
		
		public void removeCustomFeed(int position) {
			// Every later row shifts down by one; notifyDataSetChanged redraws the rows, and
			// getNewsView stores their new positions in the tags.
			items.remove(position);
			notifyDataSetChanged();
		}

		@Override
		public int getViewTypeCount() {
			// Matches the three view-type constants 0 to 2, so the ListView hands a recycled
			// convertView only to rows of the same type.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			Object item = items.get(position);
			if (item instanceof CategoryListItem) {
				return CATEGORY_VIEW_TYPE;
			} else if (item instanceof ButtonListItem) {
				return BUTTON_VIEW_TYPE;
			} else if (item instanceof NewsFeed) {
				return NEWS_VIEW_TYPE;
			} else {
				throw new IllegalStateException("Invalid item type at position '" + position + "' in NewsAdapter");
			}
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is simply the position, so it changes whenever a row is inserted or removed
			// above it.
			return position;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Required together with isEnabled so that category headers cannot be clicked.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			Object item = items.get(position);
			return !(item instanceof CategoryListItem);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;

			Object item = items.get(position);

			if (item instanceof CategoryListItem) {
				view = getCategoryView((CategoryListItem) item, convertView);
			} else if (item instanceof ButtonListItem) {
				view = getButtonView((ButtonListItem) item, convertView);
			} else if (item instanceof NewsFeed) {
				view = getNewsView((NewsFeed) item, position, convertView);
			} else {
				throw new IllegalStateException("Invalid item type at position '" + position + "' in NewsAdapter");
			}

			return view;
		}

		private View getCategoryView(CategoryListItem item, View convertView) {
			// A non-null convertView is reused as is, which relies on the ListView only recycling
			// a view of the same row type.
			View view = convertView;
			if (view == null) {
				view = View.inflate(context, R.layout.news_feed_picker_category_item_layout, null);
			}

			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(item.titleResId);

			return view;
		}

		private View getButtonView(ButtonListItem item, View convertView) {
			View view = convertView;
			if (view == null) {
				view = View.inflate(context, R.layout.news_feed_picker_add_button_layout, null);
			}

			TextView title = (TextView) view.findViewById(R.id.news_add_buton_title);
			title.setText(item.titleResId);

			return view;
		}

		private View getNewsView(NewsFeed item, int position, View convertView) {
			View view = convertView;
			if (view == null) {
				view = View.inflate(context, R.layout.news_feed_picker_feed_item_layout, null);
			}

			TextView deleteButton = (TextView) view.findViewById(R.id.news_feed_delete_button);
			TextView title = (TextView) view.findViewById(R.id.news_custom_feed_title);
			TextView label = (TextView) view.findViewById(R.id.news_custom_feed_label);
			TextView url = (TextView) view.findViewById(R.id.news_custom_feed_url);
			RadioButton radio = (RadioButton) view.findViewById(R.id.news_custom_feed_radio);

			// Built-in rows get empty delete text and no new tag, so only custom rows carry a
			// usable position.
			if(item.isCustomFeed){
				deleteButton.setText(R.string.news_feed_picker_delete_feed_button_symbol);
				deleteButton.setTag(position);
			}else{
				deleteButton.setText("");
			}
			
			title.setText(item.title);
			// Newlines are removed from the label before it is displayed.
			label.setText(item.label.replaceAll("\n", ""));
			url.setText(item.url);
			// equals is called on the row's definition, so a null selectedFeedDefinition simply
			// leaves the radio unchecked.
			radio.setChecked(item.newsFeedDefinition.equals(selectedFeedDefinition));

			return view;
		}

	}

	private static class ButtonListItem {
		public final int titleResId;

		public ButtonListItem(int titleResId) {
			this.titleResId = titleResId;
		}
	}

	private static class CategoryListItem {
		public final int titleResId;

		public CategoryListItem(int titleResId) {
			this.titleResId = titleResId;
		}
	}

}
