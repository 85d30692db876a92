/*
 * Stand-in for the Samsung Edge panel SDK (a device's library that no registry serves): one per
 * process, it keeps the panel ids that the host has bound to each provider and the views that
 * each panel shows.
 */
package com.samsung.android.sdk.look.cocktailbar;

import android.content.ComponentName;
import android.content.Context;
import android.util.SparseArray;
import android.widget.RemoteViews;

import java.util.HashMap;
import java.util.Map;

public class SlookCocktailManager {

	public static final int COCKTAIL_VISIBILITY_SHOW = 1;

	private static SlookCocktailManager instance;

	private final Map<ComponentName, int[]> ids = new HashMap<>();
	private final SparseArray<RemoteViews> views = new SparseArray<>();

	public static synchronized SlookCocktailManager getInstance(Context context) {
		if (instance == null)
			instance = new SlookCocktailManager();
		return instance;
	}

	public synchronized int[] getCocktailIds(ComponentName provider) {
		int[] bound = ids.get(provider);
		return bound != null ? bound.clone() : new int[0];
	}

	/**
	 * Only stores the views; the real manager sends them to the panel.
	 */
	public synchronized void updateCocktail(int cocktailId, RemoteViews remoteViews) {
		views.put(cocktailId, remoteViews);
	}

	/** The host's update names the panels bound to the provider. */
	synchronized void bind(ComponentName provider, int[] cocktailIds) {
		ids.put(provider, cocktailIds.clone());
	}
}
