package mobi.rennovik.taskmanager.addon;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;

import mobi.rennovik.taskmanagerpro.R;
import mobi.rennovik.taskmanagerpro.Utils;

/**
 * One addon of the catalogue (res/xml/addons.xml) and its state on this device. AddonManager
 * refreshes the install state and sets the switch once the addon's service is bound.
 */
public class Addon {
	
	private String mPackageName;
	private String mTitle;
	private String mActivity;
	private int mVersionCode;
	private String mService;
	
	private boolean mInstalled;
	private boolean mHasUpdate;
	private Drawable mIcon;
	private Switch mSwitch;
	
	Addon(String packageName, String title, String activity, int versionCode, String service) {
		mPackageName = packageName;
		mTitle = title;
		mActivity = activity;
		mVersionCode = versionCode;
		mService = service;
	}
	
	public String getPackageName() {
		return mPackageName;
	}
	
	/**
	 * The class name of the addon's activity, in the addon's package.
	 */
	public String getActivity() {
		return mActivity;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public Drawable getIcon() {
		return mIcon;
	}
	
	public boolean isInstalled() {
		return mInstalled;
	}
	
	/**
	 * True when the installed version code is below the catalogue's current one.
	 */
	public boolean hasUpdate() {
		return mHasUpdate;
	}
	
	/**
	 * Null until the addon's switch service is bound.
	 */
	public Switch getSwitch() {
		return mSwitch;
	}
	
	/**
	 * The class name of the service that offers the switch, or null for an addon without one.
	 */
	String getService() {
		return mService;
	}
	
	void setSwitch(ISwitch iSwitch) {
		mSwitch = iSwitch != null ? new Switch(iSwitch) : null;
	}
	
	/**
	 * Reads install state, version and icon from the package manager. An addon that is not
	 * installed shows the placeholder icon.
	 */
	@SuppressWarnings("deprecation")
	void refresh(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(mPackageName, 0);
			mInstalled = true;
			mHasUpdate = info.versionCode < mVersionCode;
			mIcon = pm.getApplicationIcon(info.applicationInfo);
		} catch (NameNotFoundException e) {
			mInstalled = false;
			mHasUpdate = false;
			mIcon = context.getResources().getDrawable(R.drawable.addon_default_icon);
		}
	}
	
	/**
	 * The addon's switch over its ISwitch binder. A failed call is logged: the switch then
	 * reads as off and a toggle does nothing.
	 */
	public static class Switch {
		
		private ISwitch mSwitch;
		
		Switch(ISwitch iSwitch) {
			mSwitch = iSwitch;
		}
		
		public boolean isSwitchOn() {
			try {
				return mSwitch.isSwitchOn();
			} catch (RemoteException e) {
				Utils.log("isSwitchOn failed: " + e);
				return false;
			}
		}
		
		public void toogleSwitch() {
			try {
				mSwitch.toogleSwitch();
			} catch (RemoteException e) {
				Utils.log("toogleSwitch failed: " + e);
			}
		}
	}
}
