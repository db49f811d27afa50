/*
 * Keeps a fixed table of VirtualDevice objects, one per controller id, and feeds them input events
 * from the Controller's service. start either registers a virtual listener with the service or
 * puts a LegacyListener in slot 0 of the controller's listener array, then marks every device
 * connected. stop undoes the registration. Both listeners drop events whose id falls outside the
 * table.
 */
package com.vallerel.controller;

import android.os.RemoteException;

/**
 * This is a hidden class. This class should not accessed directly by the users of this API.
 * @hide
 */
final class VirtualDeviceManager {

    /**
     * Sizes the device array at construction and bounds every incoming controller id, so with 8
     * the ids 0 to 7 are accepted.
     */
    static int maxDevices = 8;

    VirtualDeviceManager(Controller controller) {
        mController = controller;

        // Each slot gets a device built with its own index and reset before any event can arrive.
        mDevices = new VirtualDevice[maxDevices];
        for (int i = 0; i < mDevices.length; ++i) {
            mDevices[i] = new VirtualDevice(i, mController);
            mDevices[i].reset();
        }
    }

    void start() {
        // Repeated calls do nothing once registered, so the listener is not added twice.
        if ((mController.mService != null) && !isRegistered) {
            try {

                // use legacy listener if newer version is not supported
                if(mController.updateServiceVersion() > 0) {
                    // register for new service version
                    mController.mService.registerVirtualListener(mVirtualListener);
                    isRegistered = true;
                } else if(mController.mListeners[0] == null) {

                    if(mLegacyListener == null) {
                        mLegacyListener = new LegacyListener();
                    }

                    // Slot 0 is only swapped between unregisterListener and registerListener, the
                    // same order stop uses to clear it.
                    mController.unregisterListener();
                    mController.mListeners[0] = mLegacyListener;
                    mController.registerListener();
                    isRegistered = true;
                }
            } catch (RemoteException e) {
                // A remote failure leaves the manager unregistered, so a later start call can try
                // again.
                isRegistered = false;
            }

            // Runs whenever a service exists and nothing was registered before, even if
            // registration failed or slot 0 was already taken.
            init();
        }
    }

    void stop() {
        if (mController.mService != null) {
            try {
                // Called whichever path start took, and remote errors are ignored so the legacy
                // cleanup below still runs.
                mController.mService.unregisterVirtualListener(mVirtualListener);
            } catch(RemoteException e) { }
        }

        // Slot 0 is cleared only when this manager created a legacy listener.
        if(mLegacyListener != null) {
            mController.unregisterListener();
            mController.mListeners[0] = null;
            mController.registerListener();
            mLegacyListener = null;
        }

        isRegistered = false;
    }

    void init(){
        // treat all devices as connected when starting
        for(VirtualDevice device : mDevices) {
            device.onConnect();
        }
    }

    VirtualDevice[] mDevices;
    IVirtualListener.Stub mVirtualListener = new IVirtualListenerStub();
    LegacyListener mLegacyListener;

    boolean isRegistered = false;

    final Controller mController;

    class IVirtualListenerStub extends IVirtualListener.Stub {

        @Override
        public void onKeyEvent(int controllerId, int keyCode, int action)
                throws RemoteException {
                if (controllerId < 0 || controllerId >= maxDevices)
                    return;

                mDevices[controllerId].onKeyEvent(keyCode, action);

                // Key events reach the lobby manager only while the dialog is showing.
                if (mController.isDialogShowing()) {
                    mController.mLobby.mLobbyManager.onKeyEvent(controllerId, keyCode, action);
                }
        }

        @Override
        public void onMotionEvent(int controllerId, float[] axis) throws RemoteException {
            if (controllerId < 0 || controllerId >= maxDevices)
                return;

            // The clone keeps the stored axes apart from the caller's array.
            mDevices[controllerId].mAxis = axis.clone();

            if (mController.isDialogShowing()) {
                mController.mLobby.mLobbyManager.onMotionEvent(controllerId, axis);
            }
        }

        @Override
        public void onStateEvent(int controllerId, int state, int action) throws RemoteException {
            if (controllerId >= 0 && controllerId < maxDevices) {
                mDevices[controllerId].onStateEvent(state, action);
            }

            // Unlike key and motion events, state events go to the lobby whenever a lobby exists,
            // even for out-of-range ids.
            if (mController.mLobby != null) {
                mController.mLobby.mLobbyManager.onStateEvent(controllerId, state, action);
            }
        }
    }

    /**
     * Events on this path reach only the devices, never the lobby manager.
     */
    class LegacyListener implements ControllerListener {
        @Override
        public void onKeyEvent(KeyEvent event) {
                int controllerId = event.getControllerId();
                if (controllerId < 0 || controllerId >= maxDevices)
                    return;

                mDevices[controllerId].onKeyEvent(event.getKeyCode(), event.getAction());
        }

        @Override
        public void onStateEvent(StateEvent event) {
            int controllerId = event.getControllerId();
            if (controllerId < 0|| controllerId >= maxDevices)
                return;

            mDevices[controllerId].onStateEvent(event.getState(),
                    event.getAction());
        }

        @Override
        public void onMotionEvent(MotionEvent motion) {
            int controllerId = motion.getControllerId();
            if (controllerId < 0 || controllerId >= maxDevices)
                return;

            mDevices[controllerId].onMotionEvent(motion);
        }
    }
}
