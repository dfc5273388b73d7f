package mobi.rennovik.common.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.ArrayList;

import mobi.rennovik.taskmanagerpro.CpuUsageMonitor;

/**
 * One app row: name and icon (through the IconCache), version, apk size, last update time, the
 * selection mark, and, for a running app, its pids, RAM and high-CPU count.
 */
public class AppInfo {

	private final String mPackageName;
	private final String mVersionName;
	private final String mAppName;
	private final Bitmap mAppIcon;
	private final long mAppSize;
	private final long mAppLastModified;
	private final int mHighCpuUsageTime;
	private final boolean mCurrentApp;
	private final ArrayList<Integer> mPidList = new ArrayList<Integer>();
	private boolean mSelected;
	private long mRamSize;

	public AppInfo(Context context, PackageInfo packageInfo, IconCache iconCache, boolean selected) {
		mPackageName = packageInfo.packageName;
		mVersionName = packageInfo.versionName;
		mSelected = selected;
		mCurrentApp = mPackageName.equals(context.getPackageName());
		mAppLastModified = packageInfo.lastUpdateTime;

		ApplicationInfo ai = packageInfo.applicationInfo;
		mAppSize = (ai != null && ai.sourceDir != null) ? new File(ai.sourceDir).length() : 0;

		IconCache.CacheEntry entry = iconCache.getCacheEntry(mPackageName);
		if (entry == null) {
			PackageManager pm = context.getPackageManager();
			String title = mPackageName;
			Bitmap icon;
			if (ai != null) {
				title = ai.loadLabel(pm).toString();
				icon = toBitmap(context, ai.loadIcon(pm));
			} else {
				icon = toBitmap(context, pm.getDefaultActivityIcon());
			}
			iconCache.addToCache(mPackageName, title, icon);
			entry = iconCache.getCacheEntry(mPackageName);
		}
		mAppName = entry.title;
		mAppIcon = entry.icon;

		mHighCpuUsageTime = CpuUsageMonitor.getHighCpuUsageTime(context, mPackageName);
	}

	/**
	 * The icon at the launcher icon size. A drawable with no size of its own (a colour, a shape)
	 * is drawn at that size.
	 */
	private static Bitmap toBitmap(Context context, Drawable d) {
		int size = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
		if (d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			return Utils.resizeDrawableBitmap(d, size, size, true);
		}
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, size, size);
		d.draw(new Canvas(b));
		return b;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getAppName() {
		return mAppName;
	}

	public String getAppNameWithVersion() {
		return mVersionName == null ? mAppName : mAppName + " " + mVersionName;
	}

	public Bitmap getAppIcon() {
		return mAppIcon;
	}

	/** Size of the apk in bytes, 0 when it cannot be read. */
	public long getAppSize() {
		return mAppSize;
	}

	public String getAppSizeStr() {
		return Utils.formatSize(mAppSize);
	}

	/** Time of the last install or update, in ms. */
	public long getAppLastModified() {
		return mAppLastModified;
	}

	public String getAppLastModifiedStr() {
		return Utils.formatDate(mAppLastModified);
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean selected) {
		mSelected = selected;
	}

	public ArrayList<Integer> getPidList() {
		return mPidList;
	}

	public void addPid(int pid) {
		if (!mPidList.contains(pid)) {
			mPidList.add(pid);
		}
	}

	/** RAM of the app's processes in kB. */
	public long getRamSize() {
		return mRamSize;
	}

	public void setRamSize(long ramSize) {
		mRamSize = ramSize;
	}

	public int getHighCpuUsageTime() {
		return mHighCpuUsageTime;
	}

	/** True for this app's own row. */
	public boolean isCurrentApp() {
		return mCurrentApp;
	}
}
