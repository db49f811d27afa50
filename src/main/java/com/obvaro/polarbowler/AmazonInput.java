/*
 * Queries the connected input devices and exposes Android axis and key code constants as static
 * int getters. The two detection methods scan the device IDs, stop at the first match, and report
 * 1 for found and 0 otherwise, so callers get an int flag instead of a boolean. The getters only
 * return fixed MotionEvent and KeyEvent constants. This lets a caller compare raw values, such as
 * the key codes the activity sends, without those classes.
 */
package com.obvaro.polarbowler;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class AmazonInput
{
	public static int isRemoteConnected()	{
		int remoteConnected = 0;
		
		InputDevice device = null;
		int[] deviceIds = InputDevice.getDeviceIds();
		
		// With no devices at all the method answers 0 without looping.
		if (deviceIds == null || deviceIds.length == 0) {
			return 0;
		}
		
		boolean found = false;
		
		// The loop ends at the first match, so device then holds the matching device.
		for (int i=0; i < deviceIds.length && !found; i++) {
			// getDevice returns null for a device removed since getDeviceIds; it is skipped.
			device = InputDevice.getDevice(deviceIds[i]);
			
			// A remote must report D-pad among its sources and a non-alphabetic keyboard type. A
			// full keyboard with arrow keys has an alphabetic type and does not count.
			if (device != null && (device.getSources() & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD &&
					device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC) {
				found = true;
			}
		}
		
		if (device != null && found) {
			remoteConnected = 1;
		}
		
		return remoteConnected;
	}
	
	public static int isControllerConnected() {
		int controllerConnected = 0;
		
		InputDevice device = null;
		int[] deviceIds = InputDevice.getDeviceIds();
		
		if (deviceIds == null || deviceIds.length == 0) {
			return 0;
		}
		
		boolean found = false;
		
		for (int i=0; i < deviceIds.length && !found; i++) {
			device = InputDevice.getDevice(deviceIds[i]);
			
			int controllerSources = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;
			// Both the gamepad and joystick bits must be set; a device reporting only one of them
			// is not counted as a controller.
			if (device != null && (device.getSources() & controllerSources) == controllerSources) {
				found = true;
			}
		}
		
		if (device != null && found) {
			controllerConnected = 1;
		}
		
		return controllerConnected;
	}
	
	public static void launchGameCircle(){
	}
	
	/**
	 * Like the getters below, this returns a framework constant unchanged, so the caller can match
	 * it against raw axis indexes or key codes.
	 */
	public static int getAxisHorizontal() {
		return MotionEvent.AXIS_X;
	}
	
	public static int getAxisVertical() {
		return MotionEvent.AXIS_Y;
	}
	
	/**
	 * The right stick maps to the Z and RZ axes, the same axes the activity sends as "ZMotion" and
	 * "RZMotion"; the hat axes are the D-pad.
	 */
	public static int getAxisRightHorizontal() {
		return MotionEvent.AXIS_Z;
	}
	
	public static int getAxisRightVertical() {
		return MotionEvent.AXIS_RZ;
	}
	
	public static int getMenuKeyCode() {
		return KeyEvent.KEYCODE_MENU;
	}
	
	public static int getBackKeyCode() {
		return KeyEvent.KEYCODE_BACK;
	}
	
	public static int getPlayPauseKeyCode() {
		return KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
	}
	
	public static int getRewindKeyCode() {
		return KeyEvent.KEYCODE_MEDIA_REWIND;
	}

	public static int getForwardKeyCode() {
		return KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
	}
	
	public static int getDpadUpKeyCode() {
		return KeyEvent.KEYCODE_DPAD_UP;
	}
	
	public static int getDpadDownKeyCode() {
		return KeyEvent.KEYCODE_DPAD_DOWN;
	}
	
	public static int getDpadLeftKeyCode() {
		return KeyEvent.KEYCODE_DPAD_LEFT;
	}
	
	public static int getDpadRightKeyCode() {
		return KeyEvent.KEYCODE_DPAD_RIGHT;
	}
	
	public static int getDpadCenterKeyCode() {
		return KeyEvent.KEYCODE_DPAD_CENTER;
	}
	
	public static int getXKeyCode() {
		return KeyEvent.KEYCODE_BUTTON_X;
	}
	
	public static int getYKeyCode() {
		return KeyEvent.KEYCODE_BUTTON_Y;
	}
	
	public static int getAKeyCode() {
		return KeyEvent.KEYCODE_BUTTON_A;
	}
	
	public static int getBKeyCode() {
		return KeyEvent.KEYCODE_BUTTON_B;
	}
}
