/*
 * Collects calendar ids and display names in two parallel lists, so index i of getCalendarIds
 * matches index i of getCalendarNames. Entries with a null or empty id are skipped, and a missing
 * display name is replaced by the caller's default. Each getter returns a new array.
 */
package dk.cynetia.buch.andersen.glasswidgets.util.calendars;

import java.util.ArrayList;
import java.util.List;

public class AvailableCalendars
{
    private List<CharSequence> ids;
    private List<CharSequence> names;

    public AvailableCalendars()
    {
        ids = new ArrayList<CharSequence>();
        names = new ArrayList<CharSequence>();
    }

    public void addCalendar(String id, String displayName, String defaultDisplayName)
    {
        // Returning before either add keeps both lists the same length.
        if (id == null || id.length() == 0)     return;
        if (displayName == null || displayName.length() == 0)
        {
            displayName = defaultDisplayName;
        }

        // --- add to lists ---
        ids.add(id);
        names.add(displayName);
    }

    public CharSequence[] getCalendarNames()
    {
        return names.toArray(new CharSequence[names.size()]);
    }

    public CharSequence[] getCalendarIds()
    {
        return ids.toArray(new CharSequence[ids.size()]);
    }

    public boolean isEmpty()
    {
        return ids == null || ids.isEmpty();
    }
}
