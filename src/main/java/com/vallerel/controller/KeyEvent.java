package com.vallerel.controller;

/**
 * A key of one controller going down (action 0) or up (action 1).
 */
public final class KeyEvent {

    private final int mControllerId;
    private final int mKeyCode;
    private final int mAction;

    /**
     * Built only inside this package. The action is kept as passed and is never checked to be 0 or
     * 1.
     */
    KeyEvent(int controllerId, int keyCode, int action) {
        mControllerId = controllerId;
        mKeyCode = keyCode;
        mAction = action;
    }

    public int getControllerId() {
        return mControllerId;
    }

    public int getKeyCode() {
        return mKeyCode;
    }

    public int getAction() {
        return mAction;
    }
}
