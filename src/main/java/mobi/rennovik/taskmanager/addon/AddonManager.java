/*
 * Reads the addon entries from an XML resource once, at construction, refreshes each addon's
 * install state and binds the switch service of the installed ones, keeping one SwitchConnection
 * per package name. A package event for a catalogue package unbinds, refreshes and rebinds that
 * addon, then notifies the listener. The connection callbacks set or clear the addon's switch and
 * notify the listener again, so a switch usually appears in a second notification, after the bind
 * succeeds.
 */
package mobi.rennovik.taskmanager.addon;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.XmlResourceParser;
import android.os.IBinder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.rennovik.taskmanagerpro.R;
import mobi.rennovik.taskmanagerpro.Utils;

/**
 * Holds the addon catalogue (res/xml/addons.xml) and binds the switch service of every installed
 * addon that offers one. The listener hears when a switch connects or disconnects and when a
 * package of the catalogue is added, removed or replaced.
 */
public class AddonManager {
	
	public interface AddonChangedListener {
		public void onAddonChanged();
	}
	
	private Activity mActivity;
	private AddonChangedListener mListener;
	private List<Addon> mAddonList = new ArrayList<Addon>();
	// Bound switch services by package name
	private HashMap<String, SwitchConnection> mConnections = new HashMap<String, SwitchConnection>();
	
	public static AddonManager newInstance(Activity activity, AddonChangedListener listener) {
		return new AddonManager(activity, listener);
	}
	
	private AddonManager(Activity activity, AddonChangedListener listener) {
		mActivity = activity;
		mListener = listener;
		// The list starts empty, so it must be loaded before the loop below.
		loadAddons();
		for (Addon addon : mAddonList) {
			addon.refresh(mActivity);
			// refresh runs first because bindSwitch checks isInstalled, which refresh sets.
			bindSwitch(addon);
		}
	}
	
	/**
	 * The live list: package events change its addons in place.
	 */
	public List<Addon> getAddonList() {
		return mAddonList;
	}
	
	public void onPackageAdded(String pkg) {
		onPackageChanged(pkg);
	}
	
	public void onPackageRemoved(String pkg) {
		onPackageChanged(pkg);
	}
	
	public void onPackageReplaced(String pkg) {
		onPackageChanged(pkg);
	}
	
	/**
	 * Releases every binding. Called when the addon panel is destroyed.
	 */
	public void unbindServices() {
		for (Addon addon : mAddonList) {
			unbindSwitch(addon);
		}
	}
	
	/**
	 * Re-reads the install state of a catalogue package and binds its switch anew. Other
	 * packages are ignored.
	 */
	private void onPackageChanged(String pkg) {
		Addon addon = findAddon(pkg);
		if (addon == null) {
			return;
		}
		// Unbinding removes the map entry; without it bindSwitch would skip this package as
		// already bound, and a removed addon would keep its old switch.
		unbindSwitch(addon);
		addon.refresh(mActivity);
		bindSwitch(addon);
		// The switch itself arrives later through onServiceConnected, which notifies again.
		mListener.onAddonChanged();
	}
	
	private Addon findAddon(String pkg) {
		for (Addon addon : mAddonList) {
			if (addon.getPackageName().equals(pkg)) {
				return addon;
			}
		}
		return null;
	}
	
	private void bindSwitch(Addon addon) {
		// Skips addons that are not installed, offer no service, or are already bound, so the map
		// holds at most one connection per package.
		if (!addon.isInstalled() || addon.getService() == null
				|| mConnections.containsKey(addon.getPackageName())) {
			return;
		}
		Intent intent = new Intent();
		intent.setClassName(addon.getPackageName(), addon.getService());
		SwitchConnection connection = new SwitchConnection(addon);
		// Only a successful bind is stored, so unbindSwitch only unbinds connections that were
		// actually bound.
		if (mActivity.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			mConnections.put(addon.getPackageName(), connection);
		}
		else {
			Utils.log("cannot bind " + addon.getService());
		}
	}
	
	private void unbindSwitch(Addon addon) {
		SwitchConnection connection = mConnections.remove(addon.getPackageName());
		if (connection != null) {
			mActivity.unbindService(connection);
		}
		// Clears the switch even when no connection was stored.
		addon.setSwitch(null);
	}
	
	private void loadAddons() {
		XmlResourceParser parser = mActivity.getResources().getXml(R.xml.addons);
		try {
			int type;
			while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
				// Only addon start tags count: package, activity and service are plain strings,
				// title is a string resource id, and version is an int that defaults to 0.
				if (type == XmlPullParser.START_TAG && "addon".equals(parser.getName())) {
					mAddonList.add(new Addon(parser.getAttributeValue(null, "package"),
							mActivity.getString(parser.getAttributeResourceValue(null, "title", 0)),
							parser.getAttributeValue(null, "activity"),
							parser.getAttributeIntValue(null, "version", 0),
							parser.getAttributeValue(null, "service")));
				}
			}
		} catch (XmlPullParserException e) {
			// On a parse error the addons read before it stay in the list.
			Utils.log("cannot read addons: " + e);
		} catch (IOException e) {
			Utils.log("cannot read addons: " + e);
		} finally {
			parser.close();
		}
	}
	
	private class SwitchConnection implements ServiceConnection {
		
		private Addon mAddon;
		
		SwitchConnection(Addon addon) {
			mAddon = addon;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The raw binder is turned into an ISwitch proxy and wrapped in Addon.Switch.
			mAddon.setSwitch(ISwitch.Stub.asInterface(service));
			mListener.onAddonChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The connection stays in mConnections; with BIND_AUTO_CREATE the system may call
			// onServiceConnected again when the service comes back.
			mAddon.setSwitch(null);
			mListener.onAddonChanged();
		}
	}
}
