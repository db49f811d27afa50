/*
 * Holds the lobby's layout and text sizes, each scaled once by the constructor's ratio. Int fields
 * truncate after multiplying, so 700 at ratio 0.75 becomes 525 and 70 becomes 52.
 */
package com.vallerel.controller;

class LobbyParams {
	int mMainWidth = 700;
	int mMainPadding = 30;
	int mControllerLayoutWidth = 580;
	int mControllerLayoutHeight = 422;
	int mIconSize = 90;
	int mIconMargin = 20;
	int mButtonWidth = 230;
	int mButtonHeight = 70;
	int mLogoWidth = 150;
	int mLogoHeight = 90;
	float mInfoTextSize = 40f;
	float mButtonTextSize = 25f;
	ControllerViewValues mControllerValues;
	
	LobbyParams(float ratio){
		mMainWidth *= ratio;
		mMainPadding *= ratio;
		mControllerLayoutWidth *= ratio;
		mControllerLayoutHeight *= ratio;
		mIconSize *= ratio;
		mIconMargin *= ratio;
		mButtonWidth *= ratio;
		mButtonHeight *= ratio;
		mLogoWidth *= ratio;
		mLogoHeight *= ratio;
		mInfoTextSize *= ratio;
		mButtonTextSize *= ratio;
		mControllerValues = new ControllerViewValues(ratio);
	}
}
