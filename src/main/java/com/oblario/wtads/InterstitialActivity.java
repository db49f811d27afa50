package com.oblario.wtads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.oblario.brandboost.util.BrandBoostLog;
import com.oblario.brandboost.util.VideoAdController;
import com.oblario.wtads.request.BorderedLayout;

/** Displays either a video ad or HTML content as a full-screen interstitial. */
public class InterstitialActivity extends Activity	implements AdMarker {
	private static String LOG_TAG = "com.oblario.brandboost__" + InterstitialActivity.class.getSimpleName();
	/**
	 * Set by launch before the activity starts, because the Intent carries no extras. onCreate and
	 * onStart read them, so each launch replaces the previous session and context.
	 */
	private static Context launchContext;
	private static InterstitialAd interstitialSession;

	private Button closeButton;
	private RelativeLayout loadingLayout;
	private CountdownTextView countdownView;
	private TextView statusText;
	private ProgressBar progressBar;
	private RelativeLayout contentLayout;
	private RelativeLayout rootLayout;
	private BorderedLayout overlayLayout;
	private WebView webView;
	private MraidBridge jsBridge;
	private GamesAppJsInterface gamesAppInterface;
	private CloseClickListener closeListener;

	/* The reason the interstitial activity was closed. */
	public final int REASON_SUCCESS = 0;
	public final int REASON_UNKNOWN = -1;

	// Rules for the layout's view elements' layout
	public final int ALIGN_BOTTOM_RULE = RelativeLayout.ALIGN_PARENT_BOTTOM;
	public final int TEXT_SIZE = 18;
	public final int PADDING_DP = 20;
	public final int DIALOG_WIDTH = 300;
	public final int DIALOG_HEIGHT = 250;
	public final int CONTROL_BAR_HEIGHT = 200;
	public final int BANNER_VIEW_ID = 300;
	public final int VIDEO_VIEW_ID = 100;
	public final int WEB_VIEW_ID = 200;
	public final int NO_DELAY = 0;

	/* 1 second of timer resolution. */
	private int countdownSeconds;
	/**
	 * Seconds left until the interstitial closes by itself, where 0 means no auto close. A touch
	 * on the web view or a close sets it to 0.
	 */
	private int autoCloseSeconds;
	private float buttonTextSize;
	private float titleTextSize;
	private int countdownThreshold;
	private boolean showCountdown;
	public boolean closing;
	private boolean loadingShown = false;

	private AdContainer backPressHandler = null;
	/**
	 * True while an external browser opened from the content is in front. The timer counts nothing
	 * then.
	 */
	private boolean browserOpen;

	/** Runnable that controls the Close button state and countdown timer. */
	private final Runnable countdownTask = new Runnable() {

		@Override
		public void run() {

			// Reschedule before anything else, so the timer keeps running while the browser is
			// open even though those ticks count nothing. Once both counters are 0, this run is
			// the last.
			if (autoCloseSeconds > 0 || countdownSeconds > 0) {
				rootLayout.postDelayed(this, 1000L);
			}

			if (browserOpen) {
				return;
			}

			if (showCountdown && countdownSeconds > 0) {
				countdownView.setText(buildCountdownText());
				countdownView.setVisibility(
						countdownSeconds <= countdownThreshold ? View.VISIBLE : View.INVISIBLE);
			}

			// The skip countdown only advances when skipping is enabled.
			if ( interstitialSession.settings.getShowSkip())
				countdownSeconds--;

			// The tick on which auto close reaches 0 closes with success.
			if (autoCloseSeconds > 0) {
				autoCloseSeconds--;
				if (autoCloseSeconds == 0) {
					closeWithReason(InterstitialDelegate.InterstitialClosedReasonSuccess);
				}
			}

			// The close button appears one tick after the countdown reaches 0. With a skip delay
			// of 5 and the first run 10 ms after start, runs at about 0, 1, 2, 3 and 4 s count 5
			// down to 0. The run at about 5 s takes it to -1, shows the button and does not
			// reschedule.
			if (countdownSeconds < 0) {
				countdownView.setVisibility(View.GONE);
				if ( interstitialSession.settings.getShowSkip())
					closeButton.setVisibility(View.VISIBLE);
			}

		}
	};

	/**
	 * This launches the interstitial activity
	 */
	public static void launch(Context context, InterstitialAd interstitialObject) {
		launchContext = context;
		interstitialSession = interstitialObject;

		Intent startIntent = new Intent(context, InterstitialActivity.class);

		// If the activity is missing from the manifest, only a log line results and no delegate is
		// told.
		try {
			context.startActivity(startIntent);
		} catch (ActivityNotFoundException anf) {
			BrandBoostLog.error(LOG_TAG, InterstitialActivity.class.getName()
					+ " not found. Have you declared this activity in your AndroidManifest.xml?");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before any content view is set, or the window rejects the feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		rootLayout = new RelativeLayout(this);
		rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		rootLayout.setGravity(Gravity.CENTER);

		// transparent background view filling the root layout
		View v = new View(launchContext);
		RelativeLayout.LayoutParams mvlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		v.setBackgroundColor(Color.TRANSPARENT);
		rootLayout.addView(v, mvlp);

		contentLayout = new RelativeLayout(launchContext);
		RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		// The content fills the space above the overlay bar, which createOverlay gives
		// BANNER_VIEW_ID.
		clp.addRule(RelativeLayout.ABOVE, BANNER_VIEW_ID);
		rootLayout.addView(contentLayout, clp);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Once content or the loading view is shown, later onStart calls must not rebuild it.
		// closeWithReason clears the flag.
		if (loadingShown) {
			return;
		}

		DisplayMetrics displayMetrics = launchContext.getResources().getDisplayMetrics();
		float scale = displayMetrics.scaledDensity;
		// launchContext must be an Activity, or this cast throws.
		int height = ((Activity) launchContext).getWindowManager().getDefaultDisplay().getHeight();
		// Text size in sp is a twentieth of the screen height. A 1920 px screen with scaledDensity
		// 3 gives 1920 / 3 / 20 = 32.
		buttonTextSize = (height / scale / 20);
		titleTextSize = buttonTextSize;

		interstitialSession.setInterstitialActivity(this);

		// the interstitial is presented for the first time; tell the delegate
		if (interstitialSession.hasDelegate()) {
			interstitialSession.getDelegate().interstitialWillDisplay();
		}

		// show the content if it is ready, otherwise show the loading view for videos
		if (interstitialSession.isReady()) {
			if (!interstitialSession.hasVideoProcessor()) {
				loadHtml(interstitialSession.getBaseUrl(), interstitialSession.getContent());
			} else {
				showVideo(interstitialSession.getVideoProcessor());
			}
		} else {
			if (interstitialSession.hasVideoProcessor())
				showLoadingView();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// A playing video is paused while the activity is hidden. onResume resumes only a video in
		// the paused state.
		if (interstitialSession != null && interstitialSession.videoProcessor != null && interstitialSession.videoProcessor.isPlaying()) {
			interstitialSession.videoProcessor.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Returning to the foreground counts as the browser closing, which may close the ad
		// depending on the resume settings.
		onBrowserClosed();

		if (interstitialSession != null && interstitialSession.videoProcessor != null
				&& interstitialSession.videoProcessor.isPaused()) {
			interstitialSession.videoProcessor.resume();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		webView = new WebView(this);
		webView.setId(WEB_VIEW_ID);

		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation leaves the web view. The URL goes to the external browser, and
				// returning true stops the web view loading it. browserOpen pauses the timer until
				// onResume.
				onBrowserOpened();
				WTAds.sharedInstance.androidBrowser(url);
				return true;
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setVerticalScrollBarEnabled(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

		webView.getSettings().setDomStorageEnabled(true);

		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setPluginsEnabled(true);

		// Any touch on the web view cancels the automatic close
		webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Returning false lets the web view still handle the touch.
				autoCloseSeconds = 0;
				return false;
			}
		});
	}

	private void addWebViewToLayout(RelativeLayout layout) {
		// Basic center alignment for the web view.
		int contentWidth = DIALOG_WIDTH;
		int contentHeight = DIALOG_HEIGHT;

		// Resize and set the initial scale before adding to the parent layout.
		Display display = ((Activity) launchContext).getWindowManager().getDefaultDisplay();
		float density = getDensity();
		contentHeight *= density;
		contentWidth *= density;
		int ctrlHeight = CONTROL_BAR_HEIGHT;

		int displayHeight = display.getHeight();
		int maxHeight = (displayHeight - ctrlHeight);
		// Sizes are in pixels, and the 200 control-bar height is not scaled. With density 2 the
		// dialog is 600 x 500. On a 600 px display the limit is 400, so a ratio of 0.8 gives 480 x
		// 400 and an initial scale of 160.
		if (contentHeight > maxHeight) {
			float ratio = (float) maxHeight / contentHeight;
			contentHeight *= ratio;
			contentWidth *= ratio;
			webView.setInitialScale((int) (100 * density * ratio));
		}

		RelativeLayout.LayoutParams wlp = new RelativeLayout.LayoutParams(contentWidth,
				contentHeight);
		wlp.addRule(RelativeLayout.CENTER_IN_PARENT);

		contentLayout.addView(webView, wlp);
	}

	/**
	 * @return pixel density of the current display.
	 */
	private float getDensity() {
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) launchContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		return metrics.density;
	}

	/**
	 * Cleans up, and informs the delegate.
	 * 
	 * @param reason -
	 *            the reason the interstitial is closing with.
	 */
	public void closeWithReason(final int reason) {

		// Clearing the flag lets a later onStart rebuild. Stopping the timer before the close is
		// posted keeps a tick from closing again.
		loadingShown = false;
		autoCloseSeconds = 0;
		if (countdownView != null) {
			countdownView.removeCallbacks(countdownTask);
		}

		// dispatch to the UI thread, as this may be called from a non-UI thread
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				interstitialSession.close(reason);
			}
		});
	}

	/** Shows a loading view with a progress bar and a title text */
	public void showLoadingView() {

		// The layout built on the first call is reused. Only the first call sets loadingShown.
		if (loadingLayout != null) {
			loadingLayout.setVisibility(View.VISIBLE);
			setContentView(loadingLayout);
		} else {

			loadingLayout = new RelativeLayout(launchContext);

			// 300 x 50 pixels: 20 times 15, and 20 times 5 / 2.
			int width = PADDING_DP * 15;
			int height = PADDING_DP * 5 / 2;
			RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(width, height);

			// center the composition in the parent layout
			llp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			llp.addRule(RelativeLayout.CENTER_VERTICAL);
			llp.addRule(RelativeLayout.CENTER_IN_PARENT);

			loadingLayout.setBackgroundColor(Color.TRANSPARENT);

			progressBar = new ProgressBar(launchContext, null,
					android.R.attr.progressBarStyleHorizontal);

			LinearLayout progressLayout = new LinearLayout(launchContext);
			progressLayout.setOrientation(LinearLayout.VERTICAL);
			progressLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			// create a title field
			TextView infotxt = createTitleView();

			progressLayout.addView(infotxt);
			progressLayout.addView(progressBar);

			loadingLayout.addView(progressLayout, llp); // add the layout to the root
			setContentView(loadingLayout);
			loadingShown = true;
		}
	}

	/**
	 * Creates a text view to display the progress title
	 * 
	 * @return A TextView
	 */
	private TextView createTitleView() {
		TextView infotxt = new TextView(launchContext);
		infotxt.setTextSize(titleTextSize);
		infotxt.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		infotxt.setLayoutParams(tlp);
		infotxt.setText(interstitialSession.settings.getProgressText());
		return infotxt;
	}

	/** Updates the progress bar if it exists */
	public void updateProgress(int progress, int max) {

		// Ignored until showLoadingView has built the progress bar.
		if (progressBar != null && loadingLayout != null) {
			progressBar.setMax(max);
			progressBar.setProgress(progress);
		}
	}

	/** hides the loading overlay */
	public void hideLoadingView() {

		if (loadingLayout != null) {
			loadingLayout.setVisibility(View.INVISIBLE);
		}
	}

	/** Shows the video ad and configures its countdown and close button. */
	public void showVideo(VideoAdController video) {

		RelativeLayout videoLayout = video.createView(this);
		videoLayout.setId(VIDEO_VIEW_ID);

		// set the size of the videoLayout to match its parent's width and height
		RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		// place it above the overlay bar
		vlp.addRule(RelativeLayout.ABOVE, BANNER_VIEW_ID);
		vlp.addRule(RelativeLayout.CENTER_IN_PARENT);

		contentLayout.addView(videoLayout, vlp);

		createOverlay();

		setContentView(rootLayout);

		// get the interstitial's configuration
		showCountdown = interstitialSession.settings.getShowSkipText();

		// do not show the countdown if the skip delay is longer than the video
		if (interstitialSession.settings.getSkipDelay() > video.getDuration()) {
			showCountdown = false;
		}

		// configure the countdown and invisible close button
		if ( interstitialSession.settings.getShowSkip()) {
			// addCountdown must run first, because configureCountdown uses the countdown view it
			// creates.
			addCountdown(rootLayout, RelativeLayout.ALIGN_PARENT_BOTTOM,
				RelativeLayout.ALIGN_PARENT_RIGHT);

			configureCountdown(rootLayout, RelativeLayout.ALIGN_PARENT_BOTTOM,
				RelativeLayout.ALIGN_PARENT_RIGHT, interstitialSession.settings.getSkipDelay());
		}

		if (interstitialSession.hasStatusText()) {
			statusText = createTitleView();
			overlayLayout.addAligned(statusText, RelativeLayout.CENTER_HORIZONTAL);
		} else {
			statusText = null;
		}

		loadingShown = true;
		// Videos never close by themselves; only loadHtml sets autoCloseSeconds.
		autoCloseSeconds = 0;
	}

	/** Called once the video plays. */
	public void onVideoStarted() {

		// loadHtml also calls this to start the timer for HTML content.
		BrandBoostLog.debug(LOG_TAG, "Video play started instruction received");
		if (statusText != null) {
			statusText.setVisibility(View.GONE);
		}

		/* remove the overlay, if there is no button */
		if (!interstitialSession.settings.getShowSkip()) {
			overlayLayout.setVisibility(View.GONE);
		}

		// start the countdown timer
		rootLayout.postDelayed(countdownTask, 10L);
	}

	public void loadHtml(String baseUrl, String htmlContent) {

		if (webView == null) {
			setupWebView();
		}
		if (overlayLayout == null) {
			createOverlay();
		}

		addWebViewToLayout(rootLayout);
		jsBridge = new MraidBridge(this, webView);
		// An install request from the page closes the interstitial with success after the delegate
		// has been told.
		gamesAppInterface = new GamesAppJsInterface(interstitialSession.getDelegate(), webView);
		gamesAppInterface.callback = new GamesAppJsInterface.AppInstallCallback() {
			@Override
			public void onAppInstalled() {
				closeWithReason(InterstitialDelegate.InterstitialClosedReasonSuccess);
			}
		};

		webView.loadDataWithBaseURL(baseUrl, htmlContent, "text/html", "utf-8", null);

		// get the interstitial's configuration
		showCountdown = interstitialSession.settings.getShowSkipText();

		// configure the countdown and invisible close button
		if ( interstitialSession.settings.getShowSkip()) {
			addCountdown(rootLayout, RelativeLayout.ALIGN_PARENT_BOTTOM,
				RelativeLayout.ALIGN_PARENT_RIGHT);
		configureCountdown(rootLayout, RelativeLayout.ALIGN_PARENT_BOTTOM,
				RelativeLayout.ALIGN_PARENT_RIGHT, interstitialSession.settings.getSkipDelay());
		}

		setContentView(rootLayout);

		int skipDelay = interstitialSession.settings.getSkipDelay();
		autoCloseSeconds = interstitialSession.settings.getAutoCloseDelay();

		// force the autoclose to tick after [skipDelay] seconds, if the auto-close is set
		if (autoCloseSeconds != 0 && interstitialSession.settings.getShowSkip() && skipDelay > autoCloseSeconds) {
			autoCloseSeconds = skipDelay;
		}

		// Starts the countdown timer, and hides the overlay when skipping is off.
		onVideoStarted();
		loadingShown = true;
	}

	/**
	 * Callback that records that an external browser was opened
	 */
	public void onBrowserOpened() {
		browserOpen = true;
	}

	/**
	 * Callback so that the Interstitial will discern when play should be resumed or if the ad has ended
	 * based on if the external browser was closed by the user.
	 */
	public void onBrowserClosed() {
		// Closes with success when the resume setting for this content type is off. When it is on,
		// the ad stays and the timer counts again. The flag is cleared in every case.
		if (browserOpen) {
			if (interstitialSession.hasVideoProcessor()) {
				if (!interstitialSession.settings.getResumeVideo())
						closeWithReason(InterstitialDelegate.InterstitialClosedReasonSuccess);
			} else if (!interstitialSession.settings.getResumeHtml()) {
				closeWithReason(InterstitialDelegate.InterstitialClosedReasonSuccess);
			}
		}
		browserOpen = false;
	}

	/**
	 * Configures the usage of a close button, and a countdown timer
	 * 
	 * @param view
	 *            The view to add countdown to.
	 * @param verticalRule
	 *            The vertical alignment rule to use.
	 * @param horizontalRule
	 *            The horizontal alignment rule to use.
	 * @param closeSkipWaitSeconds
	 *            The seconds to wait before allowing the user to skip an ad.
	 */
	private void configureCountdown(RelativeLayout view, int verticalRule, int horizontalRule,
			int closeSkipWaitSeconds) {

		addCloseButton(view, verticalRule, horizontalRule);

		closeButton.setVisibility(View.INVISIBLE);
		switch (closeSkipWaitSeconds) {
		case 0:
			// close immediately
			countdownView.setVisibility(View.GONE);
			break;
		// -1 means the whole video. It falls through to default with the video duration as the
		// countdown.
		case -1:
			// close after video. determine duration.
			closeSkipWaitSeconds = interstitialSession.getVideoProcessor().getDuration();
		default:
			// close after [closeSkipWaitSeconds] seconds
			countdownSeconds = closeSkipWaitSeconds;
			break;
		}
	}

	private void createOverlay() {
		overlayLayout = new BorderedLayout(launchContext);
		overlayLayout.setId(BANNER_VIEW_ID);
		overlayLayout.attachTo(rootLayout);
	}

	/**
	 * Adds a button to the view and positions it.
	 * 
	 * @param view
	 *            The view to add the button to.
	 * @param verticalRule
	 *            The vertical alignment rule to use.
	 * @param horizontalRule
	 *            The horizontal alignment rule to use.
	 */
	private void addCloseButton(RelativeLayout view, int verticalRule, int horizontalRule) {

		// the button that lets the user close or skip the ad
		Button button = new Button(this);

		int buttonPadding = 10;
		button.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);

		SpannableStringBuilder sb = new SpannableStringBuilder(
				interstitialSession.settings.getSkipText());

		sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, sb.length(),
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);

		button.setText(sb);
		button.setTextSize(buttonTextSize);
		button.setGravity(Gravity.CENTER);
		button.setTextColor(Color.WHITE);

		GradientButtonDrawable normalBackground = createGradient(255, 168, 219, 56, 255, 109, 154, 0);
		normalBackground.setCornerRadii(new float[] { 0, 0, 0, 0, 0, 0, 0, 0 });
		button.setBackgroundDrawable(normalBackground);

		button.setShadowLayer(1, 1, 1, Color.BLACK);

		// align the button to the right of the overlay
		overlayLayout.addAligned(button, RelativeLayout.ALIGN_PARENT_RIGHT);

		// One listener is shared by every close button this activity creates.
		if (closeListener == null) {
			closeListener = new CloseClickListener();
		}

		button.setOnClickListener(closeListener);

		closeButton = button;
	}

	/**
	 * Adds a countdown text view to the overlay
	 * 
	 * @param layout
	 *            The layout to add the view to.
	 * @param verticalRule
	 *            The vertical alignment rule to use.
	 * @param horizontalRule
	 *            The horizontal alignment rule to use.
	 */
	private void addCountdown(RelativeLayout layout, int verticalRule, int horizontalRule) {
		if (showCountdown || interstitialSession.settings.getShowSkip()) {
			countdownSeconds = interstitialSession.settings.getSkipDelay();

			// how many seconds the countdown stays hidden before it is shown
			int threshold = interstitialSession.settings.getCountdownDelay();

			// cannot threshold-out more than the countdown seconds
			if (threshold > countdownSeconds) {
				threshold = countdownSeconds;
			}

			// Remaining seconds at which the text appears. A skip delay of 10 with a countdown
			// delay of 4 gives 6, so the text stays hidden for 4 seconds. A delay of 15 clamps to
			// 10, giving 0.
			countdownThreshold = countdownSeconds - threshold; // remaining seconds at which the view is shown

			countdownView = new CountdownTextView(this);

			countdownView.setPadding(10, 10, 10, 10);

			countdownView.setText(buildCountdownText());
			countdownView.setTextSize(buttonTextSize);
			countdownView.setTextColor(Color.WHITE);

			countdownView.setBackgroundColor(Color.BLACK);
			countdownView.getBackground().setAlpha(155);
			countdownView.setGravity(Gravity.CENTER);

			overlayLayout.addAligned(countdownView, RelativeLayout.ALIGN_PARENT_RIGHT);
			// Drops any pending tick; onVideoStarted starts the timer again.
			countdownView.removeCallbacks(countdownTask);
			countdownView.setVisibility(View.INVISIBLE);
		}
	}

	/** create the countdown text according to the settings. */
	private String buildCountdownText() {

		String text = interstitialSession.settings.getCountdownText();
		// Each ## in the configured text becomes the remaining seconds, so "Skip in ##" with 7
		// left reads "Skip in 7".
		return text.replace("##", Integer.toString(countdownSeconds));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Back never reaches super, so the activity is not finished here and the close goes
		// through the session. Before the close button shows, back counts as abandoned.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (backPressHandler != null) {
				backPressHandler.dismiss();
			} else if (closeButton != null && closeButton.getVisibility() == View.VISIBLE) {
				// closing through afterclick button
				closeWithReason(InterstitialDelegate.InterstitialClosedReasonSuccess);
			}
			else
				closeWithReason(InterstitialDelegate.InterstitialClosedReasonAbandoned);
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private class CloseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The video is stopped before the close is reported.
			if (interstitialSession != null && interstitialSession.getVideoProcessor() != null)
				interstitialSession.getVideoProcessor().closeVideo();
			closeWithReason(InterstitialDelegate.InterstitialClosedReasonSuccess);
		}
	}

	private GradientButtonDrawable createGradient(int fromTransp, int fromR, int fromG, int fromB,
			int toTransp, int toR, int toG, int toB) {
		// construct the gradient shader
		int fromColor = Color.argb(fromTransp, fromR, fromG, fromB);
		int toColor = Color.argb(toTransp, toR, toG, toB);
		int[] colors = { fromColor, toColor };
		return new GradientButtonDrawable(colors);
	}

	public class GradientShaderFactory extends ShapeDrawable.ShaderFactory {
		private int[] colors;

		private float[] positions;

		/**
		 * @param colors
		 *            Array of colors to use in the gradient background
		 */
		public GradientShaderFactory(int[] colors) {
			setColors(colors, null /* positions */);
		}

		/**
		 * Sets the colors that will be used in the gradient background. A single color fades to
		 * transparent; no colors give a white to transparent gradient.
		 * 
		 * @param colors
		 *            Array of colors
		 * @param positions
		 *            Relative positions of the colors, or null to space them evenly.
		 */
		private void setColors(int[] colors, float[] positions) {
			if (colors == null || colors.length == 0) {
				// Can't make a gradient without any colors array... so default it to white gradient
				this.colors = new int[2];
				this.colors[0] = Color.WHITE;
				this.colors[1] = Color.TRANSPARENT;
			} else if (colors.length == 1) {
				this.colors = new int[2];
				this.colors[0] = colors[0];
				this.colors[1] = Color.TRANSPARENT;
			} else {
				this.colors = colors;
			}

			this.positions = positions;
		}

		@Override
		public Shader resize(int width, int height) {
			// Vertical gradient over the drawable's height, rebuilt on every resize.
			return new LinearGradient(0, 0, 0, height, this.colors,
					this.positions, Shader.TileMode.REPEAT);
		}
	}

	// ----------------------------------------------------------------------------
	// Gradient Button Drawable class
	// ----------------------------------------------------------------------------
	public class GradientButtonDrawable extends PaintDrawable {
		public GradientButtonDrawable(int[] colors) {
			super();
			GradientShaderFactory shaderFactory = new GradientShaderFactory(colors);
			this.setShape(new RectShape());
			this.setCornerRadius(8);
			this.setShaderFactory(shaderFactory);
			this.setDither(true);
		}
	}

	/** Text view that shows the skip countdown. */
	public class CountdownTextView extends TextView {

		int cachedWidth;
		int cachedHeight;

		public CountdownTextView(Context context) {
			super(context);
		}

		/**
		 * Configures the layout to anchor the countdown right.
		 */
		public void adjustLayout() {
			// Keeps the first nonzero size, so the view holds that size once laid out, pinned to
			// the right.
			if (cachedWidth == 0) {
				cachedWidth = getWidth();
			}

			if (cachedHeight == 0) {
				cachedHeight = getHeight();
			}

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cachedWidth, cachedHeight);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			setLayoutParams(lp);
		}

		/**
		 * Draws the countdown on a black background with a light gray border.
		 */
		@Override
		protected void onDraw(Canvas canvas) {

			if (cachedWidth == 0) {
				adjustLayout();
			}

			Rect rect = new Rect();
			Paint paint = new Paint();

			canvas.drawColor(Color.BLACK);
			canvas.drawRect(rect, paint);

			// draw the base
			super.onDraw(canvas);

			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.LTGRAY);
			paint.setStrokeWidth(1);
			getLocalVisibleRect(rect);
			// Shrinking by one pixel keeps the 1 px stroke on the right and bottom edges inside
			// the view.
			rect.right--;
			rect.bottom--;

			canvas.drawRect(rect, paint);
		}
	}
}
