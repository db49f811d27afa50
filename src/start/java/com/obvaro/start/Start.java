/*
 * Runs the game inside one Robolectric test and turns each standard input line into an action on
 * it. main runs the test through JUnit. run registers the purchase and controller services,
 * launches the app's launcher activity, then loops over input lines through command. Before and
 * after each command, settle lets real time pass into the main looper through sync and calls host,
 * which builds started activities and services and ends finished ones; settle also prints new
 * logs, purchase messages and server requests. The activities list works as a stack whose last
 * entry is the top activity, while topWindow takes the last window view.
 */
package com.obvaro.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.obvaro.polarbowler.AmazonInput;
import com.obvaro.wtads.BrandBoostWrapper;
import com.obvaro.wtads.NotificationHelper;
import com.oblario.purchases.WTIAPWrapper;
import com.oblario.purchases.igp.WtConstants;
import com.admarvel.android.ads.AdMarvelUtils;
import com.oblario.wtads.AdProviderManager;
import com.oblario.wtads.AdView;
import com.oblario.wtads.AdViewDelegate;
import com.oblario.wtads.WTAds;
import com.oblario.wtads.WTAdsAPI;
import com.vallerel.controller.Controller;
import com.vallerel.controller.ControllerDialogListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadow.api.Shadow;

import standin.ControllerService;
import standin.FileServer;
import standin.PurchaseService;

/**
 * Starts the game under Robolectric (the Android host) and reads typed commands from standard input,
 * one a line; see README. The host's part only: launching what the game starts, letting time pass.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = com.oblario.purchases.PurchaseImplicitServiceShadow.class, qualifiers = "w1280dp-h800dp-land")
public class Start {
    /**
     * Going through JUnit lets the Robolectric runner build the Android environment. The first
     * argument, if there is one, reaches run through the start.server property. Each failure is
     * printed with its trace, and the process exits with 0 whatever happened.
     */
    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("start.server", args[0]);
        }
        for (Failure failure : JUnitCore.runClasses(Start.class).getFailures()) {
            System.out.println("failed: " + failure.getTrace());
        }
        System.exit(0);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activities in launch order: the last entry is on top, and run destroys them from the end.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * One controller per service class, so a second start of the same service reuses the created
     * instance and only sends another start command.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private PurchaseService purchases;
    private final ControllerService pads = new ControllerService();
    private Controller controller;
    private FileServer server;
    /**
     * Count of ShadowLog entries printLogs has already gone through, so each entry is looked at
     * once.
     */
    private int logsSeen;
    /**
     * The real time, in milliseconds, up to which sync has moved the looper. Starting at
     * construction means the first sync only covers the time elapsed since then.
     */
    private long synced = realMillis();

    @Test
    public void run() throws Exception {
        // Without the start.server property no FileServer runs, and settle never calls
        // printRequests.
        String folder = System.getProperty("start.server");
        if (folder != null) {
            server = FileServer.start(new File(folder));
            say("server: serving " + folder);
        }
        purchases = new PurchaseService();
        // The app gets a fixed Android ID before launch, so code reading it sees the same value on
        // every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4e60");
        // The purchase bind intent, aimed at PurchaseService's package, resolves to purchases'
        // binder. It is registered before launch so it is already there whenever the game binds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(WtConstants.BIND_INTENT).setPackage(PurchaseService.COMPONENT.getPackageName()), PurchaseService.COMPONENT, purchases.getBinder());
        // The controller service is registered under another package with an intent filter for
        // IControllerService, so both resolving that action and binding to it reach pads.
        ComponentName pivot = new ComponentName("com.vallerel.pivot.mogapgp", ControllerService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(pivot);
        shadowOf(app.getPackageManager()).addIntentFilterForService(pivot, new IntentFilter("com.vallerel.controller.IControllerService"));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.vallerel.controller.IControllerService").setComponent(pivot), pivot, pads);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch(launch);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Startup work finishes before ready is printed, so a reader can start sending commands
        // once it sees that line.
        settle();
        say("ready");
        // Each line is split on whitespace; a blank line splits to one empty string and is skipped
        // with no ok.
        for (String line; (line = in.readLine()) != null; ) {
            String[] a = line.trim().split("\\s+");
            if (a[0].isEmpty()) continue;
            settle();
            // A failing command, for example a missing argument that throws
            // ArrayIndexOutOfBoundsException, prints an error line and is still followed by ok.
            try {
                if (!command(a, line)) break;
            } catch (Exception e) {
                say("error: " + e);
            }
            // Settling before ok lets the command's effects play out, so everything a command
            // prints comes before its ok.
            settle();
            say("ok");
        }
        // Activities are destroyed top down, the reverse of launch order.
        for (int i = activities.size() - 1; i >= 0; i--) activities.get(i).pause().stop().destroy();
        if (server != null) server.stop();
    }

    /**
     * Returns false only for quit, which ends run's loop. Arguments are read by position from a,
     * so a line that is too short throws and run reports the error.
     */
    private boolean command(String[] a, String line) throws Exception {
        switch (a[0]) {
            // Keys go to the last window view, which can be a dialog above the activity.
            case "key": topWindow().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, Integer.parseInt(a[1]))); break;
            case "keyup": topWindow().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, Integer.parseInt(a[1]))); break;
            case "motion": topWindow().dispatchGenericMotionEvent(motion(a)); break;
            case "device": device(Integer.parseInt(a[1]), a[2]); break;
            case "remote?": say("isRemoteConnected: " + AmazonInput.isRemoteConnected()); break;
            case "controller?": say("isControllerConnected: " + AmazonInput.isControllerConnected()); break;
            case "codes": say(codes()); break;
            case "notify": NotificationHelper.setUpNotification(Integer.parseInt(a[1]), a[2], a[3], Long.parseLong(a[4]), Long.parseLong(a[5])); break;
            case "cancel": NotificationHelper.deleteAlarm(Integer.parseInt(a[1])); break;
            case "alarms": alarms(); break;
            case "iap-start": WTIAPWrapper.StartService(a[1], a[2], a[3], a[4], a[5], a[6]); break;
            case "buy": WTIAPWrapper.StartPurchase(a[1]); break;
            case "rebind": rebind(a[1], a[2], a[3]); break;
            case "ads-start":
                BrandBoostWrapper.setGameName(a[1]);
                BrandBoostWrapper.setPartnerName(a[2]);
                BrandBoostWrapper.setSiteName(a[3]);
                BrandBoostWrapper.startBrandBoost();
                break;
            case "interstitial": BrandBoostWrapper.showInterstitial(); break;
            case "campaign?": say("checkForCampaign: " + BrandBoostWrapper.checkForCampaign()); break;
            case "brandboost": BrandBoostWrapper.showBrandBoost(); break;
            case "banner": banner(a[1], a.length > 2 ? a[2] : null); break;
            case "admarvel": admarvel(a[1]); break;
            case "unbanner": WTAds.sharedInstance.unregisterAllAdViews(); break;
            case "lobby": lobby(); break;
            case "pad": pad(Integer.parseInt(a[1]), a[2], a); break;
            // Takes the rest of the raw line after the three letters of tap, so text containing
            // spaces stays whole.
            case "tap": tap(line.trim().substring(3).trim()); break;
            // -1 plays each shown, started video to its end.
            case "video": videos(topWindow(), -1); break;
            case "back":
                // Back is sent as a down followed by an up, the way one press arrives.
                topWindow().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                topWindow().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "shot": shot(new File(a[1])); break;
            case "quit": return false;
            default: say("unknown command: " + a[0]);
        }
        return true;
    }

    /**
     * Builds a one-pointer joystick ACTION_MOVE from the six numbers after the command word, in
     * the order X, Y, Z, RZ, HAT_X, HAT_Y. For example, "motion 0 -1 0 0 0 0" sets AXIS_Y to -1
     * (a[2]) and every other axis to 0.
     */
    private static MotionEvent motion(String[] a) {
        MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        int[] axes = { MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
                MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y };
        for (int i = 0; i < axes.length; i++) coords.setAxisValue(axes[i], Float.parseFloat(a[i + 1]));
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, so the event counts as happening
        // now.
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, properties,
                new MotionEvent.PointerCoords[] { coords }, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    /** Plugs in (or, with "remove", pulls out) an input device: a TV remote, a gamepad or a keyboard. */
    private void device(int id, String kind) {
        InputManager inputManager = app.getSystemService(InputManager.class);
        if (kind.equals("remove")) {
            shadowOf(inputManager).removeInputDevice(id);
            return;
        }
        // A remote reports only DPAD, a gamepad both GAMEPAD and JOYSTICK, and any other kind,
        // keyboard included, reports KEYBOARD.
        int sources = kind.equals("remote") ? InputDevice.SOURCE_DPAD
                : kind.equals("gamepad") ? InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK
                : InputDevice.SOURCE_KEYBOARD;
        // Only the keyboard kind is alphabetic.
        int keyboard = kind.equals("keyboard") ? InputDevice.KEYBOARD_TYPE_ALPHABETIC : InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC;
        shadowOf(inputManager).addInputDevice(new InputDevice.Builder().setId(id).setName(kind + id)
                .setSources(sources).setKeyboardType(keyboard).build());
    }

    /**
     * Builds two lines with the axis and key codes the game's input class answers, for comparison
     * with key and motion commands.
     */
    private static String codes() {
        return "axes X=" + AmazonInput.getAxisHorizontal() + " Y=" + AmazonInput.getAxisVertical()
                + " RX=" + AmazonInput.getAxisRightHorizontal() + " RY=" + AmazonInput.getAxisRightVertical()
                + "\nkeys menu=" + AmazonInput.getMenuKeyCode() + " back=" + AmazonInput.getBackKeyCode()
                + " playPause=" + AmazonInput.getPlayPauseKeyCode() + " rewind=" + AmazonInput.getRewindKeyCode()
                + " forward=" + AmazonInput.getForwardKeyCode() + " up=" + AmazonInput.getDpadUpKeyCode()
                + " down=" + AmazonInput.getDpadDownKeyCode() + " left=" + AmazonInput.getDpadLeftKeyCode()
                + " right=" + AmazonInput.getDpadRightKeyCode() + " center=" + AmazonInput.getDpadCenterKeyCode()
                + " X=" + AmazonInput.getXKeyCode() + " Y=" + AmazonInput.getYKeyCode()
                + " A=" + AmazonInput.getAKeyCode() + " B=" + AmazonInput.getBKeyCode();
    }

    /** Fires every alarm whose time has come, then lists the posted notifications. */
    private void alarms() {
        ShadowAlarmManager alarmManager = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager.getScheduledAlarms()) {
            // Offsets are measured on the game's clock. An alarm due 90500 ms from now shows as
            // +90s. Integer division truncates toward zero, so an alarm under a second overdue
            // shows +0s.
            say("alarm at +" + (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000 + "s"
                    + (alarm.getIntervalMs() > 0 ? " every " + alarm.getIntervalMs() / 1000 + "s" : ""));
            // Only alarms that are due fire; later ones stay listed until settle moves the game's
            // clock past them.
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) alarmManager.fireAlarm(alarm);
        }
        // Settling before the listing lets the fired intents run, so the notifications they post
        // show up.
        settle();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            say("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " (ticker " + n.tickerText + ")");
        }
    }

    /**
     * Sends the reconnect broadcast with partner, game and item names as extras, for any receiver
     * the game registered for that action.
     */
    private void rebind(String partner, String game, String item) {
        Intent intent = new Intent(WtConstants.RECONNECT_INTENT);
        intent.putExtra(WtConstants.PARTNER_NAME_PARAM, partner);
        intent.putExtra(WtConstants.GAME_NAME_PARAM, game);
        intent.putExtra(WtConstants.ITEM_NAME_PARAM, item);
        app.sendBroadcast(intent);
    }

    private void banner(String size, String zone) {
        // The size word is appended to "AdSize" to pick the enum constant, so size X looks up
        // AdSizeX. An unknown size makes valueOf throw IllegalArgumentException, which run
        // reports.
        AdView adView = WTAds.sharedInstance.registerAdView(WTAdsAPI.AdSizes.valueOf("AdSize" + size), zone, printing(AdViewDelegate.class, "banner"));
        say("registerAdView: " + (adView == null ? "null" : adView.getPlacementID()));
        // A returned view goes into the top activity's content frame at its reported ad size,
        // centred at the bottom.
        if (adView != null) ((ViewGroup) topActivity().findViewById(android.R.id.content)).addView(adView.getView(),
                new FrameLayout.LayoutParams(adView.getAdWidth(), adView.getAdHeight(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    /** "on" selects the AdMarvel provider for banners and interstitials; "noad" / "ads" make its stand-in answer none / some. */
    private static void admarvel(String what) {
        if (what.equals("on")) {
            AdProviderManager.adMarvelEnabled = true;
            AdProviderManager.defaultBannerProviderId = 2;
            AdProviderManager.defaultInterstitialProviderId = 2;
        } else {
            // Any word other than "on" sets this flag: true only for "noad", false for everything
            // else.
            AdMarvelUtils.noAd = what.equals("noad");
        }
    }

    /**
     * The Controller is created and initialised only on first use, tied to whichever activity is
     * on top at that moment; later lobby commands reuse it.
     */
    private void lobby() {
        if (controller == null) {
            controller = new Controller(topActivity());
            controller.init();
        }
        controller.showLobby(printing(ControllerDialogListener.class, "lobby"));
    }

    /** KEY is a key code's name (BUTTON_A, DPAD_DOWN) or number. */
    private void pad(int id, String what, String[] a) {
        // The pad id is parsed before this switch runs, so a non-numeric id fails even when the
        // subcommand is unknown.
        switch (what) {
            case "connect": pads.connect(id); break;
            case "disconnect": pads.disconnect(id); break;
            case "press": pads.press(id, KeyEvent.keyCodeFromString(a[3])); break;
            case "release": pads.release(id, KeyEvent.keyCodeFromString(a[3])); break;
            // move reads two numbers, a[3] and a[4].
            case "move": pads.move(id, Float.parseFloat(a[3]), Float.parseFloat(a[4])); break;
            default: say("unknown pad command: " + what);
        }
    }

    /** A delegate that prints each callback it gets. */
    private <T> T printing(Class<T> type, String name) {
        InvocationHandler handler = (proxy, method, args) -> {
            // Object methods such as toString, equals and hashCode are invoked on this Start, not
            // on the proxy.
            if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
            // Arguments are printed unless there are none or the first one is an AdView. For
            // example, a callback given (adView, 3) prints only its name.
            say(name + ": " + method.getName() + (args == null || args[0] instanceof AdView ? "" : " " + java.util.Arrays.toString(args)));
            return null;
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
    }

    /** Touches the middle of the view showing TEXT, or of the top window when TEXT is empty. */
    private void tap(String text) {
        // find searches only shown views, and the first match in depth-first order wins.
        View view = text.isEmpty() ? topWindow() : find(topWindow(), text);
        if (view == null) {
            say("nothing shows \"" + text + "\"");
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Targets the view's centre in window coordinates. A 200x80 view at (100, 40) is touched
        // at (200, 80).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up both go to the root view, so the touch takes the normal dispatch path. The
        // up is stamped 80 ms after the down, which makes it a short tap.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The host's video player: moves each playing video on by MILLIS, or with -1 plays it to its end.
     */
    private static void videos(View view, long millis) {
        // Only shown VideoViews in the started state are moved; paused or stopped ones are left
        // alone.
        if (view instanceof VideoView && view.isShown()) {
            VideoView video = (VideoView) view;
            if (shadowOf(video).getCurrentVideoState() != ShadowVideoView.START) return;
            // A non-negative millis seeks forward from the current position. -1 calls the
            // completion listener directly, with a null player.
            if (millis >= 0) video.seekTo(video.getCurrentPosition() + (int) millis);
            else shadowOf(video).getOnCompletionListener().onCompletion(null);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) videos(((ViewGroup) view).getChildAt(i), millis);
        }
    }

    /**
     * A hidden view is skipped together with all its children.
     */
    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        // Matches text, ignoring case, against a TextView's text or against any view's content
        // description. A missing description becomes the string "null" here, so the text "null"
        // matches such views.
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())
                || text.equalsIgnoreCase(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void shot(File file) throws Exception {
        View root = topWindow();
        // Math.max(1, ...) keeps a window of zero width or height from making createBitmap throw;
        // such a window gives a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /**
     * Treats the last view WindowManagerGlobal lists as the top window, so at least one window
     * must be open.
     */
    private static View topWindow() {
        List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        return views.get(views.size() - 1);
    }

    private Activity topActivity() {
        // The top activity is the last entry of activities; the list must not be empty.
        return activities.get(activities.size() - 1).get();
    }

    /**
     * Resolves the intent to an activity class by name, takes it through setup to a resumed,
     * visible state, then pushes it onto the stack.
     */
    private void launch(Intent intent) throws Exception {
        ComponentName component = intent.resolveActivity(app.getPackageManager());
        // A resolved class that is not an Activity throws ClassCastException here.
        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        activities.add(Robolectric.buildActivity(type, intent).setup());
    }

    /** Lets the main looper and background work settle, doing the host's part as it goes. */
    private void settle() {
        // Polls for at most 5 s of real time with 50 ms sleeps, and stops once 400 ms pass with
        // nothing new. For example, a log line at 300 ms resets quietSince, so settle runs until
        // about 700 ms.
        long quietSince = realMillis();
        for (long end = quietSince + 5000; realMillis() < end; ) {
            sync();
            // The non-short-circuit | makes host, printLogs and printPurchases run on every pass,
            // so one of them having work does not hold back the others. printRequests is called
            // only while a server runs.
            if (host() | printLogs() | printPurchases() || server != null && printRequests()) quietSince = realMillis();
            if (realMillis() - quietSince > 400) break;
            // An interrupt ends settling early.
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        }
    }

    /** Lets the game's clock keep up with the real one, running what falls due and moving videos on with it. */
    private void sync() {
        // Moves the main looper forward in steps of at most 100 ms until it reaches real now.
        // Being 250 ms behind gives steps of 100, 100 and 50. If no time has passed, the do-while
        // still runs once with a zero step, which runs only what is already due.
        long now = realMillis();
        do {
            long step = Math.min(100, Math.max(0, now - synced));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            // Videos move by the same step, so their positions keep pace with looper time.
            videos(topWindow(), step);
            synced += step;
        } while (synced < now);
    }

    /** The wall clock; System.currentTimeMillis() answers the game's clock here. */
    private static long realMillis() {
        return java.time.Instant.now().toEpochMilli();
    }

    /** Starts the activities and services the game asked for, and ends the ones that finished. */
    private boolean host() {
        boolean changed = false;
        View topView = topWindow();
        // Gives the top window focus when it lacks it, so focus-dependent handling there runs as
        // it would on a device.
        if (topView.getViewRootImpl() != null && !topView.hasWindowFocus()) {
            ((ShadowViewRootImpl) Shadow.extract(topView.getViewRootImpl())).callWindowFocusChanged(true);
        }
        // Finishing activities are removed top down, and after each removal the new top activity
        // is resumed.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).get().isFinishing()) {
                activities.remove(i).pause().stop().destroy();
                if (!activities.isEmpty()) activities.get(activities.size() - 1).resume();
                changed = true;
            }
        }
        // Takes every activity start the game requested; the loop's update step sets changed for
        // each one.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; changed = true) {
            // An intent that nothing here resolves is not launched. Instead the top activity gets
            // a pause and a resume, as if the user left and came straight back.
            if (intent.resolveActivity(app.getPackageManager()) == null) {
                say("opens " + intent.getAction() + " " + intent.getData() + " (no such app here: back at once)");
                if (!activities.isEmpty()) activities.get(activities.size() - 1).pause().resume();
                continue;
            }
            try {
                // The current top activity is paused before the new one launches above it.
                if (!activities.isEmpty()) activities.get(activities.size() - 1).pause();
                launch(intent);
            } catch (Exception e) {
                say("cannot start " + intent + ": " + e);
            }
        }
        // Each start of a service class found on the class path creates the service once, then
        // delivers a start command with flags 0 and start id 1.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = serviceClass(intent);
            if (type == null) continue; // another app's service: its stand-in is bound, not started
            ServiceController<? extends Service> running = services.get(type);
            if (running == null) services.put(type, running = Robolectric.buildService(type, intent).create());
            running.withIntent(intent).startCommand(0, 1);
            changed = true;
        }
        // Iterates over a copy so stopped services can be removed from the map during the loop;
        // each is destroyed once removed.
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                services.remove(e.getKey()).destroy();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Returns null for an intent without a component (the NullPointerException), for a class not
     * on the class path, or for a class that is not a Service.
     */
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (NullPointerException | ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    /**
     * Prints new log entries only when they are INFO or above and carry one of the two listed
     * tags, prefixed by the lower-cased tag. logsSeen moves past every entry, printed or not.
     */
    private boolean printLogs() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        boolean printed = false;
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem item = logs.get(logsSeen);
            if (item.type >= Log.INFO && ("Unity".equals(item.tag) || "AdMarvel".equals(item.tag))) {
                say(item.tag.toLowerCase() + ": " + item.msg);
                printed = true;
            }
        }
        return printed;
    }

    /**
     * Returns whether any purchase message was printed, which settle counts as activity.
     */
    private boolean printPurchases() {
        List<String> messages = purchases.takeMessages();
        for (String message : messages) say("purchase: " + message);
        return !messages.isEmpty();
    }

    /**
     * Returns whether the server logged any request, which settle counts as activity.
     */
    private boolean printRequests() {
        List<String> requests = server.takeRequests();
        for (String request : requests) say("server: " + request);
        return !requests.isEmpty();
    }

    private static void say(String text) {
        System.out.println(text);
    }
}
