/*
 * Keeps per-controller values in local arrays so reads need no service call. Writes map Android
 * key codes and MotionEvent axes onto compact slots from KeyIndex and AxisIndex; unmapped codes
 * are dropped on write and read back as released or 0. A state event for property 1 triggers
 * onConnect, which pulls every state and, when property 1 is 1, all keys and axes as well.
 * Otherwise, or when a service call fails, the arrays are reset.
 */
package com.vallerel.controller;

import android.os.RemoteException;
import android.view.KeyEvent;

import java.util.Arrays;

/**
 * Local cache of one controller's keys, axes and state, mirrored from the service. A key value of
 * KeyEvent.ACTION_UP means released, matching what reset() writes.
 */
final class VirtualDevice {

	/**
	 * The device id is passed unchanged to every service call.
	 */
	final Controller mController;
	final int mId;
	/**
	 * Indexed by AxisIndex positions, not by MotionEvent axis constants.
	 */
	float[] mAxis = new float[AxisIndex.SIZE];
	/**
	 * Indexed by KeyIndex positions; holds the last action received for each key.
	 */
	int[] mKey = new int[KeyIndex.SIZE];
	/**
	 * Indexed directly by state property number.
	 */
	int[] mState = new int[StateIndex.SIZE];

	public VirtualDevice(int id, Controller controller) {
		mId = id;
		mController = controller;
	}

	/**
	 * Puts the arrays back to a disconnected look: axes 0, keys released and states 0.
	 */
	void reset() {
		Arrays.fill(mAxis, 0.0f);
		Arrays.fill(mKey, KeyEvent.ACTION_UP);
		Arrays.fill(mState, 0);
	}

	void onConnect() {
		// Without a bound service, the cache keeps whatever values it already has.
		if (mController.mService == null) {
			return;
		}
		try {
			// All states are fetched first, because mState[1] decides whether keys and axes are
			// fetched at all.
			for (int i = 0; i < mState.length; i++) {
				mState[i] = mController.mService.getState(mId, i);
			}
			// When property 1 is not 1, reset also wipes the states just fetched.
			if (mState[1] != 1) {
				reset();
				return;
			}
			mKey[KeyIndex.KEYCODE_BUTTON_A] = mController.mService.getKeyCode(mId, KeyEvent.KEYCODE_BUTTON_A);
			mKey[KeyIndex.KEYCODE_BUTTON_B] = mController.mService.getKeyCode(mId, KeyEvent.KEYCODE_BUTTON_B);
			mKey[KeyIndex.KEYCODE_BUTTON_X] = mController.mService.getKeyCode(mId, KeyEvent.KEYCODE_BUTTON_X);
			mKey[KeyIndex.KEYCODE_BUTTON_Y] = mController.mService.getKeyCode(mId, KeyEvent.KEYCODE_BUTTON_Y);
			mKey[KeyIndex.KEYCODE_BUTTON_L1] = mController.mService.getKeyCode(mId, KeyEvent.KEYCODE_BUTTON_L1);
			mKey[KeyIndex.KEYCODE_BUTTON_L2] = mController.mService.getKeyCode(mId, KeyEvent.KEYCODE_BUTTON_L2);
			mKey[KeyIndex.KEYCODE_BUTTON_R1] = mController.mService.getKeyCode(mId, KeyEvent.KEYCODE_BUTTON_R1);
			mKey[KeyIndex.KEYCODE_BUTTON_R2] = mController.mService.getKeyCode(mId, KeyEvent.KEYCODE_BUTTON_R2);
			mKey[KeyIndex.KEYCODE_BUTTON_SELECT] = mController.mService.getKeyCode(mId, KeyEvent.KEYCODE_BUTTON_SELECT);
			mKey[KeyIndex.KEYCODE_BUTTON_START] = mController.mService.getKeyCode(mId, KeyEvent.KEYCODE_BUTTON_START);
			mKey[KeyIndex.KEYCODE_BUTTON_THUMBL] = mController.mService.getKeyCode(mId, KeyEvent.KEYCODE_BUTTON_THUMBL);
			mKey[KeyIndex.KEYCODE_BUTTON_THUMBR] = mController.mService.getKeyCode(mId, KeyEvent.KEYCODE_BUTTON_THUMBR);
			mKey[KeyIndex.KEYCODE_DPAD_DOWN] = mController.mService.getKeyCode(mId, KeyEvent.KEYCODE_DPAD_DOWN);
			mKey[KeyIndex.KEYCODE_DPAD_LEFT] = mController.mService.getKeyCode(mId, KeyEvent.KEYCODE_DPAD_LEFT);
			mKey[KeyIndex.KEYCODE_DPAD_UP] = mController.mService.getKeyCode(mId, KeyEvent.KEYCODE_DPAD_UP);
			mKey[KeyIndex.KEYCODE_DPAD_RIGHT] = mController.mService.getKeyCode(mId, KeyEvent.KEYCODE_DPAD_RIGHT);

			mAxis[AxisIndex.AXIS_X] = mController.mService.getAxisValue(mId, android.view.MotionEvent.AXIS_X);
			mAxis[AxisIndex.AXIS_Y] = mController.mService.getAxisValue(mId, android.view.MotionEvent.AXIS_Y);
			mAxis[AxisIndex.AXIS_Z] = mController.mService.getAxisValue(mId, android.view.MotionEvent.AXIS_Z);
			mAxis[AxisIndex.AXIS_RZ] = mController.mService.getAxisValue(mId, android.view.MotionEvent.AXIS_RZ);
			mAxis[AxisIndex.AXIS_LTRIGGER] = mController.mService.getAxisValue(mId, android.view.MotionEvent.AXIS_LTRIGGER);
			mAxis[AxisIndex.AXIS_RTRIGGER] = mController.mService.getAxisValue(mId, android.view.MotionEvent.AXIS_RTRIGGER);

		} catch (RemoteException e) {
			// A failed call can leave the arrays partly refreshed, so everything is reset.
			reset();
		}
	}

	/**
	 * Translates an Android key code to its KeyIndex slot and reads it under the mKey lock.
	 */
	public int getKeyCode(int key) {
		synchronized(mKey) {
			switch(key) {
				case KeyEvent.KEYCODE_BUTTON_A:
					return mKey[KeyIndex.KEYCODE_BUTTON_A];
				case KeyEvent.KEYCODE_BUTTON_B:
					return mKey[KeyIndex.KEYCODE_BUTTON_B];
				case KeyEvent.KEYCODE_BUTTON_X:
					return mKey[KeyIndex.KEYCODE_BUTTON_X];
				case KeyEvent.KEYCODE_BUTTON_Y:
					return mKey[KeyIndex.KEYCODE_BUTTON_Y];
				case KeyEvent.KEYCODE_BUTTON_L1:
					return mKey[KeyIndex.KEYCODE_BUTTON_L1];
				case KeyEvent.KEYCODE_BUTTON_L2:
					return mKey[KeyIndex.KEYCODE_BUTTON_L2];
				case KeyEvent.KEYCODE_BUTTON_R1:
					return mKey[KeyIndex.KEYCODE_BUTTON_R1];
				case KeyEvent.KEYCODE_BUTTON_R2:
					return mKey[KeyIndex.KEYCODE_BUTTON_R2];
				case KeyEvent.KEYCODE_BUTTON_SELECT:
					return mKey[KeyIndex.KEYCODE_BUTTON_SELECT];
				case KeyEvent.KEYCODE_BUTTON_START:
					return mKey[KeyIndex.KEYCODE_BUTTON_START];
				case KeyEvent.KEYCODE_BUTTON_THUMBL:
					return mKey[KeyIndex.KEYCODE_BUTTON_THUMBL];
				case KeyEvent.KEYCODE_BUTTON_THUMBR:
					return mKey[KeyIndex.KEYCODE_BUTTON_THUMBR];
				case KeyEvent.KEYCODE_DPAD_DOWN:
					return mKey[KeyIndex.KEYCODE_DPAD_DOWN];
				case KeyEvent.KEYCODE_DPAD_LEFT:
					return mKey[KeyIndex.KEYCODE_DPAD_LEFT];
				case KeyEvent.KEYCODE_DPAD_UP:
					return mKey[KeyIndex.KEYCODE_DPAD_UP];
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					return mKey[KeyIndex.KEYCODE_DPAD_RIGHT];
				default:
					 // Key codes outside the mapped set report as released.
					 return KeyEvent.ACTION_UP;
			}
		}
		
	}

	/**
	 * Translates a MotionEvent axis to its AxisIndex slot under the mAxis lock; unmapped axes read
	 * 0.
	 */
	public float getAxisValue(int axis) {
		synchronized(mAxis) {
			switch(axis) {
			case android.view.MotionEvent.AXIS_X:
				return mAxis[AxisIndex.AXIS_X];
			case android.view.MotionEvent.AXIS_Y:
				return mAxis[AxisIndex.AXIS_Y];
			case android.view.MotionEvent.AXIS_Z:
				return mAxis[AxisIndex.AXIS_Z];
			case android.view.MotionEvent.AXIS_RZ:
				return mAxis[AxisIndex.AXIS_RZ];
			case android.view.MotionEvent.AXIS_LTRIGGER:
				return mAxis[AxisIndex.AXIS_LTRIGGER];
			case android.view.MotionEvent.AXIS_RTRIGGER:
				return mAxis[AxisIndex.AXIS_RTRIGGER];
			default:
				return 0.0f;
			}
		}
	}

	/**
	 * Reads only properties 1 through SIZE-1; property 0 and values out of range return 0.
	 */
	public int getState(int property) {
		synchronized(mState) {
			if (property > 0 && property < mState.length) {
				return mState[property];
			} else {
				return 0;
			}
		}
	}

	/**
	 * Stores the action in the key's KeyIndex slot; unmapped key codes are ignored.
	 */
	public void onKeyEvent(int key, int action) {
		switch(key) {
			case KeyEvent.KEYCODE_BUTTON_A:
				mKey[KeyIndex.KEYCODE_BUTTON_A] = action;
				break;
			case KeyEvent.KEYCODE_BUTTON_B:
				mKey[KeyIndex.KEYCODE_BUTTON_B] = action;
				break;
			case KeyEvent.KEYCODE_BUTTON_X:
				mKey[KeyIndex.KEYCODE_BUTTON_X] = action;
				break;
			case KeyEvent.KEYCODE_BUTTON_Y:
				mKey[KeyIndex.KEYCODE_BUTTON_Y] = action;
				break;
			case KeyEvent.KEYCODE_BUTTON_L1:
				mKey[KeyIndex.KEYCODE_BUTTON_L1] = action;
				break;
			case KeyEvent.KEYCODE_BUTTON_L2:
				mKey[KeyIndex.KEYCODE_BUTTON_L2] = action;
				break;
			case KeyEvent.KEYCODE_BUTTON_R1:
				mKey[KeyIndex.KEYCODE_BUTTON_R1] = action;
				break;
			case KeyEvent.KEYCODE_BUTTON_R2:
				mKey[KeyIndex.KEYCODE_BUTTON_R2] = action;
				break;
			case KeyEvent.KEYCODE_BUTTON_SELECT:
				mKey[KeyIndex.KEYCODE_BUTTON_SELECT] = action;
				break;
			case KeyEvent.KEYCODE_BUTTON_START:
				mKey[KeyIndex.KEYCODE_BUTTON_START] = action;
				break;
			case KeyEvent.KEYCODE_BUTTON_THUMBL:
				mKey[KeyIndex.KEYCODE_BUTTON_THUMBL] = action;
				break;
			case KeyEvent.KEYCODE_BUTTON_THUMBR:
				mKey[KeyIndex.KEYCODE_BUTTON_THUMBR] = action;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				mKey[KeyIndex.KEYCODE_DPAD_DOWN] = action;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				mKey[KeyIndex.KEYCODE_DPAD_LEFT] = action;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				mKey[KeyIndex.KEYCODE_DPAD_UP] = action;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				mKey[KeyIndex.KEYCODE_DPAD_RIGHT] = action;
				break;
			default:
				break;
		}
	}

	/**
	 * Copies the six tracked axes from the event into AxisIndex order.
	 */
	public void onMotionEvent(MotionEvent event) {
		mAxis[AxisIndex.AXIS_X] = event.getAxisValue(android.view.MotionEvent.AXIS_X);
		mAxis[AxisIndex.AXIS_Y] = event.getAxisValue(android.view.MotionEvent.AXIS_Y);
		mAxis[AxisIndex.AXIS_Z] = event.getAxisValue(android.view.MotionEvent.AXIS_Z);
		mAxis[AxisIndex.AXIS_RZ] = event.getAxisValue(android.view.MotionEvent.AXIS_RZ);
		mAxis[AxisIndex.AXIS_LTRIGGER] = event.getAxisValue(android.view.MotionEvent.AXIS_LTRIGGER);
		mAxis[AxisIndex.AXIS_RTRIGGER] = event.getAxisValue(android.view.MotionEvent.AXIS_RTRIGGER);
	}

	/**
	 * Copies by position, so axes must already be in AxisIndex order. Extra entries are ignored,
	 * and a shorter array leaves the tail unchanged. Example: 4 values fill X, Y, Z and RZ only.
	 */
	public void onMotionEvent(float[] axes) {
		int len = Math.min(mAxis.length, axes.length);
		System.arraycopy(axes, 0, mAxis, 0, len);
	}

	/**
	 * Property values at or beyond SIZE are ignored. For property 1, onConnect then replaces the
	 * stored value with the service's.
	 */
	public void onStateEvent(int property, int action) {
		if (property < mState.length) {
			mState[property] = action;
			// a connection state change reloads the whole device state
			if (property == 1) {
				onConnect();
			}
		}
	}

	/**
	 * Slot positions in mAxis and in the float arrays given to onMotionEvent(float[]);
	 * LobbyManager reads AXIS_X and AXIS_Y from those arrays.
	 */
	static class AxisIndex {
		static final int AXIS_LTRIGGER = 4;
		static final int AXIS_RTRIGGER = 5;
		static final int AXIS_RZ = 3;
		static final int AXIS_X = 0;
		static final int AXIS_Y = 1;
		static final int AXIS_Z = 2;
		static final int SIZE = 6;
	}

	/**
	 * Slot positions 0 to 15 in mKey; they are separate from the KeyEvent code values.
	 */
	static class KeyIndex {
		static final int KEYCODE_BUTTON_A = 4;
		static final int KEYCODE_BUTTON_B = 5;
		static final int KEYCODE_BUTTON_L1 = 8;
		static final int KEYCODE_BUTTON_L2 = 10;
		static final int KEYCODE_BUTTON_R1 = 9;
		static final int KEYCODE_BUTTON_R2 = 11;
		static final int KEYCODE_BUTTON_SELECT = 15;
		static final int KEYCODE_BUTTON_START = 14;
		static final int KEYCODE_BUTTON_THUMBL = 12;
		static final int KEYCODE_BUTTON_THUMBR = 13;
		static final int KEYCODE_BUTTON_X = 6;
		static final int KEYCODE_BUTTON_Y = 7;
		static final int KEYCODE_DPAD_DOWN = 1;
		static final int KEYCODE_DPAD_LEFT = 2;
		static final int KEYCODE_DPAD_RIGHT = 3;
		static final int KEYCODE_DPAD_UP = 0;
		static final int SIZE = 16;
	}

	/**
	 * Number of state properties held in mState.
	 */
	static class StateIndex {
		static final int SIZE = 5;
	}

}
