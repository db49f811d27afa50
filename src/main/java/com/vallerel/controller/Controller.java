package com.vallerel.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.InputDevice;

import java.util.List;

/**
 * The game's side of the Multi-Controller service: create it for an Activity, init() to bind the
 * service, showLobby to let players connect, the getters to read each controller (ids 1 to 4), and
 * exit() when done.
 */
public final class Controller {

    final Context mContext;
    IControllerService mService;
    /**
     * Listeners of the service's legacy events. VirtualDeviceManager puts its legacy listener in
     * slot 0 when the service is too old for virtual listeners.
     */
    final ControllerListener[] mListeners = new ControllerListener[1];
    LobbyDialog mLobby;
    private final VirtualDeviceManager mDeviceManager;
    /**
     * Records whether bindService accepted the bind; exit() unbinds only then, since unbinding a
     * connection that was never bound throws.
     */
    private boolean mIsBound = false;

    public Controller(Context context) {
        mContext = context;
        mDeviceManager = new VirtualDeviceManager(this);
    }

    /**
     * Binds the service that answers the action, if one is installed; the device cache starts
     * once it is connected.
     */
    public void init() {
        // The action string is also the service's interface descriptor.
        Intent intent = new Intent("com.vallerel.controller.IControllerService");
        // A service intent must be explicit, so the component that answers the action is named.
        List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(intent, 0);
        // Without a matching service nothing binds, and the service calls answer their defaults.
        if (!services.isEmpty()) {
            // With several matches, the first one the package manager lists is taken.
            ServiceInfo info = services.get(0).serviceInfo;
            intent.setClassName(info.packageName, info.name);
            // BIND_AUTO_CREATE starts the service if needed; mService is set later, in
            // onServiceConnected.
            mIsBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Closes the lobby and its alerts, stops the device cache and unbinds the service.
     */
    public void exit() {
        if (mLobby != null) {
            mLobby.kill();
        }
        // Stopped before the unbind and before mService is cleared, so the device cache can still
        // reach the service.
        mDeviceManager.stop();
        if (mIsBound) {
            mContext.unbindService(mConnection);
            mIsBound = false;
        }
        mService = null;
    }

    /**
     * Shows the lobby, which reports to the listener when it shows and when it exits.
     */
    public void showLobby(ControllerDialogListener listener) {
        // One lobby is reused across calls; only its listener is replaced.
        if (mLobby == null) {
            mLobby = new LobbyDialog(mContext, this);
        }
        mLobby.setDialogListener(listener);
        mLobby.showLobby();
    }

    /**
     * ACTION_DOWN while the key is held down, ACTION_UP otherwise.
     */
    public int getKeyCode(int controllerId, int keyCode) {
        // An id outside 0 to maxDevices - 1 reads as a released key instead of indexing past
        // mDevices.
        if (controllerId < 0 || controllerId >= VirtualDeviceManager.maxDevices) {
            return android.view.KeyEvent.ACTION_UP;
        }
        return mDeviceManager.mDevices[controllerId].getKeyCode(keyCode);
    }

    public float getAxisValue(int controllerId, int axis) {
        if (controllerId < 0 || controllerId >= VirtualDeviceManager.maxDevices) {
            // An id out of range reads as a centred axis.
            return 0.0f;
        }
        return mDeviceManager.mDevices[controllerId].getAxisValue(axis);
    }

    /**
     * State 1 is the connection (1 connected), state 4 the controller type (0 standard).
     */
    public int getState(int controllerId, int state) {
        if (controllerId < 0 || controllerId >= VirtualDeviceManager.maxDevices) {
            // An id out of range reads as state 0.
            return 0;
        }
        return mDeviceManager.mDevices[controllerId].getState(state);
    }

    /**
     * Info 1 is the number of paired controllers, info 2 the number connected; 0 without a
     * service.
     */
    int getInfo(int info) {
        try {
            // A dead service (RemoteException) answers the same default as no service.
            return (mService != null) ? mService.getInfo(info) : 0;
        } catch (RemoteException e) {
            return 0;
        }
    }

    /**
     * "OK", the service's error message, or null without a service.
     */
    String getModeStatus(int mode) {
        try {
            return (mService != null) ? mService.getModeStatus(mode) : null;
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * Answers the limit the service accepted. Without a service nothing limits it, so the
     * requested one comes back.
     */
    int setMaxPlayers(int max) {
        try {
            // A failed call also hands back the requested limit.
            return (mService != null) ? mService.setMaxPlayers(max) : max;
        } catch (RemoteException e) {
            return max;
        }
    }

    /**
     * Ignored without a service or when the call fails.
     */
    void switchID(int controllerId1, int controllerId2) {
        try {
            if (mService != null) {
                mService.switchID(controllerId1, controllerId2);
            }
        } catch (RemoteException e) { }
    }

    /**
     * The service's version; 0 (the legacy service) when it cannot tell.
     */
    int updateServiceVersion() {
        // Asked of the service on each call, not cached.
        try {
            return (mService != null) ? mService.getServiceVersion() : 0;
        } catch (RemoteException e) {
            return 0;
        }
    }

    /**
     * Registers mListener with the service when slot 0 holds a listener.
     */
    void registerListener() {
        try {
            // An empty slot 0 means virtual listeners are in use, so nothing is registered here.
            if (mService != null && mListeners[0] != null) {
                mService.registerListener(mListener);
            }
        } catch (RemoteException e) { }
    }

    void unregisterListener() {
        try {
            if (mService != null) {
                // Sent whether or not slot 0 holds a listener.
                mService.unregisterListener(mListener);
            }
        } catch (RemoteException e) { }
    }

    boolean isDialogShowing() {
        return mLobby != null && mLobby.isShowing();
    }

    /**
     * A controller in HID mode shows up as a gamepad or joystick input device of its own, outside
     * the service.
     */
    boolean isHidConnected() {
        for (int id : InputDevice.getDeviceIds()) {
            // getDevice can answer null for a device removed after the id list was read.
            InputDevice device = InputDevice.getDevice(id);
            if (device != null && isHidSource(device.getSources())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the keys of HID controllers, so they cannot steer the lobby: the lobby is steered
     * through the service.
     */
    boolean onHidKeyEvent(android.view.KeyEvent event) {
        // True consumes the event, so gamepad or joystick keys never reach the lobby.
        return isHidSource(event.getSource());
    }

    boolean onHidMotionEvent(android.view.MotionEvent event) {
        return isHidSource(event.getSource());
    }

    private static boolean isHidSource(int source) {
        // Every bit of the source class must match: SOURCE_GAMEPAD is 0x401, so a keyboard (0x101)
        // shares bit 0x1 and still fails.
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /**
     * The binder a legacy service reports to; it hands each event to the listeners in mListeners.
     */
    private final IVirtualListener.Stub mListener = new IVirtualListener.Stub() {
        @Override
        public void onKeyEvent(int source, int code, int action) {
            // Empty slots are skipped; each listener gets an event object of its own.
            for (ControllerListener listener : mListeners) {
                if (listener != null) {
                    listener.onKeyEvent(new KeyEvent(source, code, action));
                }
            }
        }

        @Override
        public void onMotionEvent(int source, float[] values) {
            for (ControllerListener listener : mListeners) {
                if (listener != null) {
                    listener.onMotionEvent(new MotionEvent(source, values));
                }
            }
        }

        @Override
        public void onStateEvent(int source, int state, int action) {
            for (ControllerListener listener : mListeners) {
                if (listener != null) {
                    listener.onStateEvent(new StateEvent(source, state, action));
                }
            }
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // In the same process this is the service object itself; otherwise it is a Proxy over
            // the binder.
            mService = IControllerService.Stub.asInterface(service);
            // The device cache starts only once the service is connected.
            mDeviceManager.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared first, so stop() only resets the registration for a later start().
            mService = null;
            mDeviceManager.stop();
        }
    };
}
