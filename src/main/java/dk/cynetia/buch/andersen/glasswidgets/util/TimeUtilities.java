/*
 * Formats and compares date and time values for widget display. The comparison methods read the
 * fields of an Android Time and check them against a Time set to now. The formatting methods turn
 * a format key string into a SimpleDateFormat pattern and render millis, and most day and month
 * names are uppercased. The hour, minute and AM/PM methods read Calendar fields directly and pad
 * them with String.format; a null or unknown clock type gives "-" instead of an error.
 */
package dk.cynetia.buch.andersen.glasswidgets.util;

import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtilities {
	
	/**
	 * Private, so the class cannot be instantiated; every member is static.
	 */
	private TimeUtilities() {
		//disable constructor
	}
	
	/**
	 * Convert the given time instance to utc time.
	 * 
	 * I.e. take a time which represents a local time, and find the millis value for that particular time in utc.
	 */
	public static long convertToUTC(Time time) {
		// The local wall-clock fields are read as if they were UTC. For example, 14:30:00 local on
		// a date gives the millis of 14:30:00.000 UTC on that date. Time.month is 0-based like
		// Calendar's, so it passes straight through.
		Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// getInstance starts at the current moment, and set() only assigns fields down to seconds.
		// Without clear(), the milliseconds of "now" would leak into the result.
		utcCalendar.clear();
		utcCalendar.set(time.year, time.month, time.monthDay, time.hour, time.minute, time.second);
		return utcCalendar.getTimeInMillis();
	}
	
	public static boolean isToday(Time time) {
		// A new Time is in the default zone, and only date fields are compared, so any hour on the
		// current date returns true.
		Time today = new Time();
		today.setToNow();
		return isSameDay(time, today);
	}

	/**
	 * Only year, month and day of month are compared, and each Time's zone is ignored, so 00:10
	 * and 23:50 on one date count as the same day.
	 */
	public static boolean isSameDay(Time time1, Time time2) {
		return time1.year == time2.year
			&& time1.month == time2.month
			&& time1.monthDay == time2.monthDay;
	}
	
	public static boolean isThisWeek(Time time) {
		Time today = new Time();
		today.setToNow();

		return time.year == today.year
			&& time.yearDay - today.yearDay < 7;
	}
	
	public static boolean isThisYear(Time time) {
		Time today = new Time();
		today.setToNow();

		return time.year == today.year;
	}
	
	public static String getFormattedTime(Locale locale, String timeFormat, Time time) {
		// An unrecognised key leaves the pattern empty. The 12-hour patterns use "a", whose text
		// comes from the given locale, so 13:05 gives "01:05 PM" in US English, or "1:05 PM"
		// without the leading zero.
		String timeFormatPattern = "";
		if (timeFormat.equals("24_hour")) {
			timeFormatPattern = "HH:mm";					
		} else if (timeFormat.equals("24_hour_without_leading_zero")) {
			timeFormatPattern = "H:mm";							
		} else if (timeFormat.equals("12_hour")) {
			timeFormatPattern = "hh:mm a";					
		} else if (timeFormat.equals("12_hour_without_leading_zero")) {
			timeFormatPattern = "h:mm a";							
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat(timeFormatPattern, locale);
		// toMillis(false) turns the Time's wall-clock fields into an instant, and SimpleDateFormat
		// then renders it in the JVM default time zone.
		return sdf.format(time.toMillis(false));
	}


	/****************************************************************
	 ****************************** DAY *****************************
	 ****************************************************************/
	
	public static String getFormattedDayOfWeekShort(Locale locale, Time time) {
		return getFormattedDayOfWeekShort(locale, time.toMillis(false));
	}
	
	public static String getFormattedDayOfWeekShort(Locale locale, Date currentDate) {
		return getFormattedDayOfWeekShort(locale, currentDate.getTime());
	}
	
	public static String getFormattedDayOfWeekShort(Locale locale, long currentTime) {
		// Both other overloads convert to millis and end here. "EE" gives the locale's short
		// weekday name, and toUpperCase() uses the default locale, so Monday in US English becomes
		// "MON".
		SimpleDateFormat sdf = new SimpleDateFormat("EE", locale);
		return sdf.format(currentTime).toUpperCase();
	}
	
	public static String getFormattedDayOfWeekLong(Locale locale, Time time) {
		return getFormattedDayOfWeekLong(locale, time.toMillis(false));
	}
	
	public static String getFormattedDayOfWeekLong(Locale locale, Date currentDate) {
		return getFormattedDayOfWeekLong(locale, currentDate.getTime());
	}
	
	public static String getFormattedDayOfWeekLong(Locale locale, long currentTime) {
		// "EEEE" gives the full weekday name, so Monday in US English becomes "MONDAY".
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE", locale);
		return sdf.format(currentTime).toUpperCase();
	}
	
	public static String getFormattedDate(Locale locale, String dateFormat, boolean includeYear, Time time) {
		// The key gives the field order. When includeYear is false the year-first keys fall back
		// to the month-first patterns, so "YYYYMMDD" gives "MM.dd" and "YYYYMMMDDD" gives "MMM
		// dd". Keys with three-letter parts use "MMM", the locale's short month name, and an
		// unknown key leaves the pattern empty.
		String dateFormatPattern = "";
		if(!includeYear) {
			if (dateFormat.equals("DDMMYYYY")) {
				dateFormatPattern = "dd.MM";	
			} else if (dateFormat.equals("MMDDYYYY") 
					|| dateFormat.equals("YYYYMMDD")) {
				dateFormatPattern = "MM.dd";	
			} else if (dateFormat.equals("DDDMMMYYYY")) {
				dateFormatPattern = "dd MMM";	
			} else if (dateFormat.equals("MMMDDDYYYY") 
					|| dateFormat.equals("YYYYMMMDDD")) {
				dateFormatPattern = "MMM dd";	
			}
		} else {
			if (dateFormat.equals("DDMMYYYY")) {
				dateFormatPattern = "dd.MM.yyyy";	
			} else if (dateFormat.equals("MMDDYYYY")) {
				dateFormatPattern = "MM.dd.yyyy";	
			} else if (dateFormat.equals("YYYYMMDD")) {
				dateFormatPattern = "yyyy.MM.dd";	
			} else if (dateFormat.equals("DDDMMMYYYY")) {
				dateFormatPattern = "dd MMM yyyy";	
			} else if (dateFormat.equals("MMMDDDYYYY")) {
				dateFormatPattern = "MMM dd yyyy";	
			} else if (dateFormat.equals("YYYYMMMDDD")) {
				dateFormatPattern = "yyyy MMM dd";	
			}
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormatPattern, locale);
		return sdf.format(time.toMillis(false));
	}
	
	
	/****************************************************************
	 ***************************** MONTH ****************************
	 ****************************************************************/

	public static String getFormattedYear(Date currentDate) {
		// No locale is passed, so the default locale's digits and calendar apply.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
		return sdf.format(currentDate);
	}
	
	public static String getShortFormattedMonth(Date currentDate, boolean translateDates) {
		Locale locale;
		// translateDates uses the device default locale; otherwise US English is forced, so the
		// first month prints "JAN" after uppercasing.
		if (translateDates) {
			locale = Locale.getDefault();
		} else {
			locale = Locale.US;
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("MMM", locale);

		return sdf.format(currentDate).toUpperCase();
	}
	
	public static String getLongFormattedMonth(Date currentDate, boolean translateDates) {
		Locale locale;
		if (translateDates) {
			locale = Locale.getDefault();
		} else {
			locale = Locale.US;
		}
		
		// "MMMM" gives the full month name, so the first month in US English prints "JANUARY".
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM", locale);

		return sdf.format(currentDate).toUpperCase();
	}
	
	public static String getFormattedDayOfMonth(Date currentDate) {
		// "dd" pads to two digits, so day 7 prints "07".
		SimpleDateFormat sdf = new SimpleDateFormat("dd");
		return sdf.format(currentDate);
	}
	
	
	/****************************************************************
	 ***************************** CALENDARS ****************************
	 ****************************************************************/
	
	/**
	 * @param time the current calendar time
	 */
	public static String getFormattedHour(String clockType, Calendar time) {
		// Both the long and the short keys are accepted ("24_hour" or "24", "12_hour" or "12").
		String result;
		if (clockType == null) {
			result = "-";
		} else if (clockType.equals("24_hour") || clockType.equals("24")) {
			// "%1$02d" zero-pads the first argument to two digits, so HOUR_OF_DAY 9 gives "09".
			result = String.format("%1$02d", time.get(Calendar.HOUR_OF_DAY));
		} else if (clockType.equals("24_hour_without_leading_zero")) {
			result = "" + time.get(Calendar.HOUR_OF_DAY);
		} else if (clockType.equals("12_hour") || clockType.equals("12")) {
			int hour = time.get(Calendar.HOUR); 
			// Calendar.HOUR runs from 0 to 11, so noon and midnight both read 0, and they are
			// shown as 12. HOUR_OF_DAY 13 gives HOUR 1, which prints "01" here and "1" in the
			// branch without a leading zero.
			if (hour == 0) {
				hour = 12;
			}
			
			result = String.format("%1$02d", hour);
		} else if (clockType.equals("12_hour_without_leading_zero")) {
			int hour = time.get(Calendar.HOUR); 
			if (hour == 0) {
				hour = 12;
			}
			
			result = "" + hour;
		} else {
			result = "-";
		}
		
		return result;
	}

	/**
	 * @param time the current calendar time
	 */
	public static String getFormattedMinute(Calendar time) {
		// Minute 5 prints "05".
		return String.format("%1$02d", time.get(Calendar.MINUTE));
	}

	/**
	 * @param time the current calendar time
	 */
	public static String getFormattedAmPm(String clockType, Calendar time) {
		// The keys match getFormattedHour. 24-hour keys give two spaces. 12-hour keys give "AM" or
		// "PM" as fixed English text, unlike the locale-dependent "a" marker in getFormattedTime.
		String result;
		if (clockType == null) {
			result = "-";
		} else if (clockType.equals("24_hour") || clockType.equals("24")) {
			result = "  ";
		} else if (clockType.equals("24_hour_without_leading_zero")) {
			result = "  ";
		} else if (clockType.equals("12_hour") || clockType.equals("12")) {
			result = time.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";
		} else if (clockType.equals("12_hour_without_leading_zero")) {
			result = time.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";
		} else {
			result = "-";
		}
		
		return result;
	}
}
