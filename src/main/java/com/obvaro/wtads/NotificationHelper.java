package com.obvaro.wtads;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NotificationHelper
{
	public static final String PB_NOTIFICATION_TAG = "polarBowlerWTNotifications";
	public final static String EXTRA_NOTIFICATION_ID = "notificationId";
	public final static String EXTRA_TITLE_ID = "title";
	public final static String EXTRA_MESSAGE_ID = "message";
	
	// Schedules an alarm for GameAlarmReceiver, which turns it into a notification for the user
	public static void setupSingleShotAlarm(Context context, String title, String message, int id, 
			int requestCode, long durationInSec, long repeatIntervalInSec)
	{						
		try
		{
			AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// The ID-specific data URI makes intents for different IDs unequal, so each ID gets
			// its own PendingIntent and alarm, and the same ID reuses one.
			Intent intent = new Intent(null, Uri.parse("custom://" + id), context, GameAlarmReceiver.class);
			intent.putExtra(NotificationHelper.EXTRA_TITLE_ID, title);
			intent.putExtra(NotificationHelper.EXTRA_MESSAGE_ID, message);
			intent.putExtra(NotificationHelper.EXTRA_NOTIFICATION_ID, id);
			Log.d("NotificationHelper", "Extras added");
	
			// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
			// rescheduling an ID updates its title and message.
			PendingIntent operation =  PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			// Seconds become wall-clock milliseconds: a durationInSec of 60 fires 60000 ms after
			// now.
			long triggerAtTime = System.currentTimeMillis() + 1000 * durationInSec;
	  
			long repeatIntervalMillis = 1000 * repeatIntervalInSec;
			
			// A negative interval gives a one-shot alarm. Zero or more takes the repeating branch,
			// so 3600 repeats hourly.
			if (repeatIntervalMillis < 0)
	   		{
				
				mgr.set(AlarmManager.RTC_WAKEUP, triggerAtTime, operation);
	   		}
			else
			{
				mgr.setRepeating( AlarmManager.RTC_WAKEUP, triggerAtTime, repeatIntervalMillis, operation);
			}
		}
		catch (Exception e)
		{
			Log.d("NotificationHelper", "Error setting up alarm with id: " + id);
		}
	}
	
	public static void setUpNotification(int id, String title, 
			String message, long firstTriggerSeconds, long repeatInterval)
	{
		Log.d("NotificationHelper", "Got call to set up notification " + id + " " + title 
				+ " " + message + "  " + firstTriggerSeconds + " " + repeatInterval);
    	setupSingleShotAlarm(UnityPlayer.currentActivity, title, message, 
    			id, 0, firstTriggerSeconds, repeatInterval);
	}
	
	/**
	 * Removes the alarm notification
	 * 
	 * @param id	The notification ID
	 */
	public static void deleteAlarm(int id)
	{
		try
		{
			Log.d("Notification Helper", "Got call to delete notification " + id);
			Intent intent = new Intent(null, Uri.parse("custom://" + id), 
					UnityPlayer.currentActivity, GameAlarmReceiver.class);
			// cancel only matches when the request code and intent equal those used at scheduling,
			// here code 0 as in setUpNotification.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0, 
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager mgr = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
			mgr.cancel(pendingIntent);
		}
		catch (Exception e)
		{
			Log.d("NotificationHelper", "Failed trying to delete alarm with id: " + id);
		}
	}
}
