/*
 * Shows the controller lobby as a dialog: a square window holding a 2x2 grid of
 * LobbyControllerView tiles, a status line and two buttons, plus a highlight image drawn over
 * whichever view has focus. The constructor builds everything once, sized by a factor taken from
 * the screen's short side. onStart reloads the assets, resumes the LobbyManager and redraws;
 * onStop pauses the manager, reports connected devices to the listener and frees the assets. The
 * manager drives the display through refresh, switchViews, updateButtonState and the alert
 * methods, several of which post their work to a main-looper Handler. Key and motion events go to
 * the controller before normal dispatch.
 */
package com.vallerel.controller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

@SuppressWarnings("deprecation")
final class LobbyDialog extends Dialog {
  
  private final Context mContext;
  
  private RelativeLayout mRootView, mControllerLayout, mButtonLayout;
  private LinearLayout mWindowView;
  private Button mButtonExit, mButtonPlay;
  private ImageView mSelectionView;
  private TextView mInfoText;
  private RelativeLayout.LayoutParams mSelectionParams; 
  LobbyManager mLobbyManager;
  /**
   * Tiles by slot index: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, as placed in
   * setControllerWindows.
   */
  private LobbyControllerView[] mControllerView;
  /**
   * Pixels per design unit; see calculateScreenScale.
   */
  private float mScreenScale;
  private LobbyAssets mAssets;
  LobbyAlertDialog mDeviceAlert;
  /**
   * Set when the Exit button has already reported the connected devices, so onStop does not report
   * them a second time; cleared again in onStart.
   */
  private boolean manualExit;
  ControllerDialogListener mDialogCallback;
  /**
   * Bound to the main looper, so posted work runs on the UI thread whatever thread posts it.
   */
  Handler mHandler;
  
  LobbyDialog(Context context, Controller controller) {
    super(context);
    mScreenScale = 1;
    mControllerView = new LobbyControllerView[4];
    manualExit = false;
    mDialogCallback = null;
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Must be set before calculateScreenScale, which reads resources and the window service
    // through it.
    mContext = this.getContext();
    mScreenScale = calculateScreenScale();
    // Assets come before the layout builders because those take view ids and drawables from them.
    mAssets = new LobbyAssets(this, context, mScreenScale);
    mAssets.loadMainLobbyAssets();
    mDeviceAlert = new LobbyAlertDialog(this, mAssets, mScreenScale);
    mLobbyManager = new LobbyManager(this, controller);
    mHandler = new Handler(Looper.getMainLooper());
    LobbyParams lobbyParams = new LobbyParams(mScreenScale);
    // setLayouts must come first, since setButtons and setControllerWindows add views into the
    // containers it creates.
    setLayouts(lobbyParams);
    setButtons(lobbyParams);
    setControllerWindows(lobbyParams);
    this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
  }
  
  @SuppressLint("NewApi")
  private float calculateScreenScale() {
    // Divides the display's shorter side by a design size of 900, or 1000 on large and extra-large
    // screens. For example, a normal 1080x1920 phone gives 1080 / 900 = 1.2, and a large 800x1280
    // tablet gives 800 / 1000 = 0.8. Using the short side keeps the result the same in either
    // orientation.
    int designSize = 900;
    int screenSize = mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
      designSize = 1000;
    }
    WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    int shortSide;
    // Display.getSize is used where available; older releases fall back to the deprecated width
    // and height getters.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      Point size = new Point();
      display.getSize(size);
      shortSide = Math.min(size.x, size.y);
    } else {
      shortSide = Math.min(display.getWidth(), display.getHeight());
    }
    return (float) shortSide / designSize;
  }
  @Override
  protected void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    this.setContentView(mRootView);
  }
  @Override
  public void onStart(){
    // An alert left over from a previous showing is hidden before the lobby comes back.
    if (mDeviceAlert.isShowing()) mDeviceAlert.hide();
    // Reloads what onStop released; refresh below does nothing unless the assets report loaded.
    mAssets.loadMainLobbyAssets();
    super.onStart();
    mLobbyManager.setInputConnection(this);
    mLobbyManager.onResume();
    refresh();
    mControllerView[0].requestFocus();
    // Focusing the first tile can place the highlight through its onFocusChanged before the tiles
    // have been laid out, so the highlight is hidden until focus next moves.
    mSelectionView.setVisibility(View.INVISIBLE);
    // Two seconds after start, the manager receives a state event with all-zero arguments; a
    // RemoteException from it is ignored.
    mHandler.postDelayed(new Runnable(){
      public void run(){
        try{
          mLobbyManager.onStateEvent(0, 0, 0);
        }catch(RemoteException e){}
      }
    }, 2000);
    // Each new showing starts as a non-manual exit, so closing it by any means other than Exit
    // reports devices from onStop.
    manualExit = false;
  }
  @Override
  public void onStop(){
    mLobbyManager.onPause();
    if (mDeviceAlert.isShowing()) mDeviceAlert.dismiss();
    // onStop runs on any dismissal, including the cancel from Exit and the dismiss in the alert
    // methods; the device report is skipped only when Exit has already made it.
    if (mDialogCallback != null && !manualExit) {
      mDialogCallback.onDialogExit(mLobbyManager.getConnectedDevices());
    }
    mAssets.releaseMainLobbyAssets();
    super.onStop();
  }
  public void kill(){
    // Each window is dismissed only if it is showing, so calling this twice is harmless.
    if(this.isShowing()) this.dismiss();
    if (mDeviceAlert.isShowing()) mDeviceAlert.dismiss();
  }
  private void updateSelection(View view){
    // Sizes the highlight to the focused view and offsets it by the view's window coordinates.
    // This lands correctly because the highlight is pinned to the root's top-left and the root
    // fills the dialog window.
    int[] pos = new int[2];
    view.getLocationInWindow(pos);
    mSelectionParams.width = view.getWidth(); 
    mSelectionParams.height = view.getHeight();
    mSelectionParams.setMargins(pos[0], pos[1], 0, 0);
    mSelectionView.requestLayout();
    mSelectionView.setVisibility(View.VISIBLE);
  }
  final void updateButtonState (final int id, final boolean isPressed) {
    mHandler.post(new Runnable(){
      public void run(){
        // id counts from 1, so ids 1 to 4 map to tiles 0 to 3; any other id is out of range for
        // the array.
        mControllerView[id-1].setPressedState(isPressed);
      }
    });
  }
  final void refresh(){
    // Skipped while assets are released, for example between onStop and the next onStart.
    if(mAssets.isLoaded) {
      for(int i=0; i<4; i++) {
        mControllerView[i].setViewState(mLobbyManager.getControllerState(i),mLobbyManager.controllerHasAction(i));
      }
      // In switch mode the right button reads Cancel and the status text fades. Otherwise it reads
      // Switch, and its background is grayed when the manager says no switch is possible.
      if(mLobbyManager.mSwitchMode) {
        mButtonPlay.setText("Cancel");
        mInfoText.startAnimation(mAssets.mFadeAnimation);
      }
      else {
        mButtonPlay.setText("Switch");
        if(mLobbyManager.canSwitch()) {
          // The gray filter is set on the shared drawable itself, so it must be cleared here or it
          // would stay after switching becomes possible.
          mAssets.mBtnPlay.clearColorFilter();
          mButtonPlay.setBackgroundDrawable(mAssets.mBtnPlay);
        }
        else {
          mAssets.mBtnPlay.setColorFilter(mAssets.mGrayMatrix);
          mButtonPlay.setBackgroundDrawable(mAssets.mBtnPlay);
        }
      }
      mInfoText.setText(mLobbyManager.mStateMessage);
    }
  }
  final void showLobby(){
    // The listener hears false for the lobby and true for the disconnect alert.
    if (mDialogCallback != null) mDialogCallback.onDialogShow(false);
    super.show();
  }
  /**
   * Animates two tiles into each other's places for 500 ms, each moving by the difference of their
   * left and top positions. For example, tile 0 at (0,0) and tile 3 at (300,200) move by (300,200)
   * and (-300,-200). The animations move only the drawing, so when the first one ends, refresh
   * redraws every tile in its own place with the manager's new states.
   */
  final void switchViews(int view1, int view2){
    final int view1Left = mControllerView[view1].getLeft();
    final int view2Left = mControllerView[view2].getLeft();
    final int view1Top = mControllerView[view1].getTop();
    final int view2Top = mControllerView[view2].getTop();
    TranslateAnimation trans1 = new TranslateAnimation(0, view2Left - view1Left, 0, view2Top - view1Top);
    TranslateAnimation trans2 = new TranslateAnimation(0, view1Left - view2Left, 0, view1Top - view2Top);
    trans1.setDuration(500);
    trans2.setDuration(500);
    trans1.setAnimationListener(new AnimationListener(){
      public void onAnimationEnd(Animation animation) {
        refresh();     
      }
      public void onAnimationRepeat(Animation animation) {}
      public void onAnimationStart(Animation animation) {}
    });
    mControllerView[view1].startAnimation(trans1);
    mControllerView[view2].startAnimation(trans2);
  }
  final void showDisconnectAlert(){
    // The showing check happens at call time; the show itself is posted to the UI thread.
    if (!mDeviceAlert.isShowing()) {
      mHandler.post(new Runnable(){
        public void run(){
          mDeviceAlert.show(LobbyAlertDialog.STATE_DISCONNECT);
          if (mDialogCallback != null) mDialogCallback.onDialogShow(true);
        }
      });
    }
  }
  final void showIncompatibleAlert(){
    // Dismissing the lobby runs onStop, which pauses the manager and reports devices unless Exit
    // already did.
    this.dismiss();
    mDeviceAlert.show(LobbyAlertDialog.STATE_INCOMPATIBLE);
  }
  final void showHidAlert(){
    this.dismiss();
    mDeviceAlert.show(LobbyAlertDialog.STATE_HID);
  }
  final void setDialogListener(ControllerDialogListener callback){
    mDialogCallback = callback;
  }
  private void setButtons(LobbyParams lobbyParams){
    // Each button and tile overrides onFocusChanged to move the highlight onto itself when it
    // gains focus and hide the highlight when focus leaves.
    mButtonExit = new Button(mContext){
          @Override
          protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
            if(gainFocus) updateSelection(this);
            else mSelectionView.setVisibility(View.INVISIBLE);
          }
    };
    mButtonExit.setId(mAssets.generateNewViewId());
    RelativeLayout.LayoutParams exitLayout = new RelativeLayout.LayoutParams(lobbyParams.mButtonWidth, lobbyParams.mButtonHeight);
    exitLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    exitLayout.addRule(RelativeLayout.CENTER_VERTICAL);
    mButtonExit.setBackgroundDrawable(mAssets.mBtnExit);
    mButtonExit.setText("Exit");
    mButtonExit.setTextColor(mAssets.mTextColor);
    mButtonExit.setTypeface(mAssets.mFontMain);
    mButtonExit.setTextSize(TypedValue.COMPLEX_UNIT_PX, lobbyParams.mButtonTextSize);
    mButtonExit.setShadowLayer(2, -1, -1, Color.BLACK);
    mButtonExit.setOnClickListener(mExitClickListener);
    mButtonExit.setFocusable(true);
    mButtonPlay = new Button(mContext) {
          @Override
          protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
            if(gainFocus) updateSelection(this);
            else mSelectionView.setVisibility(View.INVISIBLE);
          }
    };
    mButtonPlay.setId(mAssets.generateNewViewId());
    RelativeLayout.LayoutParams playLayout = new RelativeLayout.LayoutParams(lobbyParams.mButtonWidth, lobbyParams.mButtonHeight);
    playLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    playLayout.addRule(RelativeLayout.CENTER_VERTICAL);
    mButtonPlay.setBackgroundDrawable(mAssets.mBtnPlay);
    // refresh replaces this label with Switch or Cancel once the assets are loaded.
    mButtonPlay.setText("Connect MOGA");
    mButtonPlay.setTextColor(mAssets.mTextColor);
    mButtonPlay.setTypeface(mAssets.mFontMain);
    mButtonPlay.setTextSize(TypedValue.COMPLEX_UNIT_PX, lobbyParams.mButtonTextSize);
    mButtonPlay.setShadowLayer(3, -1, -1, Color.BLACK);
    mButtonPlay.setOnClickListener(mPlayClickListener);
    mButtonPlay.setFocusable(true);
    mButtonLayout.addView(mButtonPlay, playLayout);
    mButtonLayout.addView(mButtonExit, exitLayout);
  }
  private void setControllerWindows(LobbyParams lobbyParams){
    for(int i=0; i<4; i++) {
      mControllerView[i] = new LobbyControllerView(i,this,mContext,mLobbyManager, lobbyParams.mControllerValues, mAssets){
        @Override
        protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
          if(gainFocus) updateSelection(this);
          else mSelectionView.setVisibility(View.INVISIBLE);
        }
      };
      // Added with the layout params the tile set on itself; the rules below change that same
      // object, so they take effect at the next layout.
      mControllerLayout.addView(mControllerView[i]);
    }
    // Pins the four tiles to the corners of the grid container in slot order.
    mControllerView[0].mLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    mControllerView[0].mLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    mControllerView[1].mLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    mControllerView[1].mLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    mControllerView[2].mLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    mControllerView[2].mLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    mControllerView[3].mLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    mControllerView[3].mLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    // Left on the left column and right on the right column point back at the tile itself, so
    // focus stays put at the grid's outer edge.
    mControllerView[0].setNextFocusLeftId(mControllerView[0].getId());
    mControllerView[1].setNextFocusRightId(mControllerView[1].getId());
    mControllerView[2].setNextFocusLeftId(mControllerView[2].getId());
    mControllerView[3].setNextFocusRightId(mControllerView[3].getId());
  }
  private void setLayouts(LobbyParams lobbyParams){
    mRootView = new RelativeLayout(mContext);
    ViewGroup.LayoutParams rParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    mRootView.setLayoutParams(rParams);
    mRootView.setBackgroundDrawable(null);
    mRootView.setBackgroundColor(Color.TRANSPARENT);
    mRootView.setGravity(Gravity.CENTER);
    mRootView.setFocusable(false);
    mWindowView = new LinearLayout(mContext);
    mWindowView.setId(mAssets.generateNewViewId());
    mWindowView.setOrientation(LinearLayout.VERTICAL);
    // The window is square, with mMainWidth used for both sides.
    ViewGroup.LayoutParams windowParams = new ViewGroup.LayoutParams(lobbyParams.mMainWidth, lobbyParams.mMainWidth);
    mWindowView.setLayoutParams(windowParams);
    mWindowView.setGravity(Gravity.CENTER_HORIZONTAL);
    mWindowView.setPadding(lobbyParams.mMainPadding, lobbyParams.mMainPadding, lobbyParams.mMainPadding, lobbyParams.mMainPadding);
    mWindowView.setBackgroundDrawable(mAssets.mMainBackground);
    mWindowView.setFocusable(false);
    mControllerLayout = new RelativeLayout(mContext);
    mControllerLayout.setId(mAssets.generateNewViewId());
    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(lobbyParams.mControllerLayoutWidth, lobbyParams.mControllerLayoutHeight);
    mControllerLayout.setLayoutParams(layoutParams);
    mControllerLayout.setFocusable(false);
    mButtonLayout = new RelativeLayout(mContext);
    mButtonLayout.setId(mAssets.generateNewViewId());
    LinearLayout.LayoutParams btlParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 17);
    btlParams.setMargins(0, lobbyParams.mMainPadding, 0, 0);
    mButtonLayout.setFocusable(false);  
    mSelectionView = new ImageView(mContext);
    mSelectionView.setId(mAssets.generateNewViewId());
    mSelectionView.setImageDrawable(mAssets.mSelectionIcon);
    mSelectionView.setScaleType(ScaleType.FIT_XY);
    mSelectionView.setVisibility(View.INVISIBLE);
    mSelectionView.setFocusable(false);
    // Starts at 0 by 0 and pinned top-left; updateSelection later sets its size and margins.
    mSelectionParams = new RelativeLayout.LayoutParams(0, 0);
    mSelectionParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    mSelectionParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    infoParams.setMargins(0, (int)(lobbyParams.mMainPadding * 1.5), 0, 0);
    mInfoText = new TextView(mContext);
    mInfoText.setId(mAssets.generateNewViewId());
    mInfoText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
    mInfoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, lobbyParams.mInfoTextSize);
    mInfoText.setTypeface(mAssets.mFontMain);
    mInfoText.setTextColor(mAssets.mTextColor);
    mInfoText.setShadowLayer(5, 1, 1, Color.BLACK);
    mWindowView.addView(mControllerLayout);
    mWindowView.addView(mInfoText, infoParams);
    mWindowView.addView(mButtonLayout, btlParams);
    mRootView.addView(mWindowView);
    // Added after the window so the highlight draws over the tiles and buttons.
    mRootView.addView(mSelectionView, mSelectionParams);
  }
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  @Override
  public boolean dispatchKeyEvent(KeyEvent event){
    // The controller gets each key event first; only events it does not consume reach normal
    // dispatch and focus navigation.
    if(mLobbyManager.mController.onHidKeyEvent(event)) return true;
    else return super.dispatchKeyEvent(event);
  }
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
  @Override
  public boolean dispatchGenericMotionEvent(MotionEvent event){
    // Generic motion events follow the same order: the controller first, then normal dispatch.
    if(mLobbyManager.mController.onHidMotionEvent(event)) return true;
    else return super.dispatchGenericMotionEvent(event);
  }
  private View.OnClickListener mExitClickListener = new View.OnClickListener(){
    @Override
    public void onClick(View v) {
      // Reports the devices here and marks the exit as manual, so the onStop that cancel triggers
      // does not report them again.
      if (mDialogCallback != null) mDialogCallback.onDialogExit(mLobbyManager.getConnectedDevices());
      manualExit = true;
      cancel();
    }
  };
  private View.OnClickListener mPlayClickListener = new View.OnClickListener(){
    @Override
    public void onClick(View v) {
      // Flips the manager between normal and switch mode; the button label follows on the next
      // refresh.
      mLobbyManager.toggleSwitchMode();
    }
  }; 

}
