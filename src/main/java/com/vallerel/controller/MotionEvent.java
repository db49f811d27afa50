/*
 * Wraps one controller's axis readings, held as a float array in VirtualDevice.AxisIndex order,
 * and lets callers read them by the platform's MotionEvent axis constants. getAxisValue maps each
 * of six supported constants to its array slot, then checks the slot against the array, so a null
 * or short array gives 0 rather than an exception.
 */
package com.vallerel.controller;

/**
 * One controller's axes, held in VirtualDevice.AxisIndex order and read by android.view.MotionEvent
 * axis constants.
 */
public final class MotionEvent {

    private final int mControllerId;
    private final float[] mAxis;

    MotionEvent(int controllerId, float[] axis) {
        mControllerId = controllerId;
        // The array is kept as passed in, without a copy.
        mAxis = axis;
    }

    public int getControllerId() {
        return mControllerId;
    }

    /**
     * Axes outside AxisIndex, or missing from the reported values, read as 0.
     */
    public float getAxisValue(int axis) {
        int index;
        switch (axis) {
            case android.view.MotionEvent.AXIS_X:
                index = VirtualDevice.AxisIndex.AXIS_X;
                break;
            case android.view.MotionEvent.AXIS_Y:
                index = VirtualDevice.AxisIndex.AXIS_Y;
                break;
            case android.view.MotionEvent.AXIS_Z:
                index = VirtualDevice.AxisIndex.AXIS_Z;
                break;
            case android.view.MotionEvent.AXIS_RZ:
                index = VirtualDevice.AxisIndex.AXIS_RZ;
                break;
            case android.view.MotionEvent.AXIS_LTRIGGER:
                index = VirtualDevice.AxisIndex.AXIS_LTRIGGER;
                break;
            case android.view.MotionEvent.AXIS_RTRIGGER:
                index = VirtualDevice.AxisIndex.AXIS_RTRIGGER;
                break;
            default:
                return 0.0f;
        }
        // An index at or past the array's end, as with a report shorter than AxisIndex, gives 0
        // instead of ArrayIndexOutOfBoundsException.
        return (mAxis != null && index < mAxis.length) ? mAxis[index] : 0.0f;
    }
}
