/*
 * Stand-in for the ad/update service SDK (com.aduwant.ads.sdk): its screen of promoted apps. With
 * no server there is nothing to show, so it closes at once.
 */
package com.aduwant.ads.sdk;

import android.app.Activity;
import android.os.Bundle;

public class RecommendAppActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
