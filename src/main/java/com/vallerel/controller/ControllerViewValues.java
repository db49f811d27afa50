package com.vallerel.controller;

/**
 * Dimensions of a controller view, scaled by the display density
 */
class ControllerViewValues {

    //Width of the view
    int mViewWidth = 240;

    //Height of the view
    int mViewHeight= 205;

    //Height of the lower action area
    int mActionHeight= 80;

    //Width of the action area
    int mActionWidth= 80;

    //Width of the image area
    int mImgWidth= 240;

    //Height of the image area
    int mImgHeight= 200;

    //Diameter of the ring
    int mRingDiameter= 205;

    //Width of the ID icon
    int mIdWidth= 70;

    //Height of the ID icon
    int mIdHeight= 70;

    //Margin of the ID icon
    int mIdMargin= 2;

    //Font size of the ID text
    float mIdFontSize= 35.0f;

    /**
     * Applies the display density to the given defaults
     * @param dispDensity display density scale
     */
    ControllerViewValues(float dispDensity) {
        // Each int field times a float is truncated back to int. For example, at density 1.33 the
        // view height is 205 * 1.33 = 272.65, stored as 272. Only mIdFontSize keeps its fraction.
        mViewWidth*= dispDensity;
        mViewHeight*= dispDensity;
        mActionHeight*= dispDensity;
        mActionWidth*= dispDensity;
        mImgHeight*= dispDensity;
        mImgWidth*= dispDensity;
        mRingDiameter*= dispDensity;
        mIdWidth*= dispDensity;
        mIdHeight*= dispDensity;
        mIdMargin*= dispDensity;
        mIdFontSize*= dispDensity;
    }
}
