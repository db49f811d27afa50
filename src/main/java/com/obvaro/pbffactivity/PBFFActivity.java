/*
 * Hosts a Unity player inside a full-screen activity and relays input to it. onCreate builds the
 * player from its own settings and puts its view in a focusable layout. The lifecycle,
 * configuration and focus callbacks then forward to that same player, held in mUnityPlayer. Every
 * key press, key release and generic motion event is first copied as a text message to the Unity
 * object "input_handler", then handed to the player, with the base Activity as fallback.
 */
package com.obvaro.pbffactivity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;

public class PBFFActivity extends Activity {
	protected static Context activityContext;
	
	private static final String INPUT_HANDLER_GAMEOBJECT_NAME = "input_handler";
	
	private static final String INPUT_HANDLER_KEY_DOWN_METHOD_NAME = "KeyDown";
	private static final String INPUT_HANDLER_KEY_UP_METHOD_NAME = "KeyUp";
	
	private static final String INPUT_HANDLER_X_HAT_AXIS_METHOD_NAME = "XHatMotion";
	private static final String INPUT_HANDLER_Y_HAT_AXIS_METHOD_NAME = "YHatMotion";
	private static final String INPUT_HANDLER_X_AXIS_METHOD_NAME = "XMotion";
	private static final String INPUT_HANDLER_Y_AXIS_METHOD_NAME = "YMotion";
	private static final String INPUT_HANDLER_Z_AXIS_METHOD_NAME = "ZMotion";
	private static final String INPUT_HANDLER_R_Z_AXIS_METHOD_NAME = "RZMotion";

	// Setup activity layout
	@Override protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		// The title feature has to be requested before setContentView at the end of this method,
		// or the framework throws.
		requestWindowFeature( Window.FEATURE_NO_TITLE );

		mUnityPlayer = new UnityPlayer( this );
		// Both settings are read with defaults: an absent "hide_status_bar" key hides the status
		// bar, and an absent "gles_mode" gives mode 1.
		if ( mUnityPlayer.getSettings().getBoolean( "hide_status_bar", true ) ) {
			getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN );
		}

		int glesMode = mUnityPlayer.getSettings().getInt( "gles_mode", 1 );
		boolean trueColor8888 = false;
		mUnityPlayer.init( glesMode, trueColor8888 );
				
		LinearLayout layout = new LinearLayout( this );

		View playerView = mUnityPlayer.getView();
		layout.setFocusable( true );
		layout.setFocusableInTouchMode( true );
		layout.addView( playerView );

		setContentView( layout );
	}

	// Quit Unity
	@Override protected void onDestroy() {
		// quit runs before super.onDestroy, so the player shuts down while the activity is still
		// alive.
		mUnityPlayer.quit();
		super.onDestroy();
	}

	// Pause Unity
	@Override protected void onPause() {
		super.onPause();
		mUnityPlayer.pause();
	}

	// Resume Unity
	@Override protected void onResume() {
		super.onResume();
		mUnityPlayer.resume();
	}

	@Override public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
		mUnityPlayer.configurationChanged( newConfig );
	}

	// Notify Unity of the focus change.
	@Override public void onWindowFocusChanged( boolean hasFocus ) {
		super.onWindowFocusChanged( hasFocus );
		mUnityPlayer.windowFocusChanged( hasFocus );
	}

	@Override public boolean onKeyMultiple( int keyCode, int repeatCount, KeyEvent event ) {
		return mUnityPlayer.onKeyMultiple( keyCode, repeatCount, event ) || super.onKeyMultiple( keyCode, repeatCount, event );
	}
	
	@Override public boolean onKeyDown(int keyCode, KeyEvent event){
		// The message goes out before the player sees the key and whether or not anything consumes
		// it. The code is sent as decimal text, so KEYCODE_BUTTON_A (96) arrives as "96".
		UnityPlayer.UnitySendMessage (INPUT_HANDLER_GAMEOBJECT_NAME, INPUT_HANDLER_KEY_DOWN_METHOD_NAME, "" + keyCode);
		
		// Returns true if the player or the base Activity handled the key; the || skips the base
		// call whenever the player returns true.
		return mUnityPlayer.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}
	
	@Override public boolean onKeyUp(int keyCode, KeyEvent event){
		UnityPlayer.UnitySendMessage (INPUT_HANDLER_GAMEOBJECT_NAME, INPUT_HANDLER_KEY_UP_METHOD_NAME, "" + keyCode);
		
		return mUnityPlayer.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
	}
	
	@Override public boolean onGenericMotionEvent(MotionEvent event) {
		
		// Six messages go out per event, one per axis, each a float turned into text by
		// concatenation. For example, a hat held left sends "-1.0" to XHatMotion, and getAxisValue
		// gives 0 for an axis the device lacks.
		UnityPlayer.UnitySendMessage (INPUT_HANDLER_GAMEOBJECT_NAME, INPUT_HANDLER_X_HAT_AXIS_METHOD_NAME, "" + event.getAxisValue(MotionEvent.AXIS_HAT_X));
		UnityPlayer.UnitySendMessage (INPUT_HANDLER_GAMEOBJECT_NAME, INPUT_HANDLER_Y_HAT_AXIS_METHOD_NAME, "" + event.getAxisValue(MotionEvent.AXIS_HAT_Y));
		
		UnityPlayer.UnitySendMessage (INPUT_HANDLER_GAMEOBJECT_NAME, INPUT_HANDLER_X_AXIS_METHOD_NAME, "" + event.getAxisValue(MotionEvent.AXIS_X));
		UnityPlayer.UnitySendMessage (INPUT_HANDLER_GAMEOBJECT_NAME, INPUT_HANDLER_Y_AXIS_METHOD_NAME, "" + event.getAxisValue(MotionEvent.AXIS_Y));
		
		UnityPlayer.UnitySendMessage (INPUT_HANDLER_GAMEOBJECT_NAME, INPUT_HANDLER_Z_AXIS_METHOD_NAME, "" + event.getAxisValue(MotionEvent.AXIS_Z));
		UnityPlayer.UnitySendMessage (INPUT_HANDLER_GAMEOBJECT_NAME, INPUT_HANDLER_R_Z_AXIS_METHOD_NAME, "" + event.getAxisValue(MotionEvent.AXIS_RZ));
		
		// As with keys, the axis messages have already been sent whether or not the player or the
		// base Activity consumes the event.
		return mUnityPlayer.onGenericMotionEvent(event) || super.onGenericMotionEvent(event);
		
	}

	private UnityPlayer mUnityPlayer;
}
