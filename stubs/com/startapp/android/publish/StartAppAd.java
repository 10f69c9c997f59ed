// Stand-in for the StartApp ad SDK's ad, which can't be had here: it loads and shows no ad.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {

	public StartAppAd(Context context) {
	}

	/**
	 * Loads nothing here, unlike the StartApp SDK, which fetches an ad.
	 */
	public void loadAd() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onBackPressed() {
	}
}
