/*
 * Schedules notifications through `NotificationHelper` and fires the alarms held by the shadowed
 * `AlarmManager`, then checks the posted notification. As the assertions show, the fourth argument
 * is a delay in seconds (60 gives a trigger 60000 ms later), a fifth argument of -1 gives a
 * one-shot alarm, and `deleteAlarm` removes an alarm by its id. A fired alarm posts a notification
 * under `PB_NOTIFICATION_TAG` with the given id and texts, the app icon, and a content intent for
 * `UnityPlayerActivity`.
 */
package com.obvaro.wtads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.obvaro.pbffactivity.PBFFActivity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class GameNotificationTest {

	@Test
	public void scheduledAlarmPostsTheTaggedNotificationAndDeleteCancelsAnother() {
		Robolectric.buildActivity(PBFFActivity.class).setup();
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// The scheduling call is bracketed by two clock reads, so its trigger must fall between
		// before + 60000 and after + 60000.
		long before = System.currentTimeMillis();
		NotificationHelper.setUpNotification(7, "Bowl again", "Your lanes are ready", 60, -1);
		long after = System.currentTimeMillis();
		NotificationHelper.setUpNotification(8, "Daily", "New pins", 3600, 86400);
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());
		// The alarm with the earlier trigger is id 7's (60 s against 3600 s).
		ShadowAlarmManager.ScheduledAlarm once = scheduled.get(0).getTriggerAtMs() < scheduled.get(1).getTriggerAtMs() ? scheduled.get(0) : scheduled.get(1);
		assertTrue(once.getTriggerAtMs() >= before + 60000 && once.getTriggerAtMs() <= after + 60000);
		// A repeat of -1 gives an interval of 0, meaning no repetition.
		assertEquals(0, once.getIntervalMs());

		NotificationHelper.deleteAlarm(8);
		// Deleting id 8 leaves only id 7's alarm.
		assertEquals(List.of(once), alarms.getScheduledAlarms());

		alarms.fireAlarm(once);
		// Runs what the fired alarm queued on the main looper, so the notification has been posted
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
		Notification notification = notifications.getNotification(NotificationHelper.PB_NOTIFICATION_TAG, 7);
		assertNotNull(notification);
		assertEquals("Bowl again", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your lanes are ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
		assertNotNull(notification.getLargeIcon());
		Intent back = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(UnityPlayerActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(1, notifications.size());
	}

	@Test
	public void alarmAfterAProcessRestartStillPostsItsNotification() {
		Robolectric.buildActivity(PBFFActivity.class).setup();
		NotificationHelper.setUpNotification(3, "Come back", "The lanes miss you", 60, -1);
		// Clearing the current activity mimics a process started fresh by the alarm; the
		// notification must still be posted.
		UnityPlayer.currentActivity = null;
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NotificationHelper.PB_NOTIFICATION_TAG, 3));
	}
}
