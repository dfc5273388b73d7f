package mobi.rennovik.taskmanagerpro;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.rennovik.common.app.AppInfo;
import mobi.rennovik.common.app.IconCache;

/**
 * The task killer: lists the running apps, kills them one by one or by the lists (black list, or
 * everything but the ignore and white lists), and keeps the alarms of the regular kill and of the
 * free version's self-check.
 */
public class TaskManager {

	public interface TaskListEventListener {
		void onTaskListed(AppInfo appInfo);
	}

	public interface AutoKillEventListener {
		void showAutoKillNotice(int nKilled);
	}

	/** How long after leaving the screen the service is started (free version). */
	private static final long START_SERVICE_DELAY = 5 * 1000L;
	/** How often the free version checks whether the app is still in front. */
	private static final long CHECK_SELF_INTERVAL = 60 * 1000L;

	private final Context mContext;
	private final CachedList mIgnoreList;
	private final CachedList mWhiteList;

	private TaskManager(Context context, CachedList ignoreList, CachedList whiteList) {
		mContext = context.getApplicationContext();
		mIgnoreList = ignoreList;
		mWhiteList = whiteList;
	}

	public static TaskManager getInstance(Context context, CachedList ignoreList, CachedList whiteList) {
		return new TaskManager(context, ignoreList, whiteList);
	}

	private static ActivityManager getActivityManager(Context context) {
		return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	}

	/**
	 * The packages of the running processes, each with the pids of its processes, in process
	 * order.
	 */
	private static Map<String, List<Integer>> getRunningPackages(Context context) {
		Map<String, List<Integer>> packages = new LinkedHashMap<String, List<Integer>>();
		List<RunningAppProcessInfo> processes = getActivityManager(context).getRunningAppProcesses();
		if (processes != null) {
			for (RunningAppProcessInfo process : processes) {
				if (process.pkgList == null) {
					continue;
				}
				for (String pkg : process.pkgList) {
					List<Integer> pids = packages.get(pkg);
					if (pids == null) {
						pids = new ArrayList<Integer>();
						packages.put(pkg, pids);
					}
					pids.add(process.pid);
				}
			}
		}
		return packages;
	}

	/**
	 * Delivers the running apps one by one: the ignore list left out, system apps only when
	 * includeSystemApps is true, each selected unless white-listed, with its pids and RAM.
	 */
	public void listRunningTasks(TaskListEventListener listener, boolean includeSystemApps, IconCache iconCache) {
		PackageManager pm = mContext.getPackageManager();
		ActivityManager am = getActivityManager(mContext);
		for (Map.Entry<String, List<Integer>> running : getRunningPackages(mContext).entrySet()) {
			String pkg = running.getKey();
			if (mIgnoreList.getCachedList().contains(pkg)) {
				continue;
			}
			PackageInfo pi;
			try {
				pi = pm.getPackageInfo(pkg, 0);
			} catch (PackageManager.NameNotFoundException e) {
				continue;
			}
			if (!includeSystemApps && pi.applicationInfo != null
					&& (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				continue;
			}
			AppInfo info = new AppInfo(mContext, pi, iconCache, !mWhiteList.getCachedList().contains(pkg));
			int[] pids = new int[running.getValue().size()];
			for (int i = 0; i < pids.length; i++) {
				pids[i] = running.getValue().get(i);
				info.addPid(pids[i]);
			}
			long ram = 0;
			Debug.MemoryInfo[] memoryInfos = am.getProcessMemoryInfo(pids);
			if (memoryInfos != null) {
				for (Debug.MemoryInfo mi : memoryInfos) {
					if (mi != null) {
						ram += mi.getTotalPss();
					}
				}
			}
			info.setRamSize(ram);
			listener.onTaskListed(info);
		}
	}

	/**
	 * Kills every running package but this app and those in the ignore or white list. Returns
	 * how many packages were killed.
	 */
	public int autoKillTasks() {
		int count = 0;
		for (String pkg : getRunningPackages(mContext).keySet()) {
			if (pkg.equals(mContext.getPackageName()) || mIgnoreList.getCachedList().contains(pkg)
					|| mWhiteList.getCachedList().contains(pkg)) {
				continue;
			}
			killTask(mContext, pkg);
			count++;
		}
		Utils.log("auto killed " + count);
		return count;
	}

	/**
	 * Kills the running packages of the black list (never this app) delay ms from now, on the
	 * calling thread (posted to its looper when it has one); tells the listener the count when
	 * notice is on.
	 */
	public static void autoKill(final Context context, final CachedList blackList, final boolean notice, int delay,
			final AutoKillEventListener listener) {
		runAfter(delay, new Runnable() {
			@Override
			public void run() {
				int count = 0;
				Set<String> running = getRunningPackages(context).keySet();
				for (String pkg : blackList.getCachedStringArray()) {
					if (running.contains(pkg) && !pkg.equals(context.getPackageName())) {
						killTask(context, pkg);
						count++;
					}
				}
				if (notice && listener != null) {
					listener.showAutoKillNotice(count);
				}
			}
		});
	}

	/**
	 * Kills all but the ignore and white lists delay ms from now, on the calling thread (posted to
	 * its looper when it has one).
	 */
	public static void autoKill(final Context context, final CachedList ignoreList, final CachedList whiteList,
			int delay) {
		runAfter(delay, new Runnable() {
			@Override
			public void run() {
				getInstance(context, ignoreList, whiteList).autoKillTasks();
			}
		});
	}

	/** Runs kill delay ms from now: posted when the calling thread has a looper, else after a sleep. */
	private static void runAfter(int delay, Runnable kill) {
		if (Looper.myLooper() != null) {
			new Handler().postDelayed(kill, delay);
		} else {
			sleep(delay);
			kill.run();
		}
	}

	/**
	 * Kills all but the ignore and white lists after delay ms; tells the listener the count when
	 * notice is on.
	 */
	public static void autoKill(Context context, CachedList ignoreList, CachedList whiteList, boolean notice,
			int delay, AutoKillEventListener listener) {
		sleep(delay);
		int count = getInstance(context, ignoreList, whiteList).autoKillTasks();
		if (notice && listener != null) {
			listener.showAutoKillNotice(count);
		}
	}

	private static void sleep(int delay) {
		if (delay > 0) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public static void killTask(Context context, String packageName) {
		getActivityManager(context).killBackgroundProcesses(packageName);
	}

	/** Ends this app: its background processes and this process. */
	public static void killSelf(Context context) {
		getActivityManager(context).killBackgroundProcesses(context.getPackageName());
		Process.killProcess(Process.myPid());
	}

	/** Ends this process (the screens); a scheduled alarm starts the service again. */
	public static void killActivityOnly(Context context) {
		Process.killProcess(Process.myPid());
	}

	/** Available memory in MB. */
	public static long getAvailableMemory(Context context) {
		return Utils.getAvailableMemory(context);
	}

	/**
	 * The launcher activities of the running packages.
	 */
	public static List<ResolveInfo> getRunningTaskList(Context context) {
		Set<String> running = getRunningPackages(context).keySet();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> list = new ArrayList<ResolveInfo>();
		for (ResolveInfo ri : context.getPackageManager().queryIntentActivities(mainIntent, 0)) {
			if (running.contains(ri.activityInfo.packageName)) {
				list.add(ri);
			}
		}
		return list;
	}

	/**
	 * True when a foreground process runs the package, i.e. it is what the user sees.
	 */
	public static boolean isAppAtTopOfStack(Context context, String packageName) {
		List<RunningAppProcessInfo> processes = getActivityManager(context).getRunningAppProcesses();
		if (processes != null) {
			for (RunningAppProcessInfo process : processes) {
				if (process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && process.pkgList != null) {
					for (String pkg : process.pkgList) {
						if (pkg.equals(packageName)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private static PendingIntent getRegularKillIntent(Context context) {
		Intent intent = new Intent(context, TaskManagerBroadcastReceiver.class);
		intent.setAction(TaskManagerIntent.ACTION_REGULAR_KILL);
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}

	private static PendingIntent getAlarmReceiverIntent(Context context, String action) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(action);
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}

	/**
	 * While regular kill is on, keeps a repeating alarm for ACTION_REGULAR_KILL every
	 * getRegularKillFrequency seconds (set once: while the status says running, the alarm is
	 * left as it is); when off, cancels it.
	 */
	public static void startRegularKill(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = getRegularKillIntent(context);
		if (SettingActivity.enableRegularKill(context)) {
			if (!SettingActivity.isRegularKillRunning(context)) {
				long interval = SettingActivity.getRegularKillFrequency(context) * 1000L;
				am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pi);
				SettingActivity.setRegularKillRunningStatus(context, true);
			}
		} else {
			am.cancel(pi);
			SettingActivity.setRegularKillRunningStatus(context, false);
		}
	}

	public static void scheduleStartService(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + START_SERVICE_DELAY,
				getAlarmReceiverIntent(context, AlarmReceiver.ACTION_START_SERVICE));
	}

	public static void removeStartServiceSchedule(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(getAlarmReceiverIntent(context, AlarmReceiver.ACTION_START_SERVICE));
	}

	public static void scheduleCheckSelf(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + CHECK_SELF_INTERVAL,
				CHECK_SELF_INTERVAL, getAlarmReceiverIntent(context, AlarmReceiver.ACTION_SELF_CHECK));
	}

	public static void removeCheckSelfSchedule(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(getAlarmReceiverIntent(context, AlarmReceiver.ACTION_SELF_CHECK));
	}

	/**
	 * Text for the feedback mail: free memory, the running packages with pids, and the ignore and
	 * white lists.
	 */
	public String getDebugInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("Available memory: ").append(getAvailableMemory(mContext)).append(" MB\n");
		sb.append("Running apps:\n");
		for (Map.Entry<String, List<Integer>> running : getRunningPackages(mContext).entrySet()) {
			sb.append(running.getKey()).append(" ").append(running.getValue()).append("\n");
		}
		sb.append("Ignore list: ").append(new ArrayList<String>(mIgnoreList.getCachedList())).append("\n");
		sb.append("White list: ").append(new ArrayList<String>(mWhiteList.getCachedList())).append("\n");
		return sb.toString();
	}
}
