package com.oblario.brandboost;

/**
 * The partner, site and game a BrandBoost asks the BrandBoost server about.
 */
public class GameSpecification {
	/**
	 * Each name becomes one path segment, in partner, site, game order.
	 */
	final String partnerName;
	final String siteName;
	final String gameName;

	public GameSpecification(String partnerName, String siteName, String gameName) {
		this.partnerName = partnerName;
		this.siteName = siteName;
		this.gameName = gameName;
	}
}
