package com.vallerel.controller;

/**
 * A change of one controller's state property (1 is the connection) to the value in action.
 */
public final class StateEvent {

    private final int mControllerId;
    private final int mState;
    private final int mAction;

    /**
     * Values are kept unchecked. Action carries the new value of that state, not a down or up
     * code.
     */
    StateEvent(int controllerId, int state, int action) {
        mControllerId = controllerId;
        mState = state;
        mAction = action;
    }

    public int getControllerId() {
        return mControllerId;
    }

    public int getState() {
        return mState;
    }

    public int getAction() {
        return mAction;
    }
}
