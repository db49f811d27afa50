/*
 * Stand-in for the Multi-Controller service that com.vallerel.controller.Controller binds with the
 * action "com.vallerel.controller.IControllerService": a device holding controllers 1-4 (paired,
 * connected, type, keys, axes), its mode status, version and player limit. The plain Java methods
 * below change that state as a user or a test would, and each change is reported to every
 * registered listener as the service would report it. Version 0 stands for a service too old for
 * virtual listeners.
 */
package standin;

import android.os.RemoteException;
import android.view.MotionEvent;

import com.vallerel.controller.IControllerService;
import com.vallerel.controller.IVirtualListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControllerService extends IControllerService.Stub {
    private static final int PADS = 4;
    /** The axes in the order the service reports them. */
    private static final int[] AXES = { MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z,
            MotionEvent.AXIS_RZ, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER };

    private boolean[] paired = new boolean[PADS + 1];
    /** Per controller: state 1 the connection (1 connected), state 4 the type (0 standard). */
    private int[][] states = new int[PADS + 1][5];
    private List<Map<Integer, Integer>> keys = new ArrayList<>();
    private float[][] axes = new float[PADS + 1][AXES.length];
    private final List<IVirtualListener> listeners = new ArrayList<>();
    private String modeStatus = "OK";
    private int version = 1;
    private int limit = 4;
    private int maxPlayers = 4;

    public ControllerService() {
        for (int id = 0; id <= PADS; id++) {
            keys.add(new HashMap<>());
            states[id][4] = 1;
        }
    }

    // ---- the user's or test's side ----

    /** Pairs controller id (1-4) and connects it. */
    public void connect(int id) {
        paired[id] = true;
        setState(id, 1, 1);
    }

    /** Disconnects controller id; it stays paired. */
    public void disconnect(int id) {
        setState(id, 1, 0);
    }

    /** Sets the controller's type: 0 a standard pad, 1 a pro pad with a stick. */
    public void setType(int id, int type) {
        setState(id, 4, type);
    }

    public void press(int id, int keyCode) {
        key(id, keyCode, android.view.KeyEvent.ACTION_DOWN);
    }

    public void release(int id, int keyCode) {
        key(id, keyCode, android.view.KeyEvent.ACTION_UP);
    }

    /** Moves the left stick. */
    public void move(int id, float x, float y) {
        axes[id][0] = x;
        axes[id][1] = y;
        report(listener -> listener.onMotionEvent(id, axes[id].clone()));
    }

    /** "OK" when the mode works; any other text is the error the lobby shows. */
    public void setModeStatus(String status) {
        modeStatus = status;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /** The most players the service accepts, whatever is asked of it. */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    private void setState(int id, int state, int value) {
        states[id][state] = value;
        report(listener -> listener.onStateEvent(id, state, value));
    }

    private void key(int id, int keyCode, int action) {
        keys.get(id).put(keyCode, action);
        report(listener -> listener.onKeyEvent(id, keyCode, action));
    }

    private interface Event {
        void send(IVirtualListener listener) throws RemoteException;
    }

    /** Sends the event to every listener; one that fails is dropped. */
    private void report(Event event) {
        for (IVirtualListener listener : new ArrayList<>(listeners)) {
            try {
                event.send(listener);
            } catch (RemoteException e) {
                listeners.remove(listener);
            }
        }
    }

    // ---- the service interface ----

    @Override
    public void registerListener(IVirtualListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(IVirtualListener listener) {
        unregisterVirtualListener(listener);
    }

    @Override
    public void registerVirtualListener(IVirtualListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterVirtualListener(IVirtualListener listener) {
        listeners.removeIf(l -> l.asBinder() == listener.asBinder());
    }

    @Override
    public int getKeyCode(int id, int keyCode) {
        return (id < 1 || id > PADS) ? 1 : keys.get(id).getOrDefault(keyCode, 1);
    }

    @Override
    public float getAxisValue(int id, int axis) {
        for (int i = 0; i < AXES.length; i++) {
            if (AXES[i] == axis && id >= 1 && id <= PADS) {
                return axes[id][i];
            }
        }
        return 0.0f;
    }

    @Override
    public int getState(int id, int state) {
        return (id < 1 || id > PADS || state < 0 || state >= states[id].length) ? 0 : states[id][state];
    }

    @Override
    public int getInfo(int info) {
        int count = 0;
        for (int id = 1; id <= PADS; id++) {
            if (info == 1 ? paired[id] : info == 2 && states[id][1] == 1) {
                count++;
            }
        }
        return count;
    }

    @Override
    public String getModeStatus(int mode) {
        return modeStatus;
    }

    @Override
    public int getServiceVersion() {
        return version;
    }

    @Override
    public int setMaxPlayers(int max) {
        maxPlayers = Math.min(max, limit);
        return maxPlayers;
    }

    /** Swaps everything the two ids hold, then reports both connections. */
    @Override
    public void switchID(int id1, int id2) {
        boolean pairedSwap = paired[id1];
        paired[id1] = paired[id2];
        paired[id2] = pairedSwap;
        int[] statesSwap = states[id1];
        states[id1] = states[id2];
        states[id2] = statesSwap;
        keys.set(id1, keys.set(id2, keys.get(id1)));
        float[] axesSwap = axes[id1];
        axes[id1] = axes[id2];
        axes[id2] = axesSwap;
        setState(id1, 1, states[id1][1]);
        setState(id2, 1, states[id2][1]);
    }
}
