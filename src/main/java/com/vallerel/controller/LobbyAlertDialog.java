/*
 * Shows a small modal message for one lobby condition chosen by setState, with a Cancel button
 * and, in some states, a second button that opens the lobby or a store page. The constructor
 * builds the whole view tree once from the shared LobbyAssets theme, and onCreate attaches it.
 * While the dialog is up, onStart points the lobby manager's input connection at this dialog, and
 * key and motion events go to the manager's controller first. onStop either hands input back to
 * the lobby or reports the exit through the lobby's callback, and a highlight image follows
 * whichever button has focus.
 */
package com.vallerel.controller;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The alert dialog shown for lobby states such as a disconnected controller,
 * missing pairing, disabled Bluetooth or loading
 */
class LobbyAlertDialog extends AlertDialog {

    /**
     * Set just before this dialog dismisses itself to open the lobby, so onStop can tell that
     * hand-off apart from a real exit; onStart clears it.
     */
    private boolean mLobbyIsOpening= false;
    LobbyDialog mLobby= null;
    private RelativeLayout mRootView= null;
    private LinearLayout mMainWindow= null;
    private LinearLayout mButtonLayout= null;
    private LinearLayout.LayoutParams mExitParams= null;
    private TextView mInstructionText= null;
    /**
     * Starts at zero size; updateSelection fills in width, height and margins each time a button
     * gains focus.
     */
    private RelativeLayout.LayoutParams mSelectionParams= null;
    private ImageView mSelectionView= null;
    private Button mButtonExit= null;
    private Button mButtonConfirm= null;
    String mError= "";

    /**
     * These are the values accepted by setState and show(int); any other value leaves the text and
     * buttons as they were.
     */
    static final int STATE_PAIR = 0;
    static final int STATE_BLUETOOTH = 1;
    static final int STATE_DISCONNECT = 2;
    static final int STATE_LOADING = 3;
    static final int STATE_INCOMPATIBLE = 4;
    static final int STATE_HID = 5;

    protected LobbyAlertDialog(LobbyDialog lobby, LobbyAssets theme, float displayDensity) {
        super(lobby.getContext());
        final Context context= lobby.getContext();
        mLobby= lobby;

        mRootView= new RelativeLayout(context);
        mRootView.setGravity(Gravity.CENTER);

        mMainWindow= new LinearLayout(context);
        mMainWindow.setOrientation(LinearLayout.VERTICAL);
        mMainWindow.setGravity(Gravity.CENTER);
        mMainWindow.setBackgroundDrawable(theme.mMiniBackground);
        // Padding scales with density: at 1.5 it is 45 px. Each button gets half of it (22 px
        // after integer division) as its inner margin, so the gap between the two buttons is 44
        // px.
        int dialogPadding= (int)(30.0f*displayDensity);
        mMainWindow.setPadding(dialogPadding, dialogPadding
                , dialogPadding, dialogPadding);

        mButtonLayout= new LinearLayout(context);
        mButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
        mButtonLayout.setPadding(0, dialogPadding, 0, 0);
        mButtonLayout.setGravity(Gravity.CENTER);

        mInstructionText= new TextView(context);
        // Both buttons move the one shared highlight onto themselves when focused and hide it when
        // focus leaves.
        mButtonExit= new Button(context){
            @Override
            protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
                if (gainFocus) {
                    updateSelection(this);
                }else {
                    mSelectionView.setVisibility(View.INVISIBLE);
                }
            }

        };
        mButtonConfirm = new Button(context){
            @Override
            protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
                if (gainFocus) {
                    updateSelection(this);
                }else {
                    mSelectionView.setVisibility(View.INVISIBLE);
                }
            }
        };

        mInstructionText.setGravity(Gravity.CENTER);
        mInstructionText.setTypeface(theme.mFontMain);
        mInstructionText.setTextColor(theme.mTextColor);
        mInstructionText.setShadowLayer(3.0f, -1, -1, Color.BLACK);

        mButtonExit.setBackgroundDrawable(theme.mBtnDialog);
        mButtonExit.setTextColor(theme.mTextColor);
        mButtonExit.setTypeface(theme.mFontMain);
        mButtonExit.setShadowLayer(3.0f, -1, -1, Color.BLACK);
        mButtonExit.setText("Cancel");
        mButtonExit.setFocusable(true);
        mButtonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel is used rather than dismiss so any cancel listener also runs; onStop then
                // decides whether this counts as leaving the lobby flow.
                LobbyAlertDialog.this.cancel();
            }
        });

        mButtonConfirm.setBackgroundDrawable(theme.mBtnDialog);
        mButtonConfirm.setTextColor(theme.mTextColor);
        mButtonConfirm.setTypeface(theme.mFontMain);
        mButtonConfirm.setShadowLayer(3.0f, -1, -1, Color.BLACK);
        mButtonConfirm.setText("Open Lobby");
        // showLobbyListener is a field initialiser, and those run before the constructor body, so
        // it is already set here. setState may later swap it for the store listener.
        mButtonConfirm.setOnClickListener(showLobbyListener);
        mButtonConfirm.setFocusable(true);

        // Sizes are set in raw pixels scaled by density, so at density 2 the message is 70 px and
        // the button labels are 50 px.
        mInstructionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35.0f * displayDensity);
        mButtonExit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25.0f * displayDensity);
        mButtonConfirm.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25.0f * displayDensity);

        LinearLayout.LayoutParams rootParams= new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT
                , ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        LinearLayout.LayoutParams textParams= new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT
                , ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        mExitParams= new LinearLayout.LayoutParams(
                (int)(160.0f * displayDensity)
                , (int)(60.0f * displayDensity));
        mExitParams.setMargins(0, 0, dialogPadding/2, 0);
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(
                (int)(160.0f * displayDensity)
                , (int)(60.0f * displayDensity));
        confirmParams.setMargins(dialogPadding/2, 0, 0, 0);

        mSelectionView= new ImageView(context);
        mSelectionView.setId(theme.generateNewViewId());
        mSelectionView.setImageDrawable(theme.mSelectionIcon);
        mSelectionView.setScaleType(ImageView.ScaleType.FIT_XY);
        mSelectionView.setVisibility(View.INVISIBLE);
        mSelectionView.setFocusable(false);

        // The highlight is placed in the RelativeLayout purely by left and top margins from its
        // top-left corner, which lets updateSelection position it with window coordinates.
        mSelectionParams = new RelativeLayout.LayoutParams(0,0);
        mSelectionParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mSelectionParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        mButtonLayout.addView(mButtonExit, mExitParams);
        mButtonLayout.addView(mButtonConfirm, confirmParams);

        mMainWindow.setLayoutParams(rootParams);
        mMainWindow.addView(mInstructionText, textParams);
        mMainWindow.addView(mButtonLayout, rootParams);

        mRootView.addView(mMainWindow);
        // Added after the main window so it is drawn on top of the buttons.
        mRootView.addView(mSelectionView, mSelectionParams);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Input is redirected to this dialog for as long as it is showing.
        mLobby.mLobbyManager.setInputConnection(this);
        mLobby.mLobbyManager.setControllingDevice();
        mLobbyIsOpening= false;
        // Requesting focus may run onFocusChanged and make the highlight visible; hiding it on the
        // next line keeps it hidden until focus next moves.
        mButtonExit.requestFocus();
        mSelectionView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStop() {
        // Exit is reported only when the lobby is neither showing nor being opened; otherwise the
        // lobby takes input back. showLobbyListener calls dismiss before mLobby.show, so at this
        // point the lobby is not showing yet, and mLobbyIsOpening is what keeps the exit callback
        // from firing.
        if (!mLobby.isShowing() && !mLobbyIsOpening) {
            if (mLobby.mDialogCallback != null) {
                // The callback receives the manager's current count of connected devices.
                mLobby.mDialogCallback.onDialogExit(mLobby.mLobbyManager.getConnectedDevices());
            }
        }
        else
            mLobby.mLobbyManager.setInputConnection(mLobby);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The root fills the window, which is what lets window coordinates double as margins for
        // the highlight.
        setContentView(mRootView
                ,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void show(int state) {
        // Text and buttons are set before the dialog appears, so it never shows the previous
        // state's contents.
        setState(state);
        super.show();
    }

    private View.OnClickListener showMarketListener = new View.OnClickListener() {
        public void onClick(View v) {

            try {
                // Tries the store app's URI first; if no activity can handle it, the same page is
                // opened as a web address.
                mLobby.getContext().startActivity(
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=com.vallerel.pivot.mogapgp")));
            }
            catch (ActivityNotFoundException anfe) {
                mLobby.getContext().startActivity(
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=com.vallerel.pivot.mogapgp")));

            }
        }
    };

    private View.OnClickListener showLobbyListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Raised before dismiss so that onStop, which dismiss triggers, sees the hand-off.
            mLobbyIsOpening= true;
            dismiss();
            mLobby.show();
        }
    };

    private void updateSelection(View view) {
        int[] buttonLoc= new int[2];
        //Get the button location from the window
        view.getLocationInWindow(buttonLoc);
        //Set the selection size
        mSelectionParams.width= view.getWidth();
        mSelectionParams.height= view.getHeight();
        //Set the selection location using left and top margin
        mSelectionParams.setMargins(buttonLoc[0], buttonLoc[1], 0, 0);
        // requestLayout is needed because changing the LayoutParams fields alone does not move or
        // resize the view.
        mSelectionView.requestLayout();
        mSelectionView.setVisibility(View.VISIBLE);
    }

    void setState(int state) {

        switch(state) {
            case STATE_BLUETOOTH:
                mInstructionText.setText("Please Activate Bluetooth");
                mButtonConfirm.setVisibility(View.GONE);
                mButtonExit.setVisibility(View.VISIBLE);
                break;
            case STATE_PAIR:
                mInstructionText.setText("Please Pair More MOGAs");
                mButtonConfirm.setVisibility(View.GONE);
                mButtonExit.setVisibility(View.VISIBLE);
                break;
            case STATE_HID:
                mInstructionText.setText("Please Disconnect\nMode B Controllers.");
                mButtonConfirm.setVisibility(View.GONE);
                mButtonExit.setVisibility(View.VISIBLE);
                break;
            case STATE_INCOMPATIBLE:
                mInstructionText.setText("Latest MOGA Pivot App.\nrequired for multicontroller");
                mButtonConfirm.setVisibility(View.VISIBLE);
                mButtonConfirm.setText("Get Pivot!");
                // The confirm button keeps whatever listener the last state set, which is why the
                // disconnect case sets showLobbyListener back explicitly.
                mButtonConfirm.setOnClickListener(showMarketListener);
                mButtonExit.setVisibility(View.VISIBLE);
                break;
            case STATE_DISCONNECT:
                mInstructionText.setText("Controller Disconnected. \nReconnect?");
                mButtonConfirm.setVisibility(View.VISIBLE);
                mButtonConfirm.setText("Open Lobby");
                mButtonConfirm.setOnClickListener(showLobbyListener);
                mButtonExit.setVisibility(View.VISIBLE);
                break;
            case STATE_LOADING:
                mInstructionText.setText("LOADING");
                mButtonConfirm.setVisibility(View.GONE);
                // Loading hides both buttons, so neither confirm nor Cancel is offered in this
                // state.
                mButtonExit.setVisibility(View.GONE);
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Events the controller reports as handled stop here; the rest go to normal dialog
        // dispatch, which drives button focus and clicks.
        if (mLobby.mLobbyManager.mController.onHidKeyEvent(event))
            return true;
        return super.dispatchKeyEvent(event);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (mLobby.mLobbyManager.mController.onHidMotionEvent(event))
            return true;
        return super.dispatchGenericMotionEvent(event);
    }
}
