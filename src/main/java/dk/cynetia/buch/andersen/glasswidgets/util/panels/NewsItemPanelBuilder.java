/*
 * Builds the right news panel showing a single news item with a counter prefix plus back and
 * forward buttons wired to the scroll intents. setNewsItem supplies which item is shown and out of
 * how many, and setDetailLevel decides whether the title, the content or both appear; both must be
 * set before building when an item is present.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.panels;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.widget.RemoteViews;

import dk.cynetia.buch.andersen.glasswidgets.util.R;
import dk.cynetia.buch.andersen.glasswidgets.util.feeds.NewsItem;

public class NewsItemPanelBuilder extends AbstractPanelBuilder {

    /**
     * Zero-based index of the shown item, turned into the one-based counter text.
     */
    private int position;
    private int numberOfItems;
    private String detailLevel;
    private NewsItem item;
    private PendingIntent scrollBackPendingIntent;
    private PendingIntent scrollForwardPendingIntent;

    public NewsItemPanelBuilder(Context context) {
        super(context);
    }

    public void setScrollPendingIntents(PendingIntent back,
            PendingIntent forward) {
        this.scrollBackPendingIntent = back;
        this.scrollForwardPendingIntent = forward;
    }

    public void setDetailLevel(String detailLevel) {
        this.detailLevel = detailLevel;
    }

    /**
     * The caller owns the list; only the position, the total count and the item itself are kept
     * here.
     */
    public void setNewsItem(int position, int numberOfItems, NewsItem item) {
        this.position = position;
        this.numberOfItems = numberOfItems;
        this.item = item;
    }

    public RemoteViews buildViews() {
        SpannableStringBuilder newsText = new SpannableStringBuilder();
        if (this.item != null) {
            // The counter is one-based, so position 2 of 5 items reads "3/5: ".
            newsText.append((this.position + 1) + "/" + this.numberOfItems + ": ");
            // Any detail level other than "headlines" and "content" shows both title and content.
            if (this.detailLevel.equals("headlines")) {
                newsText.append(this.item.title);
            } else if (this.detailLevel.equals("content")) {
                newsText.append(this.item.content);
            } else {
                newsText.append(this.item.title);
                // Applied before the space and content are appended, so the bold covers the
                // counter and the title only; an exclusive span does not grow over text appended
                // after it.
                newsText.setSpan(new StyleSpan(Typeface.BOLD), 0,
                        newsText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                newsText.append(" ");
                newsText.append(this.item.content);
            }
        } else {
            // With no item the no-items message is shown alone, without a counter.
            newsText.append(context
                    .getText(dk.cynetia.buch.andersen.glasswidgets.util.R.string.news_no_items));
        }
        RemoteViews rv = new RemoteViews(context.getPackageName(),
                R.layout.panel_right_news_items);
        // The scroll buttons stay wired even when there is no item to show.
        rv.setOnClickPendingIntent(R.id.news_button_1, this.scrollBackPendingIntent);
        rv.setOnClickPendingIntent(R.id.news_button_2, this.scrollForwardPendingIntent);
        rv.setTextColor(R.id.news_item, textColor);
        rv.setTextViewText(R.id.news_item, newsText);
        return rv;
    }

}
