package mobi.rennovik.common.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Installed apps from the PackageManager, and checking and uninstalling them.
 */
public class AppManager {

	/**
	 * The installed apps, unselected. System apps (which cannot be uninstalled) are listed only
	 * when includeSystemApps is true.
	 */
	public static List<AppInfo> getInstalledAppList(Context context, IconCache iconCache, boolean includeSystemApps) {
		List<AppInfo> list = new ArrayList<AppInfo>();
		List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
		for (PackageInfo pi : packages) {
			if (pi.applicationInfo == null) {
				continue;
			}
			if (!includeSystemApps && (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				continue;
			}
			list.add(new AppInfo(context, pi, iconCache, false));
		}
		return list;
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens the system's uninstall screen for the package.
	 */
	public static void uninstallPackage(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
