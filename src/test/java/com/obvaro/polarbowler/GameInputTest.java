/*
 * Checks `AmazonInput`'s connection checks against devices added to the shadowed `InputManager`,
 * and the fixed axis and key codes it returns. The checks answer 1 or 0, not a boolean. A remote
 * needs a D-pad source on a non-alphabetic keyboard; a controller needs both gamepad and joystick
 * sources on a non-alphabetic keyboard.
 */
package com.obvaro.polarbowler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameInputTest {

	/**
	 * Added devices stay registered for the rest of the test, so later checks see all of them.
	 */
	private static void plug(int id, int sources, int keyboardType) {
		InputManager inputManager = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
		shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(id).setName("device" + id)
				.setSources(sources).setKeyboardType(keyboardType).build());
	}

	@Test
	public void remoteAndControllerAnswerOneOnlyForTheirDevices() {
		assertEquals(0, AmazonInput.isRemoteConnected());
		assertEquals(0, AmazonInput.isControllerConnected());

		// A non-alphabetic D-pad counts as a remote but not as a controller.
		plug(11, InputDevice.SOURCE_DPAD, InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);
		assertEquals(1, AmazonInput.isRemoteConnected());
		assertEquals(0, AmazonInput.isControllerConnected());

		plug(12, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK, InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);
		assertEquals(1, AmazonInput.isControllerConnected());

		assertEquals(MotionEvent.AXIS_Z, AmazonInput.getAxisRightHorizontal());
		assertEquals(MotionEvent.AXIS_RZ, AmazonInput.getAxisRightVertical());
		assertEquals(KeyEvent.KEYCODE_BUTTON_A, AmazonInput.getAKeyCode());
		assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, AmazonInput.getPlayPauseKeyCode());
	}

	@Test
	public void devicesMissingPartOfTheRuleAreNotCounted() {
		// Each device lacks one part of a rule: an alphabetic keyboard, no joystick source, or no
		// gamepad source and no keyboard.
		plug(21, InputDevice.SOURCE_DPAD | InputDevice.SOURCE_KEYBOARD, InputDevice.KEYBOARD_TYPE_ALPHABETIC);
		plug(22, InputDevice.SOURCE_GAMEPAD, InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);
		plug(23, InputDevice.SOURCE_JOYSTICK, InputDevice.KEYBOARD_TYPE_NONE);
		assertEquals(0, AmazonInput.isRemoteConnected());
		assertEquals(0, AmazonInput.isControllerConnected());
	}
}
