/*
 * Loads and holds the images, font, animation and color filter shared by the lobby dialogs,
 * reading them from the app's assets. The constructor picks a high- or mid-resolution folder and
 * loads the few assets the alert dialog needs. loadMainLobbyAssets loads the rest once, and
 * releaseMainLobbyAssets drops them so they can be loaded again. Missing image files are replaced
 * with small blank bitmaps and a missing font with the default typeface. The class also hands out
 * view ids not yet used in the lobby.
 */
package com.vallerel.controller;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import java.io.IOException;
import java.io.InputStream;

/**
 * The class that holds all assets used in the Multi-Controller
 */
class LobbyAssets {

    Drawable mProGamepad;
    Drawable mStdGamepad;
    Drawable mMiniBackground;
    Drawable mProOrange;
    Drawable mStdOrange;
    Drawable mConnectedRing;
    Drawable mConnectingRing;
    Drawable mRemoveIcon;
    Drawable mAddIcon;
    Drawable mSelectionIcon;
    Drawable mBtnDialog;
    Drawable mBtnExit;
    Drawable mBtnPlay;
    Drawable mLockedIcon;
    Drawable mShuffleIcon;
    Drawable mMainBackground;
    Typeface mFontMain;
    Animation mFadeAnimation;
    ColorMatrixColorFilter mGrayMatrix;
    int mTextColor;

    private final String TAG= "MOGA_LOBBY";
    private AssetManager mAssetMan;
    private Resources res;
    /**
     * Last id handed out by generateNewViewId; the first id returned is 1001 or higher.
     */
    private int mLastViewId= 1000;
    private LobbyDialog mLobby= null;
    private String mFolder= "bda_multicontroller_assets/mid_res/";
    /**
     * Guards loadMainLobbyAssets against loading twice; releaseMainLobbyAssets clears it.
     */
    boolean isLoaded= false;

    final static String INFO_ADD= "Add MOGA (+) to begin";
    final static String INFO_SWITCHING= "Select MOGA to switch.";
    final static String INFO_READY= "Connection Complete!";
    final static String INFO_CONNECTING= "Connecting...";
    final static String INFO_LOADING= "Loading...";
    final static String DEFAULT_ERROR= "MOGA Pivot Error";

    LobbyAssets(LobbyDialog lobby, Context context, float dispDensity) {
        mTextColor= Color.WHITE;
        if (mLobby == null) {
            mLobby= lobby;
        }
        this.res= context.getApplicationContext().getResources();
        mAssetMan = context.getAssets();

        //Try loading high res, check if it exists
        if (dispDensity >= 1.2) {
            try {
                mAssetMan.open("bda_multicontroller_assets/high_res/dark_pro.png").close();
                mFolder= "bda_multicontroller_assets/high_res/";
            } catch (IOException e) {
                Log.w(TAG, "High res assets not found");
                mFolder= "bda_multicontroller_assets/mid_res/";
            }
        }
        //Permanent assets to be loaded here
        mFontMain= loadTypeface("font.ttf");
        mBtnDialog= loadNinePatchDrawable(res, "btn_orange.9.png");
        mMiniBackground= loadNinePatchDrawable(res, "mini_background.9.png");

        //Pulsing fade animation
        mFadeAnimation= new AlphaAnimation(0.4f, 1.0f);
        mFadeAnimation.setDuration(800);
        mFadeAnimation.setInterpolator(new LinearInterpolator());
        mFadeAnimation.setRepeatCount(Animation.INFINITE);
        mFadeAnimation.setRepeatMode(Animation.REVERSE);

        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns any drawable drawn with this filter into grayscale.
        matrix.setSaturation(0);
        mGrayMatrix= new ColorMatrixColorFilter(matrix);
    }

    void loadMainLobbyAssets() {
        if (!isLoaded) {
            // The font is reloaded here because releaseMainLobbyAssets clears it along with the
            // main lobby images.
            if (mFontMain == null) mFontMain= loadTypeface("font.ttf");
            mProGamepad = loadBitmapDrawable(res, "dark_pro.png");
            mStdGamepad = loadBitmapDrawable(res, "dark_moga.png");
            mProOrange = loadBitmapDrawable(res, "orange_pro.png");
            mStdOrange = loadBitmapDrawable(res, "orange_moga.png");
            mConnectingRing = loadBitmapDrawable(res, "blue_ring.png");
            mConnectedRing = loadBitmapDrawable(res, "green_ring.png");
            mRemoveIcon = loadBitmapDrawable(res, "remove.png");
            mAddIcon = loadBitmapDrawable(res, "add.png");
            mShuffleIcon = loadBitmapDrawable(res, "shuffle.png");
            mLockedIcon = loadBitmapDrawable(res, "lock.png");
            mSelectionIcon = loadNinePatchDrawable(res, "selection.9.png");
            mBtnPlay = loadNinePatchDrawable(res, "btn_orange.9.png");
            mBtnExit = loadNinePatchDrawable(res, "btn_orange.9.png");
            mMainBackground= loadBitmapDrawable(res, "background.png");

            isLoaded= true;
        }
    }

    void releaseMainLobbyAssets() {
        // mBtnDialog, mMiniBackground, the animation and the gray filter are kept, because
        // loadMainLobbyAssets does not reload them.
        isLoaded= false;
        mProGamepad = null;
        mStdGamepad = null;
        mProOrange = null;
        mStdOrange = null;
        mConnectingRing = null;
        mConnectedRing = null;
        mRemoveIcon = null;
        mAddIcon = null;
        mShuffleIcon = null;
        mLockedIcon = null;
        mSelectionIcon = null;
        mBtnPlay = null;
        mBtnExit = null;
        mMainBackground = null;
        mFontMain = null;
    }

    private Drawable loadBitmapDrawable(Resources res, String file) {
        Bitmap bitmap= null;
        BitmapDrawable drawable= null;

        // try-with-resources closes the stream whether or not decoding succeeds.
        try (InputStream stream = mAssetMan.open(mFolder + file)) {
            bitmap= BitmapFactory.decodeStream(stream);
            drawable = new BitmapDrawable(res, bitmap);
        } catch (IOException e) {
            Log.w(TAG, "Failed to load bitmap: " + e.getMessage());
            // A missing file yields a 5 x 5 blank bitmap so callers still receive a drawable.
            drawable= new BitmapDrawable(res, Bitmap.createBitmap(5, 5, Bitmap.Config.RGB_565));
        }
        return drawable;
    }

    private NinePatchDrawable loadNinePatchDrawable(Resources res, String file) {

        Bitmap bitmap= null;

        try (InputStream stream= mAssetMan.open(mFolder + file)) {
            bitmap= BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            Log.w(TAG, "Failed to load bitmap: " + e.getMessage());
            return new NinePatchDrawable(res
                    , Bitmap.createBitmap(5,5, Bitmap.Config.RGB_565)
                    , new byte[32], new Rect(), null);
        }

        // Only compiled nine-patch images carry a chunk. For a plain PNG there is none, and this
        // method then returns null rather than a stretched bitmap.
        byte chunk[] = bitmap.getNinePatchChunk();
        if (chunk != null) {
            return  new NinePatchDrawable(res, bitmap, chunk, new Rect(), null);
        }
        Log.w(TAG, "Failed to resolve nine patch" + file);
        return null;
    }

    private Typeface loadTypeface(String fontFile) {
        try {
            // Fonts are read from the base asset folder, not from the resolution folder chosen in
            // the constructor.
            return Typeface.createFromAsset(mAssetMan, "bda_multicontroller_assets/"+fontFile);
        } catch (RuntimeException re) {
            Log.w(TAG, "Typeface not present in assets");
        }
        return Typeface.DEFAULT;
    }

    int generateNewViewId() {
        // Ids are tried upward from the last one returned until none of the lobby's views has it,
        // so each call returns a larger id than the one before.
        mLastViewId++;
        View view= mLobby.findViewById(mLastViewId);
        while (view != null) {
            mLastViewId++;
            view= mLobby.findViewById(mLastViewId);
        }
        return mLastViewId;
    }

}
