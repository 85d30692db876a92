/*
 * Stand-in for the Samsung Edge panel SDK (a device's library that no registry serves): it plays
 * an Edge device, on which the cocktail-panel feature is enabled once the SDK is initialized.
 */
package com.samsung.android.sdk.look;

import android.content.Context;

public class Slook {

	/** The feature type of the cocktail (Edge) panel. */
	private static final int COCKTAIL_PANEL = 7;

	private boolean initialized;

	/**
	 * Never fails here, unlike the real SDK off Samsung devices.
	 */
	public void initialize(Context context) {
		initialized = true;
	}

	public boolean isFeatureEnabled(int type) {
		return initialized && type == COCKTAIL_PANEL;
	}
}
