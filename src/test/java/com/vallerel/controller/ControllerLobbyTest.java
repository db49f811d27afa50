/*
 * Drives `Controller` and its lobby dialog through a binder service that the package manager
 * shadow resolves for `ACTION`. The test acts on the service object `pad` to connect pads, set
 * their types, press keys and move axes. It reads back the dialog's visible texts and, through
 * `looks`, which drawable each tile shows by identity. The main looper runs only when `idle` is
 * called, so each step is followed by an idle before its results are checked. The landscape
 * 1280x800 qualifier sets the screen the dialogs are laid out on.
 */
package com.vallerel.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.hardware.input.InputManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.widget.TextView;

import com.obvaro.pbffactivity.PBFFActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

import standin.ControllerService;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ControllerLobbyTest {
	static final String ACTION = "com.vallerel.controller.IControllerService";
	static final int A = android.view.KeyEvent.KEYCODE_BUTTON_A;

	/**
	 * The service state that every test changes directly; `calls` records the lobby listener's
	 * show and exit callbacks.
	 */
	final ControllerService pad = new ControllerService();
	final List<String> calls = new ArrayList<>();
	Activity activity;
	Controller controller;

	@Before
	public void startGameAndInstallService() {
		activity = Robolectric.buildActivity(PBFFActivity.class).setup().get();
		install(activity, pad);
	}

	/**
	 * Installs the stand-in as the app answering ACTION, as the launcher does. The binder handed
	 * out is not local, so every call crosses IControllerService's Proxy and Stub.
	 */
	static void install(Activity activity, Binder service) {
		ComponentName pivot = new ComponentName("com.vallerel.pivot.mogapgp", "standin.ControllerService");
		shadowOf(activity.getPackageManager()).addServiceIfNotPresent(pivot);
		shadowOf(activity.getPackageManager()).addIntentFilterForService(pivot, new IntentFilter(ACTION));
		// A bare `Binder` that forwards each transaction to the service.
		IBinder remote = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return service.transact(code, data, reply, flags);
			}
		};
		// `bindService` must be given an intent naming this component to receive the forwarding
		// binder.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(ACTION).setComponent(pivot), pivot, remote);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * The idle lets the service connection callback run before the test reads anything.
	 */
	Controller start() {
		controller = new Controller(activity);
		controller.init();
		idle(0);
		return controller;
	}

	/** Shows the lobby and lets its first status (two seconds in) arrive. */
	LobbyDialog lobby() {
		// Reuses the running controller, so calling this again reopens the lobby instead of
		// binding a second time.
		if (controller == null) {
			start();
		}
		controller.showLobby(new ControllerDialogListener() {
			public void onDialogShow(boolean isShowing) {
				calls.add("show " + isShowing);
			}

			public void onDialogExit(int mogas) {
				calls.add("exit " + mogas);
			}
		});
		idle(0);
		// Focus is set up before the two-second idle, so the first tile already holds focus when
		// the status arrives.
		focus(controller.mLobby);
		idle(2000);
		return controller.mLobby;
	}

	/**
	 * Gives the dialog's window the focus a device gives a window it shows (Robolectric gives
	 * none), then a D-pad left: a window still in touch mode takes it to focus its first view,
	 * otherwise the first tile keeps the focus.
	 */
	static void focus(Dialog dialog) {
		ShadowViewRootImpl root = Shadow.extract(dialog.getWindow().getDecorView().getViewRootImpl());
		root.callWindowFocusChanged(true);
		// Sends the key through the decor view's input connection, so it passes the same dispatch
		// a key from the device would.
		new BaseInputConnection(dialog.getWindow().getDecorView(), false).sendKeyEvent(
				new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_LEFT));
		idle(0);
	}

	/** The visible texts of a window, in view order. */
	static List<String> texts(Dialog dialog) {
		List<String> texts = new ArrayList<>();
		collect(dialog.getWindow().getDecorView(), texts, null);
		return texts;
	}

	static List<LobbyControllerView> tiles(Dialog dialog) {
		List<LobbyControllerView> tiles = new ArrayList<>();
		collect(dialog.getWindow().getDecorView(), null, tiles);
		return tiles;
	}

	private static void collect(View view, List<String> texts, List<LobbyControllerView> tiles) {
		// A hidden view ends the walk for its whole subtree, so texts of hidden panels are left
		// out.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && texts != null) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof LobbyControllerView && tiles != null) {
			tiles.add((LobbyControllerView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts, tiles);
			}
		}
	}

	static void tap(Dialog dialog, String text) {
		View root = dialog.getWindow().getDecorView();
		List<View> found = new ArrayList<>();
		// The double cast fits the list to the `ArrayList<View>` parameter. `get(0)` throws if
		// nothing matches, and only the first match is clicked.
		root.findViewsWithText((ArrayList<View>) (List<?>) found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		idle(0);
	}

	/** What each tile shows: its ring or icon, the pad's art, and its action icon. */
	static List<String> looks(Dialog lobby) {
		List<String> looks = new ArrayList<>();
		for (LobbyControllerView tile : tiles(lobby)) {
			LobbyAssets art = tile.mAssets;
			Drawable ring = tile.mRingView.isShown() ? tile.mRingView.getDrawable() : null;
			Drawable image = tile.mControllerImage.isShown() ? tile.mControllerImage.getDrawable() : null;
			Drawable action = tile.mActionView.isShown() ? tile.mActionView.getDrawable() : null;
			// Each part is compared by reference with the tile's `LobbyAssets` drawables, giving
			// strings such as "connecting -" or "connected pro shuffle"; a hidden part counts as
			// null.
			looks.add((ring == art.mConnectedRing ? "connected" : ring == art.mConnectingRing ? "connecting"
					: ring == art.mAddIcon ? "add" : ring == art.mLockedIcon ? "locked" : "empty")
					+ (image == art.mProGamepad ? " pro" : image == art.mStdGamepad ? " std"
					: image == art.mProOrange || image == art.mStdOrange ? " lit" : "")
					+ (action == art.mRemoveIcon ? " -" : action == art.mShuffleIcon ? " shuffle" : ""));
		}
		return looks;
	}

	@Test
	public void lobbyShowsEachSlotByItsStateAndTheInfoLine() {
		pad.connect(1);
		pad.connect(2);
		// Type 0 shows the std pad; pad 3 connecting and then dropping leaves its slot
		// "connecting" with a remove icon.
		pad.setType(2, 0);
		pad.connect(3);
		pad.disconnect(3);
		start().showLobby(null);
		// Before the first status two seconds in, the info line reads "Loading...".
		assertEquals(List.of("Loading...", "Switch", "Exit"), texts(controller.mLobby));
		idle(2000);
		assertEquals(List.of("Connecting...", "Switch", "Exit"), texts(controller.mLobby));
		assertEquals(List.of("connected pro", "connected std", "connecting -", "add"), looks(controller.mLobby));

		pad.connect(3);
		idle(0);
		assertEquals(List.of("Connection Complete!", "Switch", "Exit"), texts(controller.mLobby));
		assertEquals(List.of("connected pro", "connected std", "connected pro", "add"), looks(controller.mLobby));

		// A mode status replaces the info line, and every tile shows locked.
		pad.setModeStatus("Bluetooth is off");
		pad.disconnect(3);
		idle(0);
		assertEquals(List.of("Bluetooth is off", "Switch", "Exit"), texts(controller.mLobby));
		assertEquals(List.of("locked", "locked", "locked", "locked"), looks(controller.mLobby));
	}

	@Test
	public void plusAddsMinusRemovesAndSwitchSwapsTwoPads() {
		pad.connect(1);
		pad.connect(2);
		pad.setType(2, 0);
		pad.connect(3);
		pad.disconnect(3);
		LobbyDialog lobby = lobby();
		List<LobbyControllerView> tiles = tiles(lobby);

		// The minus on the third tile drops that slot, the fourth becomes empty, and the info line
		// reads complete because every slot left is connected.
		tiles.get(2).performClick();
		idle(0);
		assertEquals(List.of("connected pro", "connected std", "add", "empty"), looks(lobby));
		assertEquals("Connection Complete!", texts(lobby).get(0));
		tiles.get(2).performClick();
		idle(0);
		assertEquals(List.of("connected pro", "connected std", "connecting -", "add"), looks(lobby));
		// Adding a fourth slot with no spare pad raises the pair-more alert, with the player
		// target at 3.
		tiles.get(3).performClick();
		idle(0);
		assertTrue(lobby.mDeviceAlert.isShowing());
		assertEquals(List.of("Please Pair More MOGAs", "Cancel"), texts(lobby.mDeviceAlert));
		assertEquals(3, lobby.mLobbyManager.getPlayerTarget());
		tap(lobby.mDeviceAlert, "Cancel");

		tap(lobby, "Switch");
		assertEquals(List.of("Select MOGA to switch.", "Cancel", "Exit"), texts(lobby));
		assertEquals(List.of("connected pro shuffle", "connected std shuffle", "connecting", "empty"), looks(lobby));
		// While switching, the service's maximum is the two connected pads; Cancel restores 3.
		assertEquals(2, pad.getMaxPlayers());
		tiles.get(0).performClick();
		tiles.get(1).performClick();
		idle(1000);
		// Selecting two tiles swaps their pads after up to a second; state 4 of pad 1 reads 0 and
		// that of pad 2 reads 1.
		assertEquals(0, controller.getState(1, 4));
		assertEquals(1, controller.getState(2, 4));
		assertEquals(List.of("connected std shuffle", "connected pro shuffle", "connecting", "empty"), looks(lobby));
		tap(lobby, "Cancel");
		assertEquals(List.of("Connecting...", "Switch", "Exit"), texts(lobby));
		assertEquals(3, pad.getMaxPlayers());
	}

	@Test
	public void controllingPadMovesTheFocusAndClicksWhileOthersLightTheirTiles() {
		pad.connect(1);
		pad.connect(2);
		pad.connect(3);
		pad.disconnect(3);
		LobbyDialog lobby = lobby();
		List<LobbyControllerView> tiles = tiles(lobby);
		assertTrue(tiles.get(0).isFocused());

		pad.press(1, android.view.KeyEvent.KEYCODE_DPAD_RIGHT);
		pad.release(1, android.view.KeyEvent.KEYCODE_DPAD_RIGHT);
		idle(0);
		assertTrue(tiles.get(1).isFocused());
		// An axis push of y = 1 and then back to 0 moves the focus from tile 1 to tile 3, and x =
		// -1 moves it on to tile 2.
		pad.move(1, 0, 1);
		pad.move(1, 0, 0);
		idle(0);
		assertTrue(tiles.get(3).isFocused());
		pad.move(1, -1, 0);
		idle(0);
		assertTrue(tiles.get(2).isFocused());
		// A from the pad in charge clicks the focused tile, so the third slot's minus lowers the
		// target to 2.
		pad.press(1, A);
		idle(0);
		assertEquals(2, lobby.mLobbyManager.getPlayerTarget());
		assertEquals("add", looks(lobby).get(2));

		// B from another pad only lights that pad's tile and leaves the focus where it was;
		// releasing it clears the light.
		pad.press(2, android.view.KeyEvent.KEYCODE_BUTTON_B);
		idle(0);
		assertEquals(List.of("connected pro", "connected lit", "add", "empty"), looks(lobby));
		assertTrue(tiles.get(2).isFocused());
		pad.release(2, android.view.KeyEvent.KEYCODE_BUTTON_B);
		idle(0);
		assertEquals("connected pro", looks(lobby).get(1));
	}

	@Test
	public void alertsForADisconnectWhilePausedAHidPadAndAnOldService() {
		pad.connect(1);
		pad.connect(2);
		LobbyDialog lobby = lobby();
		tap(lobby, "Exit");
		// A disconnect after Exit raises the reconnect alert and reports "show true" to the
		// listener.
		pad.disconnect(2);
		idle(0);
		assertEquals(List.of("Controller Disconnected. \nReconnect?", "Cancel", "Open Lobby"), texts(lobby.mDeviceAlert));
		assertEquals("show true", calls.get(calls.size() - 1));
		tap(lobby.mDeviceAlert, "Open Lobby");
		assertTrue(lobby.isShowing());
		assertFalse(lobby.mDeviceAlert.isShowing());

		idle(2000);
		shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder()
				.setId(9).setName("pad in mode B").setSources(InputDevice.SOURCE_GAMEPAD).build());
		android.view.KeyEvent hidKey = new android.view.KeyEvent(0, 0, 0, android.view.KeyEvent.KEYCODE_DPAD_RIGHT, 0, 0, 9, 0, 0, InputDevice.SOURCE_GAMEPAD);
		// A key from a HID gamepad device is consumed by the lobby, while the same key from no
		// device is not.
		assertTrue(lobby.dispatchKeyEvent(hidKey));
		assertFalse(lobby.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_RIGHT)));
		// The next connection then closes the lobby in favour of the Mode B alert.
		pad.connect(2);
		idle(0);
		assertFalse(lobby.isShowing());
		assertEquals(List.of("Please Disconnect\nMode B Controllers.", "Cancel"), texts(lobby.mDeviceAlert));
		controller.exit();

		shadowOf(activity.getSystemService(InputManager.class)).removeInputDevice(9);
		// Service version 0 gets the update alert instead of the lobby; "Get Pivot!" opens the
		// store page.
		pad.setVersion(0);
		controller = null;
		lobby = lobby();
		assertFalse(lobby.isShowing());
		assertEquals(List.of("Latest MOGA Pivot App.\nrequired for multicontroller", "Cancel", "Get Pivot!"), texts(lobby.mDeviceAlert));
		tap(lobby.mDeviceAlert, "Get Pivot!");
		assertEquals("market://details?id=com.vallerel.pivot.mogapgp",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void exitAndClosingReportTheConnectedCountOnce() {
		pad.connect(1);
		pad.connect(2);
		LobbyDialog lobby = lobby();
		// Showing reports "show false"; each close, by Exit or by back, reports the connected
		// count exactly once.
		assertEquals(List.of("show false"), calls);
		tap(lobby, "Exit");
		assertEquals(List.of("show false", "exit 2"), calls);

		lobby();
		lobby.onBackPressed();
		idle(0);
		assertFalse(lobby.isShowing());
		assertEquals(List.of("show false", "exit 2", "show false", "exit 2"), calls);

		lobby();
		pad.disconnect(2);
		// `exit()` also closes an open lobby, reporting the count left (1), and unbinds the one
		// service connection.
		controller.exit();
		idle(0);
		assertFalse(lobby.isShowing());
		assertEquals("exit 1", calls.get(calls.size() - 1));
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
		pad.press(1, A);
		// After exit the press is no longer seen: pad 1's A reads 1, the value of
		// `KeyEvent.ACTION_UP`.
		assertEquals(1, controller.getKeyCode(1, A));
	}

	@Test
	public void gameReadsEachPadsKeysAxesAndStateThroughNewAndLegacyServices() {
		// Runs the same reads against service version 1 and then the legacy version 0, starting a
		// new controller each time.
		for (int version : new int[] { 1, 0 }) {
			pad.setVersion(version);
			start();
			pad.connect(1);
			pad.connect(2);
			pad.press(1, A);
			pad.move(2, 0.5f, -1);
			// `getKeyCode` answers 0 (`KeyEvent.ACTION_DOWN`) for a pressed key and 1
			// (`ACTION_UP`) for one not pressed.
			assertEquals(0, controller.getKeyCode(1, A));
			assertEquals(1, controller.getKeyCode(2, A));
			assertEquals(0.5f, controller.getAxisValue(2, android.view.MotionEvent.AXIS_X), 0);
			assertEquals(-1f, controller.getAxisValue(2, android.view.MotionEvent.AXIS_Y), 0);
			assertEquals(0f, controller.getAxisValue(1, android.view.MotionEvent.AXIS_X), 0);
			// State 1 reads 1 for a connected pad and 0 once it disconnects.
			assertEquals(1, controller.getState(2, 1));

			pad.disconnect(1);
			assertEquals(0, controller.getState(1, 1));
			// After the disconnect, pad 1's A reads 1 even though it was never released.
			assertEquals(1, controller.getKeyCode(1, A));
			pad.release(1, A);
			controller.exit();
		}
	}
}
