/*
 * Stand-in for the ad service's banner view (the ad service is not rebuilt here): an empty view
 * that loads and shows no ad and, gone from the start, takes no room in its layout.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {

		super(activity);
		setVisibility(GONE);
	}

	public void loadAd(AdRequest request) {
	}
}
