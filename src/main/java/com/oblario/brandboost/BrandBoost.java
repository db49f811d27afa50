/*
 * Fetches one campaign for a game and user when constructed and lets the game accept it through
 * onBrandBoostCampaignReady. launch then loads the campaign's ad in an interstitial, and a
 * successful close reports onBrandBoostItemReady. itemGranted sends the grant and ends the
 * campaign with Accepted. The accepted campaign JSON is the shared state: launch, the interstitial
 * delegate and itemGranted all read it, and only a successful grant or shutdown clears it. Pending
 * requests and the interstitial sit in fields only while active, so shutdown can stop them.
 */
package com.oblario.brandboost;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.oblario.brandboost.util.BrandBoostLog;
import com.oblario.brandboost.util.VexUrlBuilder;
import com.oblario.wtads.InterstitialAd;
import com.oblario.wtads.InterstitialDelegate;
import com.oblario.wtads.request.JsonRequest;
import com.oblario.wtads.request.NetworkRequest;

import org.json.JSONObject;

/**
 * A BrandBoost campaign for one game and user. On creation it asks the BrandBoost server for the
 * campaign file /campaign/PARTNER/SITE/GAME.json?uid=USER, a JSON object giving the reward's
 * "itemKey" and the "adUrl" of the ad (HTML or VAST) shown for it. A completed ad makes the item
 * ready; the game's itemGranted reports /grant/PARTNER/SITE/GAME.json?uid=USER&item=ITEMKEY.
 */
public class BrandBoost implements BrandBoostAPI {
	private static final String logTag = "com.oblario.brandboost__" + BrandBoost.class.getSimpleName();

	private Activity activity;
	private GameSpecification specification;
	private String userId;
	/**
	 * When true, the hover button appears as soon as the game accepts a campaign; otherwise the
	 * game must call launch itself.
	 */
	private boolean useAutoHover;
	private BrandBoostCallbacks callbacks;
	/**
	 * Kept so a button created later still uses the last position set.
	 */
	private Position hoverPosition = Position.Center;
	/**
	 * Null while no button is shown; removeHover and setHoverPosition rely on this.
	 */
	private Button hoverButton;
	/** The campaign the game took; null while none is available. */
	private JSONObject campaign;
	/**
	 * Each of these three is non-null only while its request or ad is active, so shutdown stops
	 * only live work.
	 */
	private NetworkRequest campaignRequest;
	private NetworkRequest grantRequest;
	private InterstitialAd interstitial;

	public BrandBoost(Activity activity, GameSpecification specification, String userId, boolean useAutoHover, BrandBoostCallbacks callbacks) {
		this.activity = activity;
		this.specification = specification;
		this.userId = userId;
		this.useAutoHover = useAutoHover;
		this.callbacks = callbacks;

		// With partner "p", site "s", game "g" and user "u", this asks for /campaign/p/s/g.json
		// with uid=u.
		String url = VexUrlBuilder.buildVexUri(gamePath("/campaign/"), false)
				.appendQueryParameter("uid", userId).build().toString();
		campaignRequest = new JsonRequest(activity, url, new NetworkRequest.RequestListener() {
			@Override
			public void onData(Object data) {
				// Cleared before anything else, so a later shutdown does not cancel a request that
				// has already answered.
				campaignRequest = null;
				// A campaign file without an item key, or no JSON object at all, means no campaign.
				if (data instanceof JSONObject && ((JSONObject) data).has("itemKey")) {
					JSONObject offered = (JSONObject) data;
					// The campaign is kept only when the game answers true; a refusal leaves it
					// null, so isCampaignAvailable is false and launch closes with Error.
					if (BrandBoost.this.callbacks.onBrandBoostCampaignReady(offered.optString("itemKey"))) {
						campaign = offered;
						if (BrandBoost.this.useAutoHover) showHover();
					}
				} else {
					BrandBoostLog.debug(logTag, "No BrandBoost campaign for " + gamePath(""));
				}
			}

			@Override
			public void onFailure(Throwable error, String url) {
				// The game gets no callback here; the failure is only logged and the campaign
				// stays unavailable.
				campaignRequest = null;
				BrandBoostLog.error(logTag, "BrandBoost campaign request failed: " + url);
			}
		}, true, false);
	}

	/**
	 * With prefix "/grant/" and names "p", "s", "g" this gives "/grant/p/s/g.json"; an empty
	 * prefix gives "p/s/g.json" for the log message.
	 */
	private String gamePath(String prefix) {
		return prefix + specification.partnerName + "/" + specification.siteName + "/" + specification.gameName + ".json";
	}

	@Override
	public void setHoverPosition(Position position) {
		hoverPosition = position;
		// A button already on screen moves at once; otherwise the position takes effect when
		// showHover creates one.
		if (hoverButton != null) hoverButton.setLayoutParams(hoverParams());
	}

	private FrameLayout.LayoutParams hoverParams() {
		return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, hoverPosition.gravity);
	}

	private void showHover() {
		hoverButton = new Button(activity);
		hoverButton.setText("BrandBoost");
		hoverButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callbacks.onBrandBoostHoverTapped();
				launch();
			}
		});
		// The button sits over the activity's content, sized to its text and placed by the gravity
		// of hoverPosition.
		activity.addContentView(hoverButton, hoverParams());
	}

	private void removeHover() {
		// Setting the field to null afterwards makes a second call do nothing.
		if (hoverButton != null) ((ViewGroup) hoverButton.getParent()).removeView(hoverButton);
		hoverButton = null;
	}

	@Override
	public boolean isCampaignAvailable() {
		return campaign != null;
	}

	@Override
	public void launch() {
		// Without an accepted campaign nothing is shown and the game hears Error at once.
		if (campaign == null) {
			callbacks.onBrandBoostClosed(BrandBoostCallbacks.ClosedReason.Error);
			return;
		}
		// The SDK's own interstitial loads the campaign's ad and shows it once it is ready.
		interstitial = new InterstitialAd(activity, interstitialDelegate);
		interstitial.setUrls(new String[] {campaign.optString("adUrl")});
		interstitial.setAutoLaunch(true);
		interstitial.load();
	}

	private InterstitialDelegate interstitialDelegate = new InterstitialDelegate() {
		@Override
		public void interstitialClosing(int reason) {
			// Cleared so shutdown does not shut an ad that has already closed.
			interstitial = null;
			// Success leaves the campaign set until itemGranted succeeds, so the hover button
			// stays. Any other reason reports Abandoned and keeps the campaign, so the game can
			// launch again.
			if (reason == InterstitialClosedReasonSuccess) {
				callbacks.onBrandBoostItemReady(campaign.optString("itemKey"));
			} else {
				callbacks.onBrandBoostClosed(BrandBoostCallbacks.ClosedReason.Abandoned);
			}
		}

		@Override
		public void interstitialAdNotAvailable() {
			interstitial = null;
			// The ad could not load; the campaign is kept and the game hears Error.
			callbacks.onBrandBoostClosed(BrandBoostCallbacks.ClosedReason.Error);
		}

		// The outcome comes only from interstitialClosing and interstitialAdNotAvailable, so the
		// display and browser events need no action.
		@Override
		public void interstitialReady() {
		}

		@Override
		public void interstitialWillDisplay() {
		}

		@Override
		public void interstitialDidHide() {
		}

		@Override
		public void browserWillDisplay() {
		}

		@Override
		public void browserDidHide() {
		}
	};

	@Override
	public void itemGranted(String itemKey) {
		// With item "coins" this asks for /grant/p/s/g.json?uid=u&item=coins.
		String url = VexUrlBuilder.buildVexUri(gamePath("/grant/"), false)
				.appendQueryParameter("uid", userId).appendQueryParameter("item", itemKey).build().toString();
		// The reply's content is not read; any data counts as a successful grant.
		grantRequest = new NetworkRequest(activity, url, new NetworkRequest.RequestListener() {
			@Override
			public void onData(Object data) {
				// The campaign is used up once its item is granted.
				grantRequest = null;
				campaign = null;
				removeHover();
				callbacks.onBrandBoostClosed(BrandBoostCallbacks.ClosedReason.Accepted);
			}

			@Override
			public void onFailure(Throwable error, String url) {
				// A failed grant keeps the campaign and the hover button, so itemGranted can be
				// called again.
				grantRequest = null;
				callbacks.onBrandBoostClosed(BrandBoostCallbacks.ClosedReason.Error);
			}
		});
	}

	@Override
	public void shutdown() {
		if (campaignRequest != null) campaignRequest.cancel();
		if (grantRequest != null) grantRequest.cancel();
		if (interstitial != null) interstitial.shutdown();
		// Afterwards isCampaignAvailable answers false and launch closes with Error.
		campaign = null;
		removeHover();
	}
}
