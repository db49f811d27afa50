/*
 * Drives a lobby dialog for up to four game controllers. It keeps a target player count, asks the
 * controller service to accept that many devices, and derives a status and an action flag for each
 * slot that the dialog reads when it refreshes. Controller input arrives through onKeyEvent,
 * onMotionEvent and onStateEvent. State events recompute the slot states; the first state event
 * after construction or resume also settles the target and picks the controlling device. Only the
 * controlling device navigates: its D-pad and stick become D-pad key events on the dialog's input
 * connection, and its A button clicks the focused view.
 */
package com.vallerel.controller;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.RemoteException;
import android.view.inputmethod.BaseInputConnection;

import java.util.List;

class LobbyManager {
	/**
	 * Slot status codes stored in mControllerStatus and returned by getControllerState.
	 */
	static final int STATUS_CONNECTED = 0;
	static final int STATUS_CONNECTING = 1;
	static final int STATUS_INACTIVE = 2;
	static final int STATUS_SWITCHING = 3;
	static final int STATUS_DISABLED = 4;

	BaseInputConnection inputConnection;
	/**
	 * View index of the first slot picked in switch mode, or -1 while no slot is picked.
	 */
	private int mInitSwitchId = -1;
	/**
	 * Number of players the lobby waits for; the add, remove and set methods keep it between 1 and
	 * mMaxAllowedPlayers.
	 */
	private int mPlayerTarget = 4;
	private int mConnectedDevices = 0;
	/**
	 * Controller id (1 to 4) whose input navigates the lobby, or -1 when none reports connected.
	 */
	private int mControllingDevice = -1;
	private int[] mControllerStatus = { STATUS_DISABLED, STATUS_DISABLED,
			STATUS_DISABLED, STATUS_DISABLED };

	private int mMaxAllowedPlayers = 4;
	/**
	 * One-based position of the highest slot found connected in the last updateControllerStates
	 * pass, or 0 when there is none; canSwitch needs it above 1, meaning some slot past the first
	 * is connected.
	 */
	private int mHighestConnected = 0;
	/**
	 * Edge latches: a held stick sends one D-pad press and sends no more until it returns inside
	 * the threshold.
	 */
	private boolean mAXWasPressed = false;
	private boolean mAYWasPressed = false;
	private boolean[] mControllerHasAction = new boolean[4];
	private LobbyDialog mLobby;
	Controller mController;
	boolean mHandledFirstStatus = false;
	boolean mIsActive = true;
	boolean mSwitchMode = false;
	boolean mIsPaused = false;
	boolean mIsRegistered = false;
	String mStateMessage = "Service Not Found";

	LobbyManager(LobbyDialog lobbyDialog, Controller controller) {
		mLobby = lobbyDialog;
		mController = controller;
		// Starts at four players, then lowers the target to the paired count, with a floor of 1.
		setLobbyMax(4);
	}

	/**
	 * Raises the target by one, capped at mMaxAllowedPlayers. If the new target exceeds the paired
	 * count, it steps back (floor 1) and shows the pairing alert. Example: max 4, paired 2, target
	 * 2 gives 3, which exceeds 2, so the target returns to 2 and the alert shows.
	 */
	final void addPlayer() {
		mPlayerTarget++;
		if (mPlayerTarget > mMaxAllowedPlayers)
			mPlayerTarget = mMaxAllowedPlayers;
		else if (mPlayerTarget > getPairedDevices()) {
			mPlayerTarget--;
			if (mPlayerTarget < 1)
				mPlayerTarget = 1;
			mLobby.mDeviceAlert.show(LobbyAlertDialog.STATE_PAIR);
		}
		setServiceMax(mPlayerTarget);
		updateControllerStates();
		sendRefresh();
	}

	/**
	 * The first pick is cleared before the swap so the following update no longer marks that slot
	 * as switching. If no slot past the first stays connected, switch mode ends and the service
	 * max returns to the target.
	 */
	private void confirmSwitching(int viewId) {
		int firstId = mInitSwitchId;
		mInitSwitchId = -1;
		switchControllers(firstId, viewId);
		updateControllerStates();
		if (!canSwitch()) {
			setServiceMax(mPlayerTarget);
			mSwitchMode = false;
		}
		mLobby.switchViews(firstId, viewId);
	}

	final boolean connectionComplete() {
		return mConnectedDevices >= mPlayerTarget;
	}

	final boolean controllerHasAction(int id) {
		return mControllerHasAction[id];
	}

	final int getConnectedDevices() {
		return mController.getInfo(2);
	}

	final int getControllerState(int id) {
		return mControllerStatus[id];
	}

	final int getControllerType(int id) {
		return mController.getState(id, 4);
	}

	final boolean isHidConnected() {
		return mController.isHidConnected();
	}

	final int getMaxPlayers() {
		return mMaxAllowedPlayers;
	}

	final boolean canSwitch() {
		return mHighestConnected > 1;
	}

	final int getPairedDevices() {
		return mController.getInfo(1);
	}

	final int getPlayerTarget() {
		return mPlayerTarget;
	}

	/**
	 * Sets the status text and mIsActive. The text reads loading until the first state event is
	 * handled. It is the default error when the service gives no status, and the service's own
	 * text when that text is not "OK". Otherwise it reads switching, connecting or ready.
	 * updateControllerStates disables every slot when mIsActive is false.
	 */
	final void setMessage() {
		if (!mHandledFirstStatus) {
			mStateMessage = LobbyAssets.INFO_LOADING;
			mIsActive = true;
			return;
		} else {
			String modeStatus = mController
					.getModeStatus(1);
			if (modeStatus == null) {
				mStateMessage = LobbyAssets.DEFAULT_ERROR;
				mIsActive = false;
			} else if (!modeStatus.equals("OK")) {
				// an empty status keeps the previous message
				if (!modeStatus.equals(""))
					mStateMessage = modeStatus;
				mIsActive = false;
			} else {
				mIsActive = true;
				if (mSwitchMode)
					mStateMessage = LobbyAssets.INFO_SWITCHING;
				else {
					// This uses mConnectedDevices from the previous pass, because
					// updateControllerStates calls setMessage before it reloads the count.
					if (mConnectedDevices < mPlayerTarget)
						mStateMessage = LobbyAssets.INFO_CONNECTING;
					else
						mStateMessage = LobbyAssets.INFO_READY;
				}
			}
		}
	}

	/**
	 * The service answers with the max it accepted. Only a smaller answer lowers the lobby max and
	 * clips the target. Example: asking for 4 and getting 2 sets the max to 2 and the target to
	 * min(target, 2). An equal or larger answer changes nothing here.
	 */
	final void setServiceMax(int newMax) {
		int acceptedMax = mController.setMaxPlayers(newMax);
		if (acceptedMax < newMax) {
			mMaxAllowedPlayers = acceptedMax;
			mPlayerTarget = Math.min(mPlayerTarget, acceptedMax);
			sendRefresh();
		}
	}

	/**
	 * Asks the service for one player while paused and closes both dialogs; onResume pushes the
	 * target back.
	 */
	final void onPause() {
		setServiceMax(1);
		if (mLobby.isShowing()) {
			mLobby.dismiss();
		}
		if (mLobby.mDeviceAlert.isShowing()) {
			mLobby.mDeviceAlert.dismiss();
		}
		mIsPaused = true;
	}

	final void onResume() {
		mSwitchMode = false;
		// Clearing this makes the next state event rerun the first-status setup in onStateEvent.
		mHandledFirstStatus = false;
		mIsPaused = false;
		setServiceMax(mPlayerTarget);
		updateControllerStates();
	}

	final void removePlayer() {
		mPlayerTarget--;
		if (mPlayerTarget < 1)
			mPlayerTarget = 1;
		setServiceMax(mPlayerTarget);
		updateControllerStates();
		sendRefresh();
	}

	/**
	 * Clamps the amount to 1..4 and uses it as both max and target, then lowers the target to the
	 * paired count without going below 1. Example: 3 with 0 paired gives max 3 and target 1.
	 */
	final void setLobbyMax(int playerAmount) {
		if (playerAmount > 4)
			playerAmount = 4;
		else if (playerAmount < 1)
			playerAmount = 1;
		mMaxAllowedPlayers = playerAmount;
		mPlayerTarget = playerAmount;
		int paired = getPairedDevices();
		if (mPlayerTarget > paired) {
			mPlayerTarget = paired;
			if (mPlayerTarget < 1)
				mPlayerTarget = 1;
		}
	}

	final void setInputConnection(Dialog dialog) {
		inputConnection = new BaseInputConnection(dialog.getWindow()
				.getDecorView(), false);
	}

	// view indices are zero-based, controller ids start at 1
	final void switchControllers(int controller1, int controller2) {
		mController.switchID(controller1 + 1, controller2 + 1);
		// Keeps the controlling device attached to its slot when its id takes part in the swap.
		if (controller1 + 1 == mControllingDevice)
			mControllingDevice = controller2 + 1;
		else if (controller2 + 1 == mControllingDevice)
			mControllingDevice = controller1 + 1;
	}

	/**
	 * A first pick stores the slot, picking the same slot again cancels it, and picking another
	 * slot swaps the two.
	 */
	final void setSwitchId(int newSwitch) {
		if (mInitSwitchId == -1) {
			mInitSwitchId = newSwitch;
			updateControllerStates();
			sendRefresh();
		} else if (newSwitch == mInitSwitchId) {
			mInitSwitchId = -1;
			updateControllerStates();
			sendRefresh();
		} else {
			confirmSwitching(newSwitch);
		}
	}

	/**
	 * Entering switch mode needs a connected slot past the first and sets the service max to the
	 * connected count; leaving it restores the target. Any pending pick is dropped either way.
	 */
	final void toggleSwitchMode() {
		mInitSwitchId = -1;
		if (mSwitchMode) {
			setServiceMax(mPlayerTarget);
			mSwitchMode = false;
		} else if (mHighestConnected > 1) {
			setServiceMax(getConnectedDevices());
			mSwitchMode = true;
		}
		updateControllerStates();
		sendRefresh();
	}

	/**
	 * Walks the four slots in order. Connected slots become connected, or switching for the picked
	 * slot. The first leftToConnect unconnected slots become connecting, the rest below the max
	 * become inactive, and those beyond the max become disabled.
	 */
	final void updateControllerStates() {
		setMessage();
		mHighestConnected = 0;
		mConnectedDevices = getConnectedDevices();
		int numInactive = 0;
		// Example: target 3 with 1 connected leaves 2 slots shown as connecting; a negative
		// difference counts as 0.
		int leftToConnect = mPlayerTarget - mConnectedDevices;
		int index;
		if (leftToConnect < 0)
			leftToConnect = 0;
		index = 0;
		while (index < 4) {
			if (!mIsActive) {
				mControllerStatus[index] = STATUS_DISABLED;
				mControllerHasAction[index] = false;
			} else if (mController.getState(index + 1, 1) == 1) {
				if (index == mInitSwitchId) {
					mControllerStatus[index] = STATUS_SWITCHING;
				} else {
					mControllerStatus[index] = STATUS_CONNECTED;
				}
				mControllerHasAction[index] = mSwitchMode;
				mHighestConnected = index + 1;
			} else if (leftToConnect > 0) {
				mControllerStatus[index] = STATUS_CONNECTING;
				leftToConnect--;
				// Only the last connecting slot gets an action, and only when the target is at
				// least 2 outside switch mode.
				if (leftToConnect > 0 || mPlayerTarget < 2 || mSwitchMode) {
					mControllerHasAction[index] = false;
				} else {
					mControllerHasAction[index] = true;
				}
			} else if (index < mMaxAllowedPlayers) {
				mControllerStatus[index] = STATUS_INACTIVE;
				// Only the first inactive slot gets an action, and only while the target is below
				// the max outside switch mode.
				if (numInactive > 0 || mPlayerTarget == mMaxAllowedPlayers || mSwitchMode) {
					mControllerHasAction[index] = false;
				} else {
					mControllerHasAction[index] = true;
				}
				numInactive++;
			} else {
				mControllerStatus[index] = STATUS_DISABLED;
				mControllerHasAction[index] = false;
			}
			index++;
		}

		// While a pick is pending, the first slot before it that is not connected gets an action,
		// and the scan stops there.
		if (mSwitchMode && mInitSwitchId != -1) {
			index = 0;
			while (index < mInitSwitchId) {
				if (mControllerStatus[index] != STATUS_CONNECTED) {
					mControllerHasAction[index] = true;
					return;
				} 
				index++;
			}
		}
	}

	/**
	 * Picks the lowest id from 1 to 4 that reports property 1 as 1.
	 */
	final void setControllingDevice() {
		int i = 1;
		while (i < 5) {
			if (mController.getState(i, 1) == 1) {
				mControllingDevice = i;
				return;
			}
			i++;
		}
		mControllingDevice = -1;
	}

	/**
	 * Posting to the dialog's handler runs the refresh on that handler's thread rather than the
	 * caller's.
	 */
	void sendRefresh() {
		mLobby.mHandler.post(new Runnable() {
			@Override
			public void run() {
				mLobby.refresh();
			}
		});
	}
	
	/**
	 * Clicks the focused view of the device alert when it is showing and has focus, or else the
	 * lobby's focused view.
	 */
	void performClick() {
		mLobby.mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mLobby.mDeviceAlert.isShowing()
						&& mLobby.mDeviceAlert.getCurrentFocus() != null) {
					mLobby.mDeviceAlert.getCurrentFocus().performClick();
				} else if (mLobby.getCurrentFocus() != null) {
					mLobby.getCurrentFocus().performClick();
				}
			}
		});
	}

	/**
	 * Ids above 4 are ignored. The button state is true while any of A, B, X, Y, L1 or R1 is held.
	 */
	public void onKeyEvent(int id, int keyCode, int action) throws RemoteException {
		if (mLobby.isShowing() && id <= 4) {
			if (mController.getKeyCode(id, android.view.KeyEvent.KEYCODE_BUTTON_A) != android.view.KeyEvent.ACTION_DOWN
					&& mController.getKeyCode(id, android.view.KeyEvent.KEYCODE_BUTTON_B) != android.view.KeyEvent.ACTION_DOWN
					&& mController.getKeyCode(id, android.view.KeyEvent.KEYCODE_BUTTON_X) != android.view.KeyEvent.ACTION_DOWN
					&& mController.getKeyCode(id, android.view.KeyEvent.KEYCODE_BUTTON_Y) != android.view.KeyEvent.ACTION_DOWN
					&& mController.getKeyCode(id, android.view.KeyEvent.KEYCODE_BUTTON_L1) != android.view.KeyEvent.ACTION_DOWN
					&& mController.getKeyCode(id, android.view.KeyEvent.KEYCODE_BUTTON_R1) != android.view.KeyEvent.ACTION_DOWN) {
				mLobby.updateButtonState(id, false);
			} else {
				mLobby.updateButtonState(id, true);
			}
			// D-pad keys are forwarded with their own action, so both presses and releases reach
			// the dialog.
			if (id == mControllingDevice) {
				switch (keyCode) {
				case android.view.KeyEvent.KEYCODE_DPAD_UP:
				case android.view.KeyEvent.KEYCODE_DPAD_DOWN:
				case android.view.KeyEvent.KEYCODE_DPAD_LEFT:
				case android.view.KeyEvent.KEYCODE_DPAD_RIGHT :
					if (inputConnection != null) {
						inputConnection.sendKeyEvent(new android.view.KeyEvent(action, keyCode));
					}
					break;
				case android.view.KeyEvent.KEYCODE_BUTTON_A:
					// A click fires once per press, not again on release.
					if (action == android.view.KeyEvent.ACTION_DOWN){
						performClick();
					}
					break;
				default:
					break;
				}
			}
		}
	}

	public void onMotionEvent(int id, float[] motion) throws RemoteException {
		// Stick navigation applies only to the controlling device, and only when
		// getControllerType(id) is at least 1.
		if(mLobby.isShowing() && id == mControllingDevice && getControllerType(id) >= 1){
			checkXPress(motion[VirtualDevice.AxisIndex.AXIS_X]);
			checkYPress(motion[VirtualDevice.AxisIndex.AXIS_Y]);
		}
	}

	/**
	 * While the lobby is hidden, this only tracks the connected count and shows the disconnect
	 * alert when paused and a property-1 event shows a drop. While the lobby shows and HID is
	 * connected, it shows the HID alert. Otherwise it recomputes the slots whenever the count
	 * changes.
	 */
	public void onStateEvent(int id, int state, int action) throws RemoteException {
		if (!mLobby.isShowing()) {
			if(state == 1 && mConnectedDevices > getConnectedDevices()){
				mConnectedDevices = getConnectedDevices();
				if(mIsPaused){
					mLobby.showDisconnectAlert();
				}
			}
			mConnectedDevices = getConnectedDevices();
		} else if(isHidConnected()){
			mLobby.showHidAlert();
		} else{
			if(mConnectedDevices != getConnectedDevices()) {
				// A change in the device count cancels switch mode and restores the service max.
				if(mSwitchMode) {
					mSwitchMode = false;
					setServiceMax(mPlayerTarget);
				}
				mConnectedDevices = getConnectedDevices();
				updateControllerStates();
				sendRefresh();
			}
			// Handles the first status: hides the device alert, caps the target at the max when
			// more devices are connected than both allow, pushes the target, picks the controlling
			// device and checks compatibility.
			if(!mHandledFirstStatus){
				if(mLobby.mDeviceAlert.isShowing()) {
					mLobby.mDeviceAlert.hide();
				}
				if(mConnectedDevices > mPlayerTarget && mConnectedDevices > mMaxAllowedPlayers){
					mPlayerTarget = mMaxAllowedPlayers;
				}
				setServiceMax(mPlayerTarget);
				mHandledFirstStatus = true;
				updateControllerStates();
				setControllingDevice();

				if (mController.mService != null) {
					if (mController.updateServiceVersion() < 1) {
						mLobby.mHandler.post(new Runnable() {
							@Override
							public void run() {
								mLobby.showIncompatibleAlert();
							}
						});
					}
				} else {
					// With no bound service, the incompatible alert shows only when no installed
					// service answers this intent.
					Intent intent = new Intent("com.vallerel.controller.IControllerService");
					List<ResolveInfo> services = mController.mContext.getPackageManager().queryIntentServices(intent, 0);
					if (services.isEmpty()) {
						mLobby.showIncompatibleAlert();
					}
				}
				sendRefresh();
			} else if(mController.getState(mControllingDevice, 1) != 1){
				setControllingDevice();
			}
		}
	}

	/**
	 * Beyond ±0.9 it sends one DPAD_RIGHT or DPAD_LEFT down event per excursion. Example: 0.95
	 * then 0.97 sends a single RIGHT, and a later -0.5 re-arms the latch. No up event is sent.
	 */
	void checkXPress(float value) {
		if (value > 0.9f || value < -0.9f ) {
			if (!mAXWasPressed) {
				mAXWasPressed = true;
				if (inputConnection != null) {
					int keyCode = value > 0 ? android.view.KeyEvent.KEYCODE_DPAD_RIGHT : android.view.KeyEvent.KEYCODE_DPAD_LEFT;
					inputConnection.sendKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode));
				}
			}
		} else {
			mAXWasPressed = false;
		}
	}

	/**
	 * Same as checkXPress for the vertical axis: positive values send DPAD_DOWN and negative
	 * values send DPAD_UP.
	 */
	void checkYPress(float value) {
		if (value > 0.9f || value < -0.9f ) {
			if (!mAYWasPressed) {
				mAYWasPressed = true;
				if (inputConnection != null) {
					int keyCode = value > 0 ? android.view.KeyEvent.KEYCODE_DPAD_DOWN : android.view.KeyEvent.KEYCODE_DPAD_UP;
					inputConnection.sendKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode));
				}
			}
		} else {
			mAYWasPressed = false;
		}
	}
}
