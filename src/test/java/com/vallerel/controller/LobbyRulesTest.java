package com.vallerel.controller;

import static com.vallerel.controller.ControllerLobbyTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obvaro.pbffactivity.PBFFActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ControllerService;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class LobbyRulesTest {
	/**
	 * The key pressed and read back in the cache tests; the stub records ACTION_DOWN (0) for it
	 * and answers 1 for a key never set.
	 */
	static final int A = KeyEvent.KEYCODE_BUTTON_A;

	/**
	 * JUnit makes a new test instance per test method, so each test starts from a fresh stub with
	 * nothing paired and the limit at 4.
	 */
	final ControllerService pad = new ControllerService();
	Activity activity;
	Controller controller;

	@Before
	public void startGame() {
		activity = Robolectric.buildActivity(PBFFActivity.class).setup().get();
	}

	/**
	 * The service is installed before the Controller is built so that init can find it; this also
	 * sets the controller field that lobby() uses.
	 */
	Controller bind(Binder service) {
		ControllerLobbyTest.install(activity, service);
		controller = new Controller(activity);
		controller.init();
		idle(0);
		return controller;
	}

	LobbyManager lobby() {
		controller.showLobby(null);
		idle(0);
		ControllerLobbyTest.focus(controller.mLobby);
		idle(2000);
		return controller.mLobby.mLobbyManager;
	}

	/** Each slot: Connected, connecting (c), Inactive, Switching or Disabled, + when it has an action. */
	static String slots(LobbyManager manager) {
		StringBuilder slots = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			slots.append(i > 0 ? " " : "").append("CciSD".charAt(manager.getControllerState(i)))
					.append(manager.controllerHasAction(i) ? "+" : "");
		}
		return slots.toString();
	}

	@Test
	public void targetFollowsPairedPadsWithinTheMaxAndTheServiceLimit() throws Exception {
		pad.connect(1);
		pad.connect(2);
		pad.connect(3);
		pad.disconnect(2);
		pad.disconnect(3);
		bind(pad);
		LobbyManager manager = lobby();
		// Three pads are paired but only one is connected, so the target is expected to follow the
		// paired count, 3, not the connected count.
		assertEquals(3, manager.getPlayerTarget());
		assertEquals("C c c+ i+", slots(manager));
		assertFalse(manager.connectionComplete());

		manager.setLobbyMax(6);
		// A lobby maximum is expected to be clamped to 1-4 slots: 6 gives 4, and 0 gives 1 and
		// drags the target down with it.
		assertEquals(4, manager.getMaxPlayers());
		assertEquals(3, manager.getPlayerTarget());
		manager.setLobbyMax(0);
		assertEquals(1, manager.getMaxPlayers());
		assertEquals(1, manager.getPlayerTarget());
		manager.setLobbyMax(3);
		manager.addPlayer();
		assertEquals(3, manager.getPlayerTarget());
		assertFalse(controller.mLobby.mDeviceAlert.isShowing());
		assertEquals("C c c+ D", slots(manager));
		for (int i = 0; i < 3; i++) {
			manager.removePlayer();
		}
		assertEquals(1, manager.getPlayerTarget());
		assertEquals("C i+ i D", slots(manager));

		// The stub's setMaxPlayers returns min(asked, limit), so two addPlayer calls from a target
		// of 1 stop at 2, and slots three and four are disabled.
		pad.setLimit(2);
		manager.addPlayer();
		manager.addPlayer();
		assertEquals(2, manager.getMaxPlayers());
		assertEquals(2, manager.getPlayerTarget());
		assertEquals("C c+ D D", slots(manager));

		pad.connect(2);
		pad.connect(3);
		manager.removePlayer();
		manager.onResume();
		manager.onStateEvent(0, 0, 0);
		assertEquals(2, manager.getPlayerTarget());
		assertTrue(manager.connectionComplete());
	}

	@Test
	public void switchNeedsTwoPadsAndTheSwapKeepsTheSteeringPad() throws Exception {
		pad.connect(1);
		bind(pad);
		LobbyManager manager = lobby();
		manager.toggleSwitchMode();
		// With only one connected pad, switch mode is expected to refuse to turn on.
		assertFalse(manager.mSwitchMode);

		pad.connect(2);
		manager.toggleSwitchMode();
		assertTrue(manager.mSwitchMode);
		manager.setSwitchId(1);
		assertEquals("C+ S+ i i", slots(manager));
		// Choosing the same id a second time is expected to cancel its switching state.
		manager.setSwitchId(1);
		assertEquals("C+ C+ i i", slots(manager));
		manager.setSwitchId(1);
		manager.setSwitchId(0);
		idle(1000);
		List<LobbyControllerView> tiles = ControllerLobbyTest.tiles(controller.mLobby);
		pad.press(1, KeyEvent.KEYCODE_DPAD_RIGHT);
		idle(0);
		assertTrue(tiles.get(0).isFocused());
		pad.press(2, KeyEvent.KEYCODE_DPAD_RIGHT);
		idle(0);
		assertTrue(tiles.get(1).isFocused());

		// A new connection is expected to end switch mode, and the target must match what the stub
		// last accepted through setMaxPlayers.
		pad.connect(3);
		assertFalse(manager.mSwitchMode);
		assertEquals(manager.getPlayerTarget(), pad.getMaxPlayers());
	}

	@Test
	public void withoutAnInstalledServiceTheLobbyIsLockedAndAsksForTheApp() {
		// No binder is installed here, so the Controller starts with no service.
		controller = new Controller(activity);
		controller.init();
		LobbyManager manager = lobby();
		assertEquals("MOGA Pivot Error", manager.mStateMessage);
		assertEquals("D D D D", slots(manager));
		assertFalse(controller.mLobby.isShowing());
		assertEquals("Latest MOGA Pivot App.\nrequired for multicontroller",
				ControllerLobbyTest.texts(controller.mLobby.mDeviceAlert).get(0));
	}

	@Test
	public void deviceCacheReloadsOnlyAConnectedPadAndKeepsItsIndexRules() {
		pad.connect(1);
		pad.press(1, A);
		pad.move(1, 0.25f, 0);
		pad.setType(1, 0);
		pad.connect(2);
		pad.disconnect(2);
		pad.press(2, A);
		bind(pad);
		// Pad 1 is connected when bound, so its pressed A reads back 0 (ACTION_DOWN); pad 2 was
		// pressed while disconnected and reads 1 like an untouched key, and id 9 is outside 1-4,
		// so the stub answers 1.
		assertEquals(0, controller.getKeyCode(1, A));
		assertEquals(0.25f, controller.getAxisValue(1, MotionEvent.AXIS_X), 0);
		assertEquals(0, controller.getState(1, 4));
		assertEquals(1, controller.getKeyCode(2, A));
		assertEquals(1, controller.getKeyCode(9, A));
		assertEquals(0, controller.getState(-1, 1));

		VirtualDevice device = new VirtualDevice(1, controller);
		device.reset();
		device.onStateEvent(4, 3);
		assertEquals(3, device.getState(4));
		assertEquals(1, device.getKeyCode(A));
		// States 0 and 5 are expected to be ignored, while state 4 (the type) was stored.
		device.onStateEvent(0, 7);
		device.onStateEvent(5, 7);
		assertEquals(0, device.getState(0));
		assertEquals(0, device.getState(5));
		device.onKeyEvent(KeyEvent.KEYCODE_ENTER, 0);
		assertEquals(1, device.getKeyCode(KeyEvent.KEYCODE_ENTER));
		// A connection event is expected to reset keys and state 4 to their defaults.
		device.onStateEvent(1, 1);
		assertEquals(0, device.getKeyCode(A));
		assertEquals(0, device.getState(4));
		// The array is read in the stub's axis order, X then Y; HAT_X is not among those axes, so
		// it stays 0.
		device.onMotionEvent(new float[] { -1, 0.5f });
		assertEquals(-1f, device.getAxisValue(MotionEvent.AXIS_X), 0);
		assertEquals(0.5f, device.getAxisValue(MotionEvent.AXIS_Y), 0);
		assertEquals(0f, device.getAxisValue(MotionEvent.AXIS_HAT_X), 0);
		pad.disconnect(1);
		device.onStateEvent(1, 0);
		assertEquals(1, device.getKeyCode(A));
		assertEquals(0f, device.getAxisValue(MotionEvent.AXIS_X), 0);
	}

	@Test
	public void aFailingServiceLeavesTheCacheReset() {
		pad.connect(1);
		pad.press(1, A);
		// Every transaction goes on to the stub except getKeyCode, which fails, so pad 1's pressed
		// A must not show and the cache should stay at its reset values.
		bind(new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				if (code == IControllerService.Stub.TRANSACTION_getKeyCode) {
					throw new RemoteException("service died");
				}
				return pad.transact(code, data, reply, flags);
			}
		});
		assertEquals(1, controller.getKeyCode(1, A));
		assertEquals(0, controller.getState(1, 1));
	}
}
