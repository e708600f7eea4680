/*
 * Produces the rows of a calendar panel's list view. The host binds this service with the intent
 * from CalendarPanel.createServiceIntent, and the factory reads the widget ID from that intent.
 * onDataSetChanged loads the widget's text color, calendar settings, text size and events, and for
 * the grouped style also a map of date-header positions. getCount and getViewAt then read those
 * fields. getViewAt picks the compact, detailed or grouped row builder from the list style. Every
 * row that shows an event carries a fill-in intent that opens the event through the ACTION_VIEW
 * template set in GlassPanelRight.update.
 */
package dk.cynetia.buch.andersen.glasswidgets.panels.calendar;

import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import dk.cynetia.buch.andersen.glasswidgets.R;
import dk.cynetia.buch.andersen.glasswidgets.panels.calendar.provider.CalendarEvent;
import dk.cynetia.buch.andersen.glasswidgets.panels.calendar.provider.CalendarLoader;
import dk.cynetia.buch.andersen.glasswidgets.panels.calendar.provider.CalendarSettings;
import dk.cynetia.buch.andersen.glasswidgets.settings.provider.SettingsStore;
import dk.cynetia.buch.andersen.glasswidgets.utilities.DisplayUtils;
import dk.cynetia.buch.andersen.glasswidgets.utilities.WidgetIdIntents;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class CalendarRemoteViewsService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A new factory is made for each onGetViewFactory call and holds the widget ID taken from
        // the binding intent.
        return new CalendarViewsFactory(this, intent);
    }

    /**
     * One factory serves one widget. Its loaded fields stay null or zero until the first
     * onDataSetChanged, and getCount reports 0 in that state.
     */
    private static class CalendarViewsFactory implements RemoteViewsFactory {
        private final Context context;
        private final int widgetId;

        CalendarViewsFactory(Context context, Intent intent) {
            this.context = context;
            // If the ID reads as INVALID_APPWIDGET_ID, getCount returns 0 and every row builder
            // falls back to a blank row.
            widgetId = WidgetIdIntents.getAppWidgetId(intent);
            Log.d("GlassWidgets", "CalendarRemoteViewsService constructor for appWidgetId: " + this.widgetId);
        }

        /**
         * Uses the position directly as an event index. This works for the compact style because
         * onDataSetChanged leaves headers empty there. Positions with no event get a blank compact
         * row with the color bar hidden and empty texts.
         */
        private RemoteViews createEventView(int itemIndex) {
            final RemoteViews itemViews;

            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID
                    || events == null || itemIndex >= events.size()) {
                itemViews = new RemoteViews(
                        context.getPackageName(), R.layout.item_calendar_event_compact);
                itemViews.setViewVisibility(R.id.item_calendar_event_color, View.GONE);
                itemViews.setTextColor(R.id.item_calendar_event_time, titleFontColor);
                itemViews.setTextViewText(R.id.item_calendar_event_time, "");
                itemViews.setTextViewTextSize(R.id.item_calendar_event_time, TypedValue.COMPLEX_UNIT_SP, textSize);
                itemViews.setTextColor(R.id.item_calendar_event_title, titleFontColor);
                itemViews.setTextViewTextSize(R.id.item_calendar_event_title, TypedValue.COMPLEX_UNIT_SP, textSize);
                itemViews.setTextViewText(R.id.item_calendar_event_title, "");
            } else {
                CalendarEvent calendarEvent = events.get(itemIndex);

                String timeText = calendarEvent.getCompactTimeText(context, settings.timeFormat);
                timeText = timeText.toUpperCase(Locale.getDefault());
                final String titleText = calendarEvent.title;

                // The host merges this with the list's pending intent template, which gives
                // ACTION_VIEW on the event's content URI with its begin and end times as extras,
                // so a tap opens that event occurrence.
                final Intent fillInIntent = new Intent();
                final Uri contentUri = ContentUris.withAppendedId(
                        CalendarContract.Events.CONTENT_URI, calendarEvent.id);
                fillInIntent.setData(contentUri);
                fillInIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calendarEvent.beginMillis);
                fillInIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calendarEvent.endMillis);

                // Events that start on the current day use the today variant of the layout.
                if (DateUtils.isToday(calendarEvent.startTime.toMillis(false))) {
                    itemViews = new RemoteViews(
                            context.getPackageName(), R.layout.item_calendar_event_compact_today);
                } else {
                    itemViews = new RemoteViews(
                            context.getPackageName(), R.layout.item_calendar_event_compact);
                }
                itemViews.setInt(R.id.item_calendar_event_color, "setBackgroundColor", calendarEvent.color);
                // In the compact style the color bar is removed entirely (GONE) when showColor is
                // off.
                itemViews.setViewVisibility(R.id.item_calendar_event_color,
                        settings.showColor ? View.VISIBLE : View.GONE);
                itemViews.setOnClickFillInIntent(R.id.item_calendar_event, fillInIntent);
                itemViews.setTextColor(R.id.item_calendar_event_time, titleFontColor);
                // textSize comes from DisplayUtils.getTextSize in onDataSetChanged and is applied
                // here as pixels.
                itemViews.setTextViewTextSize(R.id.item_calendar_event_time, TypedValue.COMPLEX_UNIT_PX, textSize);
                itemViews.setTextViewText(R.id.item_calendar_event_time, timeText);
                itemViews.setTextColor(R.id.item_calendar_event_title, titleFontColor);
                itemViews.setTextViewTextSize(R.id.item_calendar_event_title, TypedValue.COMPLEX_UNIT_PX, textSize);
                itemViews.setTextViewText(R.id.item_calendar_event_title, titleText);
            }

            return itemViews;
        }

        /**
         * Walks the events in list order and adds a header whenever the date label differs from
         * the previous event's label. Each header is keyed by the adapter position it will take,
         * which is the number of headers so far plus the number of events so far. For example,
         * labels A, A, B give keys 0 for A and 3 for B, so the rows are header A, event 0, event
         * 1, header B, event 2, five in all. Only adjacent labels are compared, so a label that
         * comes back after a different one gets a second header. A null event list gives a null
         * map.
         */
        private LinkedHashMap<Integer, CharSequence> buildHeaders(final List<CalendarEvent> events) {
            LinkedHashMap<Integer, CharSequence> headers = null;
            if (events != null) {
                headers = new LinkedHashMap<>();
                CharSequence dateLabel = null;
                int headerIndex = 0;
                int dataIndex = 0;
                for (CalendarEvent calendarEvent : events) {
                    CharSequence groupedLabel = getDateLabel(calendarEvent);
                    if (!groupedLabel.equals(dateLabel)) {
                        headers.put(headerIndex + dataIndex, groupedLabel);
                        dateLabel = groupedLabel;
                        headerIndex++;
                    }
                    dataIndex++;
                }
            }
            return headers;
        }

        /**
         * Follows the same pattern as createEventView and adds a location line. The position is
         * again used directly as an event index, since headers are empty outside the grouped
         * style.
         */
        private RemoteViews createDetailedView(int requestedViewPosition) {
            final RemoteViews itemViews;

            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID
                    || events == null || requestedViewPosition >= events.size()) {
                itemViews = new RemoteViews(
                        context.getPackageName(), R.layout.item_calendar_event_detailed);
                itemViews.setViewVisibility(R.id.item_calendar_event_color, View.GONE);
                itemViews.setTextColor(R.id.item_calendar_event_time, titleFontColor);
                itemViews.setTextViewTextSize(R.id.item_calendar_event_time, TypedValue.COMPLEX_UNIT_SP, textSize);
                itemViews.setTextViewText(R.id.item_calendar_event_time, "");
                itemViews.setTextColor(R.id.item_calendar_event_title, titleFontColor);
                itemViews.setTextViewTextSize(R.id.item_calendar_event_title, TypedValue.COMPLEX_UNIT_SP, textSize);
                itemViews.setTextViewText(R.id.item_calendar_event_title, "");
                itemViews.setTextColor(R.id.item_calendar_event_location, titleFontColor);
                itemViews.setTextViewTextSize(R.id.item_calendar_event_location, TypedValue.COMPLEX_UNIT_SP, textSize);
                itemViews.setTextViewText(R.id.item_calendar_event_location, "");
            } else {
                CalendarEvent calendarEvent = events.get(requestedViewPosition);

                String timeText = calendarEvent.getDetailedTimeText(context, settings.timeFormat);
                timeText = timeText.toUpperCase(Locale.getDefault());
                final String titleText = calendarEvent.title;
                final String locationText = calendarEvent.location;

                final Intent fillInIntent = new Intent();
                final Uri contentUri = ContentUris.withAppendedId(
                        CalendarContract.Events.CONTENT_URI, calendarEvent.id);
                fillInIntent.setData(contentUri);
                fillInIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calendarEvent.beginMillis);
                fillInIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calendarEvent.endMillis);

                if (DateUtils.isToday(calendarEvent.startTime.toMillis(false))) {
                    itemViews = new RemoteViews(
                            context.getPackageName(), R.layout.item_calendar_event_detailed_today);
                } else {
                    itemViews = new RemoteViews(
                            context.getPackageName(), R.layout.item_calendar_event_detailed);
                }
                itemViews.setInt(R.id.item_calendar_event_color, "setBackgroundColor", calendarEvent.color);
                itemViews.setViewVisibility(R.id.item_calendar_event_color,
                        settings.showColor ? View.VISIBLE : View.GONE);
                itemViews.setOnClickFillInIntent(R.id.item_calendar_event, fillInIntent);
                itemViews.setTextColor(R.id.item_calendar_event_time, titleFontColor);
                itemViews.setTextViewTextSize(R.id.item_calendar_event_time, TypedValue.COMPLEX_UNIT_PX, textSize);
                itemViews.setTextViewText(R.id.item_calendar_event_time, timeText);
                itemViews.setTextColor(R.id.item_calendar_event_title, titleFontColor);
                itemViews.setTextViewTextSize(R.id.item_calendar_event_title, TypedValue.COMPLEX_UNIT_PX, textSize);
                itemViews.setTextViewText(R.id.item_calendar_event_title, titleText);
                // The location line is shown only when the location is non-empty, and it is
                // collapsed otherwise, so the row shrinks.
                if (locationText != null && !locationText.isEmpty()) {
                    itemViews.setViewVisibility(R.id.item_calendar_event_location, View.VISIBLE);
                    itemViews.setTextColor(R.id.item_calendar_event_location, titleFontColor);
                    itemViews.setTextViewTextSize(R.id.item_calendar_event_location, TypedValue.COMPLEX_UNIT_PX, textSize);
                    itemViews.setTextViewText(R.id.item_calendar_event_location, locationText);
                } else {
                    itemViews.setViewVisibility(R.id.item_calendar_event_location, View.GONE);
                }
            }

            return itemViews;
        }

        /**
         * Positions here mix headers and events. The bounds check therefore uses getCount, header
         * positions are looked up in the map, and every other position is mapped back to an event
         * index.
         */
        private RemoteViews createGroupedView(int requestedViewPosition) {
            final RemoteViews itemViews;

            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID
                    || events == null || headers == null || requestedViewPosition >= getCount()) {
                // default view for invalid indexes
                itemViews = new RemoteViews(context.getPackageName(), R.layout.item_calendar_event_compact);
                itemViews.setViewVisibility(R.id.item_calendar_event_color, View.GONE);
                itemViews.setTextColor(R.id.item_calendar_event_time, titleFontColor);
                itemViews.setTextViewText(R.id.item_calendar_event_time, "");
                itemViews.setTextViewTextSize(R.id.item_calendar_event_time, TypedValue.COMPLEX_UNIT_SP, textSize);
                itemViews.setTextColor(R.id.item_calendar_event_title, titleFontColor);
                itemViews.setTextViewTextSize(R.id.item_calendar_event_title, TypedValue.COMPLEX_UNIT_SP, textSize);
                itemViews.setTextViewText(R.id.item_calendar_event_title, "");
            } else if (isHeader(requestedViewPosition)) {
                // requested view is a header
                CharSequence headerText = headers.get(requestedViewPosition);

                itemViews = new RemoteViews(context.getPackageName(), R.layout.item_calendar_event_grouped_header);
                itemViews.setTextColor(R.id.item_calendar_event_header, titleFontColor);
                itemViews.setTextViewTextSize(R.id.item_calendar_event_header, TypedValue.COMPLEX_UNIT_PX, textSize);
                itemViews.setTextViewText(R.id.item_calendar_event_header, headerText);
            } else {
                // requested view is adapter item
                int dataIndex = toDataIndex(requestedViewPosition);
                CalendarEvent calendarEvent = events.get(dataIndex);

                String timeText = calendarEvent.getGroupedTimeText(context, settings.timeFormat);
                timeText = timeText.toUpperCase(Locale.getDefault());
                String titleText = calendarEvent.title;
                // Grouped rows have a single text view, so a non-empty time text is put before the
                // title with a space. An empty time text leaves only the title.
                if (timeText.length() > 0) {
                    titleText = timeText + " " + titleText;
                }

                final Intent fillInIntent = new Intent();
                final Uri contentUri = ContentUris.withAppendedId(
                        CalendarContract.Events.CONTENT_URI, calendarEvent.id);
                fillInIntent.setData(contentUri);
                fillInIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calendarEvent.beginMillis);
                fillInIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calendarEvent.endMillis);

                if (DateUtils.isToday(calendarEvent.startTime.toMillis(false))) {
                    itemViews = new RemoteViews(context.getPackageName(), R.layout.item_calendar_event_grouped_item_today);
                } else {
                    itemViews = new RemoteViews(context.getPackageName(), R.layout.item_calendar_event_grouped_item);
                }
                itemViews.setInt(R.id.item_calendar_event_color, "setBackgroundColor", calendarEvent.color);
                // INVISIBLE keeps the bar's space in the row when colors are off, unlike the GONE
                // used by the compact and detailed styles.
                itemViews.setViewVisibility(R.id.item_calendar_event_color,
                        settings.showColor ? View.VISIBLE : View.INVISIBLE);
                itemViews.setOnClickFillInIntent(R.id.item_calendar_event, fillInIntent);
                itemViews.setTextColor(R.id.item_calendar_event_text, titleFontColor);
                itemViews.setTextViewTextSize(R.id.item_calendar_event_text, TypedValue.COMPLEX_UNIT_PX, textSize);
                itemViews.setTextViewText(R.id.item_calendar_event_text, titleText);
            }

            return itemViews;
        }


        private boolean isHeader(int requestedViewPosition) {
            // This works only because buildHeaders keys each header by its adapter position.
            return headers.containsKey(requestedViewPosition);
        }

        /**
         * Counts the headers whose positions are strictly below the requested one and subtracts
         * that count. Keys were inserted in ascending order, so the loop can stop at the first key
         * that is not below the position. With keys 0 and 3, position 4 passes both and gives 4 -
         * 2 = 2, and position 2 passes only 0 and gives 1.
         */
        private int toDataIndex(int requestedViewIndex) {
            int headersBefore = 0;
            for (int headerPosition : headers.keySet()) {
                if (requestedViewIndex > headerPosition) {
                    headersBefore++;
                } else {
                    break;
                }
            }
            return requestedViewIndex - headersBefore;
        }

        /**
         * The date label under which the event is grouped.
         */
        CharSequence getDateLabel(CalendarEvent calendarEvent) {
            // buildHeaders compares these labels with equals, so events fall under one header only
            // when their date texts match exactly.
            return calendarEvent.getDateText(context, settings.timeFormat);
        }

        /**
         * The calendar events to display in the list.
         */
        private List<CalendarEvent> events;
        /**
         * A linked hash map that holds header text strings. The position of each header is its
         * adapter index, the string is header text. It is a linked hash map so that iteration
         * follows insertion order, which {@link #toDataIndex(int)} relies on.
         *
         * @see #buildHeaders(List)
         */
        private LinkedHashMap<Integer, CharSequence> headers;
        /**
         * The calendar settings.
         */
        private CalendarSettings settings;

        /**
         * The calendar title font color. Used for calendar events and date labels.
         */
        private int titleFontColor;

        /**
         * The text size of list items.
         */
        private float textSize;

        @Override
        public void onCreate() {
            Log.d("GlassWidgets", "CalendarRemoteViewsService.onCreate()");
        }

        @Override
        public void onDestroy() {
            Log.d("GlassWidgets", "CalendarRemoteViewsService.onDestroy()");
        }

        /**
         * Headers are empty for the compact and detailed styles, so there the count equals the
         * event count. The grouped style adds one row per header, as in the five-row example of
         * buildHeaders.
         */
        @Override
        public int getCount() {
            // An empty list is displayed until events and headers are loaded.
            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID
                    || events == null || headers == null) {
                return 0;
            } else {
                return events.size() + headers.size();
            }
        }

        @Override
        public RemoteViews getViewAt(int requestedViewPosition) {
            final RemoteViews result;
            // Positions at or past getCount return getLoadingView's null instead of a row.
            if (requestedViewPosition >= getCount()) {
                result = getLoadingView();
            } else {
                // listStyle 0, 1 and 2 select the compact, detailed and grouped builders. Any
                // other value is logged and then throws IllegalStateException for that row.
                switch (settings.listStyle) {
                    case 0: // compact
                        result = createEventView(requestedViewPosition);
                        break;
                    case 1: // detailed
                        result = createDetailedView(requestedViewPosition);
                        break;
                    case 2: // grouped by date
                        result = createGroupedView(requestedViewPosition);
                        break;
                    default:
                        Log.e("GlassWidgets", "CalendarRemoteViewsService getViewAt"
                                + " (" + requestedViewPosition + ")"
                                + " - invalid list style: " + settings.listStyle);
                        throw new IllegalStateException("Invalid calendar list style: " + settings.listStyle);
                }
            }

            return result;
        }

        /**
         * Returning null leaves the host to show its default loading view.
         */
        @Override
        public RemoteViews getLoadingView() {
            // Do not set a loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // The seven layouts are compact, compact today, detailed, detailed today, grouped
            // header, grouped item and grouped item today.
            return 7; // one per item layout
        }

        @Override
        public long getItemId(int requestedViewPosition) {
            // Row IDs are just positions, and hasStableIds reports false, so an ID says nothing
            // about which event a row shows after a reload.
            return requestedViewPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Runs when notifyAppWidgetViewDataChanged is called for this list, as
         * CalendarPanelService does after each refresh, and before rows are requested.
         */
        @Override
        public void onDataSetChanged() {
            Log.d("GlassWidgets", "CalendarRemoteViewsService"
                    + ".onDataSetChanged(" + widgetId + ")");

            // Clears the caller's Binder identity so the settings and calendar queries run as this
            // app's process. The finally block restores the identity even if a load throws.
            long identityToken = Binder.clearCallingIdentity();
            try {
                titleFontColor = SettingsStore.colorSettings.load(context, widgetId).textColor;
                settings = CalendarLoader.CalendarSettingsStore.load(context, widgetId);
                textSize = DisplayUtils.getTextSize(context, settings.fontSize);
                List<CalendarEvent> loadedEvents = CalendarLoader.loadEvents(context, settings.getSelection(),
                        settings.getSelectionArgs());
                // Starts as an empty map so the non-grouped styles have no header positions. The
                // grouped style replaces it, and a null event list then leaves headers null, which
                // keeps getCount at 0.
                LinkedHashMap<Integer, CharSequence> newHeaders = new LinkedHashMap<>();
                if (settings.listStyle == 2) {
                    newHeaders = buildHeaders(loadedEvents);
                }
                // Events and headers are assigned only after all loading has finished, so a load
                // that throws leaves the previous events and headers in place.
                events = loadedEvents;
                headers = newHeaders;
            } finally {
                Binder.restoreCallingIdentity(identityToken);
            }
        }
    }
}
