package com.vallerel.controller;

/**
 * An interface that notifies the listener when this dialog invokes its show or exit methods
 * A listener should implement this to be notified when the Multi-Controller UI displays or
 * disappears
 */
public interface ControllerDialogListener {

    /**
     * This method should be invoked when the dialog is shown
     * @param isShowing  a boolean that is set to true if the dialog
     * is displayed and false if it is not.
     */
    void onDialogShow(boolean isShowing);

    /**
     * This method should be invoked when the dialog exits
     * @param mogas The number of MOGAs currently connected
     */
    void onDialogExit(int mogas);
}
