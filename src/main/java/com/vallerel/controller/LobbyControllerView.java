/*
 * Draws one lobby slot as a tile of three centered images: a ring or slot icon, the gamepad art,
 * and an action icon. Clicks on the tile become calls on the shared LobbyManager. LobbyDialog
 * builds four tiles and, on each refresh, calls setViewState with the slot's status and whether it
 * has an action; setViewState then picks the images, their visibility and the click listener.
 * setPressedState swaps the gamepad art between normal and orange while a button is held, using
 * the standard-or-pro choice made by the last connected redraw.
 */
package com.vallerel.controller;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

class LobbyControllerView extends RelativeLayout {
  /**
   * Kept as a field because LobbyDialog adds the corner alignment rules to this same object after
   * the tile is built.
   */
  RelativeLayout.LayoutParams mLayout;
  int mViewState;
  LobbyAssets mAssets;
  LobbyManager mMultiplayerManager;
  ImageView mControllerImage, mActionView, mRingView;
  /**
   * Slot index, 0 to 3 as LobbyDialog creates it; the controller-type lookup uses it plus one, and
   * switch clicks pass it unchanged.
   */
  final int mControllerId;
  /**
   * mIsPressed holds the last value given to setPressedState; mIsStd records whether the last
   * connected redraw chose the standard art.
   */
  boolean mIsPressed = false, mIsStd;
  
  protected LobbyControllerView(int id, LobbyDialog lobby, Context context, LobbyManager multiplayerManager, ControllerViewValues viewValues, LobbyAssets assets){
    super(context);
    mViewState = 0;
    mControllerId = id;
    if(mAssets == null) mAssets = assets;
    if(mMultiplayerManager == null) mMultiplayerManager = multiplayerManager;
    // Needs mAssets set on the line above, since the id comes from the asset helper.
    this.setId(mAssets.generateNewViewId());
    // Must run before setViewState, which touches all three image views.
    initializeView(context, lobby, viewValues);
    // Each tile starts inactive with an action, so before the first refresh a free slot shows
    // the add icon, or the shuffle icon when switch mode is on.
    setViewState(LobbyManager.STATUS_INACTIVE, true);
  }
  private void initializeView (Context context, LobbyDialog lobby, ControllerViewValues viewValues) {
    mLayout = new RelativeLayout.LayoutParams(viewValues.mViewWidth, viewValues.mViewHeight);
    this.setLayoutParams(mLayout);
    this.setGravity(Gravity.CENTER);
    
    mActionView = new ImageView(context);
    mActionView.setId(mAssets.generateNewViewId());
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewValues.mActionWidth, viewValues.mActionHeight);
    params.addRule(RelativeLayout.CENTER_IN_PARENT);
    mActionView.setScaleType(ScaleType.FIT_XY);
    
    mControllerImage = new ImageView(context);
    mControllerImage.setId(mAssets.generateNewViewId());
    RelativeLayout.LayoutParams cParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, viewValues.mImgHeight);
    cParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    cParams.setMargins(0, 0, 0, 0);
    mControllerImage.setImageDrawable(mAssets.mProGamepad);
    mControllerImage.setScaleType(ScaleType.FIT_XY);
    
    mRingView = new ImageView(context);
    mRingView.setId(mAssets.generateNewViewId());
    RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(viewValues.mRingDiameter, viewValues.mRingDiameter);
    rParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    mRingView.setScaleType(ScaleType.FIT_XY);
    
    // Added in this order so the action icon draws above the gamepad, which draws above the ring.
    this.addView(mRingView, rParams);
    this.addView(mControllerImage, cParams);
    this.addView(mActionView, params);
    this.setPadding(0, 0, 0, 0);
    this.setFocusable(true);
  }
  /**
   * Redraws the tile for a slot state: CONNECTED shows the gamepad and ring, CONNECTING shows a
   * pulsing ring, INACTIVE is a free slot, SWITCHING only hides the action icon and DISABLED shows
   * the locked icon. Any other value just sets the add listener and leaves the views as they were.
   * hasAction decides whether a click does anything.
   */
  void setViewState (int state, boolean hasAction) {
    // Stops a fade started by an earlier state, on both the tile and the ring, so only the new
    // state's animation runs.
    this.clearAnimation();
    mRingView.clearAnimation();
    switch (state) {
    case LobbyManager.STATUS_CONNECTED:
      mControllerImage.setVisibility(View.VISIBLE);
      mRingView.setVisibility(View.VISIBLE);
      mRingView.setImageDrawable(mAssets.mConnectedRing);
      // The manager counts controllers from one, so tile 2 asks about controller 3. Type 0 selects
      // the standard art and every other type selects the pro art.
      if(mMultiplayerManager.getControllerType(mControllerId + 1) == 0) {
        mControllerImage.setImageDrawable(mAssets.mStdGamepad);
        mIsStd = true;
      }
      else {
        mControllerImage.setImageDrawable(mAssets.mProGamepad);
        mIsStd = false;
      }
      if (hasAction) {
        mActionView.setImageDrawable(mAssets.mShuffleIcon);
        mActionView.setVisibility(View.VISIBLE);
        if(mMultiplayerManager.mSwitchMode) {
          this.setOnClickListener(confirmSwitchListener);
          this.startAnimation(mAssets.mFadeAnimation);
        }
        else this.setOnClickListener(confirmSwitchListener);
      }
      else {
        mActionView.setVisibility(View.INVISIBLE);
        this.setOnClickListener(null);
      }
      break;
    case LobbyManager.STATUS_CONNECTING:
      mControllerImage.setVisibility(View.GONE);
      mRingView.setVisibility(View.VISIBLE);
      mRingView.setImageDrawable(mAssets.mConnectingRing);
      mRingView.startAnimation(mAssets.mFadeAnimation);
      if (hasAction) {
        mActionView.setVisibility(View.VISIBLE);
        if(!mMultiplayerManager.mSwitchMode) {
          mActionView.setImageDrawable(mAssets.mRemoveIcon);
          this.setOnClickListener(deactivateListener);
        } else {
          mActionView.setImageDrawable(mAssets.mShuffleIcon);
          this.setOnClickListener(confirmSwitchListener);
        }
      } 
      else {
        mActionView.setVisibility(View.INVISIBLE);
        this.setOnClickListener(null);
      }
      break;
    case LobbyManager.STATUS_INACTIVE:
      // Everything is hidden first. A free slot then shows either the add icon in the ring view or
      // the shuffle icon in the action view, depending on switch mode.
      mActionView.setVisibility(View.GONE);
      mControllerImage.setVisibility(View.GONE);
      mRingView.setVisibility(View.GONE);
      if (hasAction) {
        if(!mMultiplayerManager.mSwitchMode) {
          mRingView.setVisibility(View.VISIBLE);
          mRingView.setImageDrawable(mAssets.mAddIcon);
          this.setOnClickListener(activateListener);
        } else {
          mActionView.setVisibility(View.VISIBLE);
          mActionView.setImageDrawable(mAssets.mShuffleIcon);
          this.setOnClickListener(confirmSwitchListener);
        }
      } else this.setOnClickListener(null);
      break;
    case LobbyManager.STATUS_SWITCHING:
      // Only the action icon changes here; the ring and gamepad keep what the previous state drew,
      // and a click still selects this slot for the switch.
      mActionView.setVisibility(View.INVISIBLE);
      this.setOnClickListener(confirmSwitchListener);
      break;
    case LobbyManager.STATUS_DISABLED:
      mActionView.setVisibility(View.GONE);
      mControllerImage.setVisibility(View.GONE);
      mRingView.setVisibility(View.VISIBLE);
      mRingView.setImageDrawable(mAssets.mLockedIcon);
      this.setOnClickListener(null);
      break;
    default:
      this.setOnClickListener(activateListener);
      break;
    }
  }
  /**
   * Swaps in the orange gamepad art while a button is held. The drawable is only reset when the
   * state changes, so repeated events with the same value do nothing. It relies on mIsStd from the
   * last connected redraw.
   */
  void setPressedState(boolean state) {
    if(state != mIsPressed) {
      mIsPressed = state;
      if(mIsStd) mControllerImage.setImageDrawable(state ? mAssets.mStdOrange : mAssets.mStdGamepad);
      else mControllerImage.setImageDrawable(state ? mAssets.mProOrange : mAssets.mProGamepad);
    }
  }
  /**
   * Listener fields are initialised right after the superclass constructor returns and before the
   * constructor body runs, so they already exist when the constructor calls setViewState.
   */
  private View.OnClickListener activateListener = new View.OnClickListener(){
    @Override
    public void onClick(View view) {
      mMultiplayerManager.addPlayer();    
    }
  };
  private View.OnClickListener deactivateListener = new View.OnClickListener(){
    @Override
    public void onClick(View view) {
      mMultiplayerManager.removePlayer();   
    }
  };
  private View.OnClickListener confirmSwitchListener = new View.OnClickListener(){
    @Override
    public void onClick(View view) {
      // Passes the zero-based slot index; the manager decides what the switch does with it.
      mMultiplayerManager.setSwitchId(mControllerId);   
    }
  };
}
