/*
 * Turns an alarm broadcast into a status-bar notification. onReceive reads the title, message and
 * ID extras that NotificationHelper put on the intent, then builds the notification with
 * buildNotificationWithUri. It posts the result under NotificationHelper's shared tag, and any
 * failure is only logged. Tapping the notification opens UnityPlayerActivity.
 */
package com.obvaro.wtads;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class GameAlarmReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("NotificationHelper", "We got the alarm. Setting up the notification now...");
		
		try {
			Uri uri = Uri.parse(intent.toUri(0));
			
			String title = intent.getStringExtra(NotificationHelper.EXTRA_TITLE_ID);
			String message = intent.getStringExtra(NotificationHelper.EXTRA_MESSAGE_ID);
	
			Notification notification = buildNotificationWithUri(context, uri, title, message);
			
			//And grab the notification ID
			int notifyId = intent.getIntExtra(NotificationHelper.EXTRA_NOTIFICATION_ID, 0);
	    	// A missing ID extra becomes 0, and FLAG_AUTO_CANCEL removes the notification once it
	    	// is tapped.
	    	notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        // The receiver's own context, since the alarm may fire after the app process was
	        // restarted, with no current Unity activity.
	        NotificationManager notificationManager = 
	        		(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	
	        // Tag and ID together identify the notification, so an alarm with an ID already on
	        // screen replaces that notification instead of adding another.
	        notificationManager.notify(NotificationHelper.PB_NOTIFICATION_TAG, notifyId, notification);
		}
		catch (Exception e)
		{
			Log.d("GameAlarmReceiver", "Failed creating notification after receiving alarm");
		}
	}
	
	public Notification buildNotificationWithUri(Context context, Uri uri, String title, String msg)
	{
		Log.d("NotificationHelper", "Building the notification...");
		
		long when = System.currentTimeMillis();

		Intent notificationIntent = new Intent(context.getApplicationContext(), UnityPlayerActivity.class);
		
		// With these flags, an existing instance of the activity is brought to the front and
		// reused rather than stacked under a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// Request code 0 with the same intent every time means every notification shares one
		// PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 
				0, notificationIntent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		
		// The app icon also serves as the large bitmap shown beside the text.
		Bitmap largeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon);

		builder.setContentIntent(contentIntent)
		.setSmallIcon(R.drawable.app_icon).setLargeIcon(largeBitmap)
		.setTicker(title).setWhen(when)
		.setAutoCancel(true)
		.setContentTitle(title)
		.setContentText(msg); 
		
		return builder.build();
	}
	
}
