/*
 * Starts whichever activity the manifest marks as the launcher and checks that it hosts the player
 * full screen. Key and joystick input, lifecycle calls and focus changes must reach the player.
 * What reaches the player is read back as message text from log entries tagged "Unity". Each check
 * clears the log first, so only messages caused by the following calls are compared.
 */
package com.obvaro.pbffactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	/** Launches the activity the manifest names as the launcher. */
	static ActivityController<? extends Activity> launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Loads the resolved class by name; `asSubclass` throws `ClassCastException` if the
		// launcher is not an `Activity`.
		Class<? extends Activity> type = Class.forName(intent.resolveActivity(app.getPackageManager()).getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup();
	}

	static List<String> unity() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
		return messages;
	}

	@Test
	public void launcherShowsThePlayerFullScreenAndForwardsInput() throws Exception {
		ActivityController<? extends Activity> controller = launch();
		Activity activity = controller.get();
		assertTrue(activity instanceof PBFFActivity);
		assertSame(activity, UnityPlayer.currentActivity);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// The content frame's first child is the game layout, and the player must be that layout's
		// first child.
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(layout.getChildAt(0) instanceof UnityPlayer);

		ShadowLog.clear();
		// `KEYCODE_DPAD_UP` is 19 and `KEYCODE_BUTTON_A` is 96, the numbers expected in the
		// forwarded messages.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.setAxisValue(MotionEvent.AXIS_X, -1f);
		coords.setAxisValue(MotionEvent.AXIS_HAT_Y, 1f);
		coords.setAxisValue(MotionEvent.AXIS_RZ, 0.5f);
		long now = SystemClock.uptimeMillis();
		// A single joystick move produces eight messages: hat X and Y first, then X, Y, Z and RZ.
		// Axes left unset (hat X, Y, Z) are sent as 0.0.
		activity.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1,
				new MotionEvent.PointerProperties[] { new MotionEvent.PointerProperties() },
				new MotionEvent.PointerCoords[] { coords }, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
		assertEquals(List.of("input_handler.KeyDown(19)", "input_handler.KeyUp(96)",
				"input_handler.XHatMotion(0.0)", "input_handler.YHatMotion(1.0)",
				"input_handler.XMotion(-1.0)", "input_handler.YMotion(0.0)",
				"input_handler.ZMotion(0.0)", "input_handler.RZMotion(0.5)"), unity());

		ShadowLog.clear();
		// `stop()` yields no message and `destroy()` yields "quit"; the focus loss is passed on
		// with its value.
		controller.pause().resume();
		activity.onWindowFocusChanged(false);
		controller.pause().stop().destroy();
		assertEquals(List.of("pause", "resume", "windowFocusChanged false", "pause", "quit"), unity());
	}

	@Test
	public void backUnconsumedByUnityLeavesTheGame() throws Exception {
		Activity activity = launch().get();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		// Only the last two messages are compared, since launching may log others first; the back
		// key is forwarded, then the activity finishes.
		assertEquals(List.of("input_handler.KeyDown(4)", "input_handler.KeyUp(4)"), unity().subList(unity().size() - 2, unity().size()));
	}
}
