/*
 * Stand-in for the ad/update service SDK (com.aduwant.ads.sdk), which no package registry serves.
 * Only the members the app calls; there is no server behind it.
 */
package com.aduwant.ads.sdk;

import java.util.List;

import org.json.JSONObject;

public interface CheckerEventListener {

	void onFetchedData(JSONObject obj);

	void hasUpdate(JSONObject obj);

	void noUpdateNotification();

	void onFetchedRecommendApp(RecommendApp recommendApp);

	void onSavedRecommendAppData(List<RecommendApp> list);

	void onPkgUpdateNotifcation(List<String> list);
}
