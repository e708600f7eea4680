/*
 * Schedules and cancels AlarmManager alarms that start a service through a PendingIntent, either
 * once after a delay or repeating. A repeating alarm turns an update option string such as "5m" or
 * "2h" into two numbers: a first trigger aligned to the next whole step of the local clock, and a
 * step length in milliseconds. An option that neither helper knows gives -1 for both, and
 * setRepeatingAlarm treats that as a request to cancel. Per-widget alarms use the appWidgetId as
 * the PendingIntent request code, so each widget keeps its own alarm, while the time tick alarm
 * uses code 0.
 */
package dk.cynetia.buch.andersen.glasswidgets.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class AlarmUtility {

	private static final int ONE_MINUTE = 1000 * 60;

	private AlarmUtility() {}
	
	/**
	 * Registers a time tick alarm that gets triggered at the start of every minute
	 */
	public static void setTimeTickAlarm(Context context, AlarmManager alarmManager, Intent intent) {
		// At 10:37:12.500 this yields 10:38:00.000: the seconds and millis are cleared, then one
		// minute is added.
		Calendar trigger = Calendar.getInstance();
		trigger.set(Calendar.SECOND, 0);
		trigger.set(Calendar.MILLISECOND, 0);
		trigger.add(Calendar.MINUTE, 1); // do not refresh with 0 ms on the clock
										 // there might still be 999 ms left of the current minute
		
		long triggerInterval = ONE_MINUTE;
		
        // With request code 0 and FLAG_UPDATE_CURRENT, repeat calls with a matching Intent reuse
        // one PendingIntent, so setRepeating replaces the earlier tick alarm rather than adding
        // another.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC uses wall-clock time, so ticks land on minute boundaries; it does not wake a
        // sleeping device.
        alarmManager.setRepeating(AlarmManager.RTC, trigger.getTimeInMillis(), triggerInterval, pendingIntent);
	}
	
	/**
	 * Unregisters the time tick alarm.
	 */
	public static void cancelTimeTickAlarm(Context context, AlarmManager alarmManager, Intent intent) {
		// FLAG_NO_CREATE yields null when no matching PendingIntent exists, so nothing is
		// cancelled unless the same Intent was given to setTimeTickAlarm.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent != null) {
			Log.d("GlassWidgets", "Canceled time update alarm");
			alarmManager.cancel(pendingIntent);
		}
	}
	
	/**
	 * This is a one-shot alarm on the since-boot clock, so wall-clock changes don't shift it; set
	 * replaces any earlier alarm for the same widget and a matching Intent.
	 */
	public static void setAlarm(Context context, AlarmManager alarmManager, int delayInMilliseconds, Intent service, int appWidgetId) {
		PendingIntent pendingIntent = PendingIntent.getService(context, appWidgetId, service, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delayInMilliseconds, pendingIntent);
		
		Log.d("GlassWidgets", "Created alarm for "+service.toUri(0)+" with delay = "+delayInMilliseconds+" ["+appWidgetId+"]");
	}
	
	/**
	 * For example, "5m" at 10:37:12 gives a first trigger of 10:40:00 and a period of 300,000 ms.
	 */
	public static void setRepeatingAlarm(Context context, AlarmManager alarmManager, String updateOption, Intent service, int appWidgetId) {
		PendingIntent pendingIntent = PendingIntent.getService(context, appWidgetId, service, PendingIntent.FLAG_UPDATE_CURRENT);
		
		long triggerTime = getTriggerTimeInMilliSeconds(updateOption);
		long triggerInterval = getAlarmIntervalInMilliSeconds(updateOption);
		
		// A value of -1 means "never" or an unknown option; cancelling then removes any alarm set
		// earlier for this widget and Intent.
		if (triggerInterval != -1) {
			Log.d("GlassWidgets", "Created repeating alarm for "+service.toUri(0)+" with interval = "+updateOption+", trigger = "+new Date(triggerTime)+" ["+appWidgetId+"]");
			alarmManager.setRepeating(AlarmManager.RTC, triggerTime, triggerInterval, pendingIntent);
		} else {
			Log.d("GlassWidgets", "Unable to create repeating alarm for "+service.toUri(0));
			alarmManager.cancel(pendingIntent);
		}
	}
	
	public static void cancelAlarm(Context context, AlarmManager alarmManager, Intent service, int appWidgetId) {
		PendingIntent pendingIntent = PendingIntent.getService(context, appWidgetId, service, PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent != null) {
			Log.d("GlassWidgets", "Canceled alarm for "+service.toUri(0)+" ["+appWidgetId+"]");
			alarmManager.cancel(pendingIntent);
		}
	}
	
	/**
	 * Calculates the initial trigger time for alarms based on their update
	 * interval's time of day.
	 * 
	 * For all calculations it is assumed that the alarm is scheduled at the
	 * time it would have if it got registered at the time returned by
	 * Calendar.getInstance()
	 */
	public static long getTriggerTimeInMilliSeconds(String updateOption) {
		long triggerTime = -1;
		
		Calendar trigger = Calendar.getInstance();
		if (updateOption.equals("1m")) {
			trigger.set(Calendar.SECOND, 0);
			trigger.set(Calendar.MILLISECOND, 0);
			trigger.add(Calendar.MINUTE, 1);
			
			triggerTime = trigger.getTimeInMillis();
		} else if (updateOption.equals("5m")) {
			trigger.set(Calendar.SECOND, 0);
			trigger.set(Calendar.MILLISECOND, 0);
			// At minute 55 getNextNthMinute returns 60, which the lenient Calendar carries into
			// minute 0 of the next hour.
			trigger.set(Calendar.MINUTE, getNextNthMinute(5, trigger));
			
			triggerTime = trigger.getTimeInMillis();
		} else if (updateOption.equals("10m")){
			trigger.set(Calendar.SECOND, 0);
			trigger.set(Calendar.MILLISECOND, 0);
			trigger.set(Calendar.MINUTE, getNextNthMinute(10, trigger));
			
			triggerTime = trigger.getTimeInMillis();
		} else if (updateOption.equals("30m")){
			trigger.set(Calendar.SECOND, 0);
			trigger.set(Calendar.MILLISECOND, 0);
			trigger.set(Calendar.MINUTE, getNextNthMinute(30, trigger));
			
			triggerTime = trigger.getTimeInMillis();
		} else if (updateOption.equals("60m")
				|| updateOption.equals("1h")){
			// 10:37 becomes 11:00, and add carries 23:37 into 00:00 of the next day.
			trigger.set(Calendar.MINUTE, 0);
			trigger.set(Calendar.SECOND, 0);
			trigger.set(Calendar.MILLISECOND, 0);
			trigger.add(Calendar.HOUR_OF_DAY, 1);
			
			triggerTime = trigger.getTimeInMillis();
		} else if (updateOption.equals("2h")){
			trigger.set(Calendar.MINUTE, 0);
			trigger.set(Calendar.SECOND, 0);
			trigger.set(Calendar.MILLISECOND, 0);
			// At 13:20 getNextNthHour returns 14; at hour 23 it returns 24, which rolls over to
			// midnight of the next day.
			trigger.set(Calendar.HOUR_OF_DAY, getNextNthHour(2, trigger));
			
			triggerTime = trigger.getTimeInMillis();
		} else if (updateOption.equals("6h")){
			trigger.set(Calendar.MINUTE, 0);
			trigger.set(Calendar.SECOND, 0);
			trigger.set(Calendar.MILLISECOND, 0);
			trigger.set(Calendar.HOUR_OF_DAY, getNextNthHour(6, trigger));
			
			triggerTime = trigger.getTimeInMillis();
		} else if (updateOption.equals("12h")){
			trigger.set(Calendar.MINUTE, 0);
			trigger.set(Calendar.SECOND, 0);
			trigger.set(Calendar.MILLISECOND, 0);
			trigger.set(Calendar.HOUR_OF_DAY, getNextNthHour(12, trigger));
			
			triggerTime = trigger.getTimeInMillis();
		} else if (updateOption.equals("24h")){
			trigger.set(Calendar.HOUR_OF_DAY, 0);
			trigger.set(Calendar.MINUTE, 0);
			trigger.set(Calendar.SECOND, 0);
			trigger.set(Calendar.MILLISECOND, 0);
			trigger.add(Calendar.DAY_OF_MONTH, 1);
			
			triggerTime = trigger.getTimeInMillis();
		} else if (updateOption.equals("never")){
			triggerTime = -1;
		}
		
		return triggerTime;
	}
	
	private static int getNextNthHour(int hourInterval, Calendar now) {
		// Integer division truncates, so previous counts the whole intervals elapsed; hour 13 with
		// interval 6 gives 2, and the result is 2*6+6 = 18.
		int previous = Math.round(now.get(Calendar.HOUR_OF_DAY) / hourInterval);
		return previous*hourInterval+hourInterval;
	}
	
	private static int getNextNthMinute(int minuteInterval, Calendar now) {
		// The result is always past the current minute, even on a boundary: minute 30 with
		// interval 30 gives 1*30+30 = 60.
		int previous = Math.round(now.get(Calendar.MINUTE) / minuteInterval);
		return previous*minuteInterval+minuteInterval;
	}

	/**
	 * This must accept the same options as getTriggerTimeInMilliSeconds, since setRepeatingAlarm
	 * uses both results; the 24h product, 86,400,000, fits in int before widening to long.
	 */
	private static long getAlarmIntervalInMilliSeconds(String updateOption) {
		long triggerInterval = -1;
		
		if (updateOption.equals("1m")) {
			triggerInterval = 1000 * 60;
		} else if (updateOption.equals("5m")) {
			triggerInterval = 1000 * 60 * 5;
		} else if (updateOption.equals("10m")) {
			triggerInterval = 1000 * 60 * 10;
		} else if (updateOption.equals("30m")) {
			triggerInterval = 1000 * 60 * 30;
		} else if (updateOption.equals("60m")
				|| updateOption.equals("1h")) {
			triggerInterval = 1000 * 60 * 60;
		} else if (updateOption.equals("2h")) {
			triggerInterval = 1000 * 60 * 60 * 2;
		} else if (updateOption.equals("6h")) {
			triggerInterval = 1000 * 60 * 60 * 6;
		} else if (updateOption.equals("12h")) {
			triggerInterval = 1000 * 60 * 60 * 12;
		} else if (updateOption.equals("24h")) {
			triggerInterval = 1000 * 60 * 60 * 24;
		} else if (updateOption.equals("never")) {
			triggerInterval = -1;
		}
		
		return triggerInterval;
	}
}
