package com.oblario.brandboost;

import android.view.Gravity;

/**
 * Public surface of a BrandBoost campaign.
 */
public interface BrandBoostAPI {
	/** Where the hover button shows over the game's content. */
	enum Position {
		/**
		 * Gravity for the hover button's FrameLayout params; Center is the only position.
		 */
		Center(Gravity.CENTER);

		final int gravity;

		Position(int gravity) {
			this.gravity = gravity;
		}
	}

	/**
	 * Takes effect at once on a button already shown.
	 */
	void setHoverPosition(Position position);

	boolean isCampaignAvailable();

	/** Shows the campaign; without one the game is closed with Error. */
	void launch();

	/** Reports the grant of itemKey to the server and closes with Accepted (Error if it fails). */
	void itemGranted(String itemKey);

	/**
	 * Cancels pending requests, ends a running ad and removes the hover button.
	 */
	void shutdown();
}
