/*
 * Stand-in for the ad/update service SDK (com.aduwant.ads.sdk). With no update server, the
 * background check has nothing to report, so the listener is not called.
 */
package com.aduwant.ads.sdk;

import android.content.Context;

public class VersionChecker {

	public VersionChecker(Context context, CheckerEventListener listener, boolean debug) {
	}

	public void checkUpdateinThread(boolean checkUpdate, boolean showRecommend) {
	}
}
