package mobi.rennovik.taskmanagerpro;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Debug;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: fake installed and running apps for Robolectric.
 * Tests that kill apps or read RAM add {@code @Config(shadows = TestApps.KillingActivityManager.class)}:
 * Robolectric's own ActivityManager shadow only remembers the last package killed and has no
 * per-process memory.
 */
public final class TestApps {
	/** Packages killed through ActivityManager.killBackgroundProcesses, in order. */
	public static final List<String> killed = new ArrayList<String>();
	static final Map<Integer, Integer> ramKb = new HashMap<Integer, Integer>();

	private TestApps() {
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	private static long sInstallTime = 1500000000000L;

	/**
	 * Installs an app with a launcher activity "<pkg>.Main", a label, and an apk file of apkBytes
	 * bytes. Each app installed is one day newer (lastUpdateTime) than the one before.
	 */
	public static PackageInfo install(String pkg, String label, int apkBytes, boolean system) {
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = pkg;
		ai.nonLocalizedLabel = label;
		ai.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		ai.enabled = true;
		try {
			File apk = new File(context().getCacheDir(), pkg + ".apk");
			FileOutputStream out = new FileOutputStream(apk);
			out.write(new byte[apkBytes]);
			out.close();
			ai.sourceDir = ai.publicSourceDir = apk.getAbsolutePath();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionName = "1.0";
		pi.lastUpdateTime = pi.firstInstallTime = (sInstallTime += 86400000L);
		pi.applicationInfo = ai;
		shadowOf(context().getPackageManager()).installPackage(pi);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(context().getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context().getPackageManager()).addIntentFilterForActivity(main, filter);
		return pi;
	}

	/** Makes exactly these packages running, one process each (pid 1001, 1002, ...), each using ram kB of RAM. Clears {@link #killed}. */
	public static void run(int ram, String... pkgs) {
		killed.clear();
		ramKb.clear();
		List<RunningAppProcessInfo> list = new ArrayList<RunningAppProcessInfo>();
		for (int i = 0; i < pkgs.length; i++) {
			RunningAppProcessInfo p = new RunningAppProcessInfo(pkgs[i], 1001 + i, new String[] { pkgs[i] });
			list.add(p);
			ramKb.put(p.pid, ram);
		}
		am().setProcesses(list);
	}

	/** The packages of the processes still running. */
	public static List<String> running() {
		List<String> names = new ArrayList<String>();
		List<RunningAppProcessInfo> list = ((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		if (list != null) {
			for (RunningAppProcessInfo p : list) {
				names.add(p.processName);
			}
		}
		return names;
	}

	/** Runs the main looper (and waits for background tasks) until done is true, at most about 5 s. */
	public static void idleUntil(BooleanSupplier done) {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("timed out");
	}

	private static ShadowActivityManager am() {
		return shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE));
	}

	/** ActivityManager whose killBackgroundProcesses records the package and ends its processes, and which reports each process's RAM. */
	@Implements(ActivityManager.class)
	public static class KillingActivityManager extends ShadowActivityManager {
		@Implementation
		@Override
		protected void killBackgroundProcesses(String packageName) {
			killed.add(packageName);
			List<RunningAppProcessInfo> left = new ArrayList<RunningAppProcessInfo>();
			List<RunningAppProcessInfo> now = getRunningAppProcesses();
			if (now != null) {
				for (RunningAppProcessInfo p : now) {
					if (!java.util.Arrays.asList(p.pkgList).contains(packageName)) {
						left.add(p);
					}
				}
			}
			setProcesses(left);
		}

		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
			for (int i = 0; i < pids.length; i++) {
				infos[i] = new Debug.MemoryInfo();
				Integer kb = ramKb.get(pids[i]);
				infos[i].otherPss = kb == null ? 0 : kb;
			}
			return infos;
		}
	}
}
