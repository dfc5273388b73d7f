package mobi.rennovik.taskmanagerpro;

import android.content.Context;

/**
 * The store channel the app is published on. Its links open the store listing of a package and
 * the publisher's listing; its icons are the app's drawables.
 */
public enum Markets {
	google("google");

	private static final String PUBLISHER = "Rennovik";

	private final String mChannelName;

	Markets(String channelName) {
		mChannelName = channelName;
	}

	public int getIcon() {
		return R.drawable.icon;
	}

	public int getNotificationIcon() {
		return R.drawable.icon_notification;
	}

	public int getNotificationIcon2X() {
		return R.drawable.icon_notification_2x;
	}

	/**
	 * The store listing of packageName. ownPkg and analyticName go into the referrer, so the
	 * listing can tell which app and which screen sent the user.
	 */
	public String getAppMarketLink(Context context, String packageName, String ownPkg, String analyticName) {
		return "market://details?id=" + packageName + "&referrer=utm_source%3D" + ownPkg
				+ "%26utm_medium%3D" + analyticName;
	}

	public String getRENNOVIKMarketLink() {
		return "market://search?q=pub:" + PUBLISHER;
	}

	public boolean enableSearchGoogleMarket() {
		return true;
	}

	public boolean enableOld() {
		return true;
	}

	public boolean shouldCheckUpdate() {
		return true;
	}

	public boolean shouldShowRecommendApps() {
		return false;
	}

	public boolean shouldShowFeaturedApps() {
		return false;
	}

	public String getChannelName() {
		return mChannelName;
	}
}
