package com.vallerel.controller;

/**
 * Receives a controller's key, motion and state events as the service reports them.
 */
public interface ControllerListener {

    /**
     * Each event carries the raw source, code and action the service reported.
     */
    void onKeyEvent(KeyEvent event);

    void onMotionEvent(MotionEvent event);

    void onStateEvent(StateEvent event);
}
