package com.oblario.brandboost;

/**
 * What a BrandBoost tells the game. Every launch ends in onBrandBoostClosed; a completed campaign
 * gives onBrandBoostItemReady first, and the game's BrandBoost.itemGranted then closes it.
 */
public interface BrandBoostCallbacks {
	/**
	 * Accepted after a reported grant, Abandoned when the ad closes unfinished, Error when there
	 * is no campaign, no ad or a failed grant.
	 */
	enum ClosedReason {
		Accepted,
		Abandoned,
		Error
	}

	/** A campaign for itemKey is available; answer true to take it. */
	boolean onBrandBoostCampaignReady(String itemKey);

	/** The campaign was completed; the game grants itemKey and calls BrandBoost.itemGranted. */
	void onBrandBoostItemReady(String itemKey);

	/** The hover button was tapped; the campaign launches. */
	void onBrandBoostHoverTapped();

	void onBrandBoostClosed(ClosedReason reason);
}
