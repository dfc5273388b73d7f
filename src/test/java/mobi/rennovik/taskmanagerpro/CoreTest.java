/*
 * Robolectric tests that drive the older running-app screen, the uninstaller, RemoteCallService,
 * CachedList and TaskManager's listing and kill routines against fake apps set up through
 * TestApps. Each test starts from setUp, which installs two apps and marks this app and both of
 * them as running. Some tests build an activity and wait for its list to fill, and others call the
 * core classes directly. Results are read back from list adapters, TestApps.killed, started
 * intents, scheduled alarms and freshly built CachedList objects, which show that a change was
 * stored and not only kept in memory.
 */
package mobi.rennovik.taskmanagerpro;

import android.app.AlertDialog;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.support.v7.widget.SearchView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mobi.rennovik.common.app.AppInfo;
import mobi.rennovik.common.app.IconCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The old running-app screen (TaskManagerActivityV1) and RemoteCallService, through the core classes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApps.KillingActivityManager.class)
public class CoreTest {
	/**
	 * Package names of the two fake apps installed in setUp; rows are looked up by these names.
	 */
	static final String A = "com.example.alpha", B = "com.example.beta";
	Application app;
	String self;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		self = app.getPackageName();
		// Alpha is given 2000 and Beta 1000, and Alpha is installed first; the uninstaller sort
		// checks depend on both facts. The last argument is false here, unlike the true used for
		// com.example.system, which the uninstaller is expected to hide.
		TestApps.install(A, "Alpha", 2000, false);
		TestApps.install(B, "Beta", 1000, false);
		// Every test starts with this app, Alpha and Beta running at 300 each; the old screen
		// reads 300 back as Alpha's RAM size.
		TestApps.run(300, self, A, B);
	}

	/**
	 * Builds and sets up the old screen, then waits until its task list shows exactly three rows,
	 * one for each app started in setUp.
	 */
	ActivityController<TaskManagerActivityV1> startV1() {
		ActivityController<TaskManagerActivityV1> c = Robolectric.buildActivity(TaskManagerActivityV1.class).setup();
		final ListView list = c.get().findViewById(R.id.ListViewTasks);
		// The adapter may not exist yet when setup returns, so it is null-checked before its count
		// is read.
		TestApps.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		return c;
	}

	/**
	 * Collects the package name of every adapter item in display order; each item is cast to
	 * AppInfo, so this only suits adapters that hold AppInfo.
	 */
	static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			names.add(((AppInfo) a.getItem(i)).getPackageName());
		}
		return names;
	}

	/**
	 * Maps pkg to its position through rows and returns that item; a package that is not shown
	 * gives position -1.
	 */
	static AppInfo row(ListView list, String pkg) {
		return (AppInfo) list.getAdapter().getItem(rows(list).indexOf(pkg));
	}

	@Test
	public void oldScreenListsRunningAppsWithMemoryAndBattery() {
		// The sticky broadcast is sent before the screen starts, so level 42 is already present
		// for it, and the title is expected to end with Battery: 42%.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42));
		TaskManagerActivityV1 a = startV1().get();
		ListView list = a.findViewById(R.id.ListViewTasks);
		assertEquals(Arrays.asList(self, A, B), rows(list)); // this app first
		assertEquals("Alpha", row(list, A).getAppName());
		assertEquals(300, row(list, A).getRamSize());
		// Apps that are not white-listed start ticked.
		assertTrue(row(list, A).isSelected());
		String title = a.getTitle().toString();
		assertTrue(title, title.startsWith("Available memory: ") && title.endsWith("Battery: 42%"));
	}

	@Test
	public void killSelectedKillsOthersThenThisAppAndExits() {
		((TaskManagerApplication) app).getWhiteList().add(B);
		// With exit after kill on, the screen is expected to finish once it has killed.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setting_exit_after_kill", true).commit();
		TaskManagerActivityV1 a = startV1().get();
		ListView list = a.findViewById(R.id.ListViewTasks);
		assertFalse(row(list, B).isSelected());
		assertFalse(row(list, self).isSelected()); // this app is ended only when ticked
		// Ticks this app's own row, which starts unticked, so the kill includes it.
		list.performItemClick(null, rows(list).indexOf(self), 0);
		a.findViewById(R.id.ButtonKillTask).performClick();
		// A is killed before this app, which goes last; B survives because it is white-listed.
		assertEquals(Arrays.asList(A, self), TestApps.killed);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// The list keeps this app's row and white-listed B, and drops the killed A.
		assertEquals(Arrays.asList(self, B), rows(list));
		assertTrue(a.isFinishing());
	}

	@Test
	public void tickAndSelectAllKeepTheWhiteListAcrossARestart() {
		TaskManagerActivityV1 a = startV1().get();
		ListView list = a.findViewById(R.id.ListViewTasks);
		CachedList white = ((TaskManagerApplication) app).getWhiteList();
		// Tapping a ticked row unticks it and puts the package on the white list; a new CachedList
		// over the WhiteList name shows the change was stored.
		list.performItemClick(null, rows(list).indexOf(A), 0);
		assertFalse(row(list, A).isSelected());
		assertTrue(new CachedList(app, "WhiteList", R.array.default_white_list).getCachedList().contains(A));
		CheckBox all = a.findViewById(R.id.CheckBoxSelectAll);
		// Select all ticks every row and takes each package off the white list; unchecking it
		// unticks every row and white-lists every shown package, this app included.
		all.setChecked(true);
		assertTrue(row(list, A).isSelected() && row(list, B).isSelected());
		assertFalse(new CachedList(app, "WhiteList", R.array.default_white_list).getCachedList().contains(A));
		all.setChecked(false);
		assertFalse(row(list, B).isSelected());
		// white is the application's own instance and is checked beside a fresh one, so both the
		// in-memory copy and the stored copy are covered.
		assertTrue(white.getCachedList().containsAll(Arrays.asList(self, A, B)));
		assertTrue(new CachedList(app, "WhiteList", R.array.default_white_list).getCachedList().containsAll(Arrays.asList(self, A, B)));
	}

	/**
	 * Long-presses pkg's row by calling the listener directly, picks the item-th entry of the
	 * dialog that opens, then runs the main looper so the chosen action completes.
	 */
	void longPress(ListView list, String pkg, int item) {
		int pos = rows(list).indexOf(pkg);
		list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void longPressActions() {
		TaskManagerActivityV1 a = startV1().get();
		ListView list = a.findViewById(R.id.ListViewTasks);
		longPress(list, A, 0); // kill
		assertEquals(Arrays.asList(A), TestApps.killed);
		// The killed app's row leaves the list at once.
		assertEquals(Arrays.asList(self, B), rows(list));
		longPress(list, B, 1); // switch to
		Intent i = shadowOf(a).getNextStartedActivity();
		// Switch-to starts B's activity, which is expected to be named B + .Main.
		assertEquals(B + ".Main", i.getComponent().getClassName());
		longPress(list, B, 3); // uninstall
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, i.getAction());
		assertEquals(Uri.parse("package:" + B), i.getData());
		longPress(list, B, 4); // details
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
		assertEquals(Uri.parse("package:" + B), i.getData());
		longPress(list, B, 2); // ignore
		// Ignoring drops the row immediately and stores B under IgnoreList.
		assertEquals(Arrays.asList(self), rows(list));
		assertTrue(new CachedList(app, "IgnoreList").getCachedList().contains(B));
		// a refresh leaves the ignored app out
		shadowOf(a).clickMenuItem(TaskManagerActivityV1.REFRESH_ID);
		// Waits for the refresh to finish, then shows that the ignored B is still left out.
		TestApps.idleUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals(Arrays.asList(self), rows(list));
	}

	@Test
	public void menu() {
		TaskManagerActivityV1 a = startV1().get();
		// Parallel arrays: each menu id at index k must start the activity class named at index k
		// of started.
		int[] ids = { TaskManagerActivityV1.SETTING_ID, TaskManagerActivityV1.HELP_ID,
				TaskManagerActivityV1.SERVICE_ID, TaskManagerActivityV1.UNINSTALL_ID };
		String[] started = { SettingActivity.class.getName(), UserGuideActivity.class.getName(),
				"com.android.settings.RunningServices", UninstallerActivityV2.class.getName() };
		for (int k = 0; k < ids.length; k++) {
			shadowOf(a).clickMenuItem(ids[k]);
			assertEquals(started[k], shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		// The feedback dialog offers three choices. Choice 0 opens this app's market page, and
		// only the part before the first & is compared. Choice 1 opens a send-to intent, and
		// choice 2 starts nothing.
		for (int which = 0; which < 3; which++) {
			shadowOf(a).clickMenuItem(TaskManagerActivityV1.FEEDBACK_ID);
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(which);
			Intent i = shadowOf(a).getNextStartedActivity();
			if (which == 0) {
				assertEquals("market://details?id=" + self, i.getDataString().split("&")[0]);
			} else if (which == 1) {
				assertEquals(Intent.ACTION_SENDTO, i.getAction());
			} else {
				assertEquals(null, i);
				// After the third pass the stored feedback_opened count is expected to read 3.
				assertEquals(3, Utils.getDefaultPreference(a, "feedback_opened", 0));
			}
		}
		// Only this app and Alpha now run, so the refresh must shrink the list to two rows;
		// idleUntil serves as the check.
		TestApps.run(300, self, A);
		shadowOf(a).clickMenuItem(TaskManagerActivityV1.REFRESH_ID);
		ListView list = a.findViewById(R.id.ListViewTasks);
		TestApps.idleUntil(() -> list.getAdapter().getCount() == 2);
	}

	@Test
	public void remoteCallServiceAddsToTheIgnoreList() {
		// Starting the service with ACTION_ADD_TO_IGNORE_LIST and a package_name extra adds A to
		// the application's ignore list and stores it under IgnoreList.
		Intent i = new Intent(TaskManagerIntent.ACTION_ADD_TO_IGNORE_LIST).putExtra("package_name", A);
		// create and then startCommand match the order of a real start; the flags are 0 and the
		// start id is 1.
		Robolectric.buildService(RemoteCallService.class, i).create().startCommand(0, 1);
		assertTrue(((TaskManagerApplication) app).getIgnoreList().getCachedList().contains(A));
		assertTrue(new CachedList(app, "IgnoreList").getCachedList().contains(A));
	}

	@Test
	public void uninstallerListsSortsFiltersSelectsAndFollowsPackageChanges() {
		// Installed with true, so the uninstaller is expected to leave it out of its list.
		TestApps.install("com.example.system", "Charlie", 500, true);
		final UninstallerActivityV2 a = Robolectric.buildActivity(UninstallerActivityV2.class).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.app_listview);
		TestApps.idleUntil(() -> list.getAdapter() != null);
		assertTrue(rows(list).containsAll(Arrays.asList(A, B)));
		assertFalse(rows(list).contains("com.example.system"));
		// Alpha: 2000 bytes, installed first; Beta: 1000 bytes, installed later
		boolean[] alphaFirst = { true, false, false, true, true, false };
		// The assertion message carries the sort index, so a failure names the option;
		// alphaFirst[sort] says whether that option puts Alpha before Beta.
		for (int sort = 5; sort >= 0; sort--) {
			shadowOf(a).clickMenuItem(UninstallerActivityV2.SORT_ID);
			shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(sort);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("sort " + sort, alphaFirst[sort], rows(list).indexOf(A) < rows(list).indexOf(B));
		}
		// The search view is read by reflection from the field mSearchView.
		SearchView search = ReflectionHelpers.getField(a, "mSearchView");
		// The upper-case query ALP is expected to keep only Alpha, so matching ignores case.
		search.setQuery("ALP", false);
		assertEquals(Arrays.asList(A), rows(list));
		// The empty query brings back every row, and n is taken after it so that it counts all of
		// them.
		search.setQuery("", false);
		int n = list.getAdapter().getCount();
		// Check-all followed by uninstall is expected to start one ACTION_DELETE per row; the loop
		// drains every started intent and takes each package from its package: uri.
		shadowOf(a).clickMenuItem(UninstallerActivityV2.CHECK_OR_UNCHECK_ALL_ID);
		a.findViewById(R.id.uninstall_selected_apps_button).performClick();
		List<String> uninstalled = new ArrayList<String>();
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;) {
			assertEquals(Intent.ACTION_DELETE, i.getAction());
			uninstalled.add(i.getData().getSchemeSpecificPart());
		}
		assertTrue(uninstalled.containsAll(rows(list)));
		assertEquals(n, uninstalled.size());

		// Long-press options 0 to 3 are uninstall, ignore (no activity started), app details and
		// market view; the data check accepts a package: uri or a market link for B.
		String[] expected = { Intent.ACTION_DELETE, null, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Intent.ACTION_VIEW };
		for (int item = 0; item < 4; item++) {
			int pos = rows(list).indexOf(B);
			list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
			shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
			Intent i = shadowOf(a).getNextStartedActivity();
			assertEquals(expected[item], i == null ? null : i.getAction());
			if (i != null) {
				assertTrue(i.getDataString(), i.getDataString().matches("(package:|market://details\\?id=)" + B + ".*"));
			}
		}
		// Option 1 is the one that put B on the ignore list.
		assertTrue(((TaskManagerApplication) app).getIgnoreList().getCachedList().contains(B));

		TestApps.install("com.example.delta", "Delta", 10, false);
		// Package broadcasts are expected to reach the uninstaller list once the looper runs:
		// delta appears and B is removed.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.delta")));
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + B)));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(rows(list).contains("com.example.delta"));
		assertFalse(rows(list).contains(B));
	}

	@Test
	public void cachedListStartsFromItsDefaultAndPersists() {
		// A list under a name not used before starts with the items of the default array.
		CachedList white = new CachedList(app, "W", R.array.default_white_list);
		List<String> defaults = Arrays.asList(app.getResources().getStringArray(R.array.default_white_list));
		assertEquals(defaults, white.getCachedList());
		// After the defaults are removed, A is added alone and then again with B, and the result
		// is [A, B]. So a duplicate is stored once, and order follows first addition.
		white.remove(defaults);
		white.add(A);
		white.add(Arrays.asList(A, B));
		assertEquals(Arrays.asList(A, B), new CachedList(app, "W", R.array.default_white_list).getCachedList());
		white.remove(A);
		// The constructor without a default resource reads the same stored data, here as a string
		// array.
		assertEquals(Arrays.asList(B), Arrays.asList(new CachedList(app, "W").getCachedStringArray()));
		white.remove(B);
		// Once the list is emptied it stays empty even with the default given, so the default does
		// not come back.
		assertEquals(0, new CachedList(app, "W", R.array.default_white_list).getCachedList().size());
		// An unused name with no default gives an empty list.
		assertEquals(0, new CachedList(app, "other").getCachedList().size());
	}

	@Test
	public void runningListLeavesOutIgnoredAndSystemAppsAndSelectsAllButWhiteListed() {
		TestApps.install("com.example.system", "Charlie", 500, true);
		// Six processes at 100 each: this app, A, B, a system app, a package that is not
		// installed, and A a second time.
		TestApps.run(100, self, A, B, "com.example.system", "not.installed", A);
		// Lists under their own names keep these checks apart from the application's lists.
		CachedList ignore = new CachedList(app, "i"), white = new CachedList(app, "w");
		ignore.add(B);
		white.add(self);
		final List<AppInfo> listed = new ArrayList<AppInfo>();
		TaskManager tm = TaskManager.getInstance(app, ignore, white);
		// With false, ignored B, the system app and the uninstalled package are left out. That
		// leaves this app first, unticked because it is white-listed, and then A, ticked.
		tm.listRunningTasks(info -> listed.add(info), false, new IconCache());
		assertEquals(2, listed.size());
		assertTrue(listed.get(0).isCurrentApp() && !listed.get(0).isSelected());
		assertEquals(A, listed.get(1).getPackageName());
		assertTrue(listed.get(1).isSelected() && !listed.get(1).isCurrentApp());
		// A's two processes merge into one entry: the second and sixth pids, and RAM of 100 + 100
		// = 200.
		assertEquals(Arrays.asList(1002, 1006), listed.get(1).getPidList());
		assertEquals(200, listed.get(1).getRamSize());
		listed.clear();
		// With true the system app is listed as well, third after this app and A.
		tm.listRunningTasks(info -> listed.add(info), true, new IconCache());
		assertEquals("com.example.system", listed.get(2).getPackageName());
		List<String> launchers = new ArrayList<String>();
		// The returned ResolveInfo entries must include the packages of A and B.
		for (ResolveInfo ri : TaskManager.getRunningTaskList(app)) {
			launchers.add(ri.activityInfo.packageName);
		}
		assertTrue(launchers.containsAll(Arrays.asList(A, B)));
		assertTrue(tm.getDebugInfo().contains(A));
	}

	@Test
	public void autoKillSparesThisAppAndTheListsAndReportsTheCount() {
		// Gamma is on no list, so among the running apps it is the only one auto-kill may end.
		TestApps.install("com.example.gamma", "Gamma", 1, false);
		CachedList ignore = new CachedList(app, "i"), white = new CachedList(app, "w"), black = new CachedList(app, "b");
		ignore.add(A);
		white.add(B);
		final List<Integer> notices = new ArrayList<Integer>();
		TestApps.run(1, self, A, B, "com.example.gamma");
		// autoKillTasks returns how many it killed: 1 for Gamma. This app, ignored A and
		// white-listed B are spared.
		assertEquals(1, TaskManager.getInstance(app, ignore, white).autoKillTasks());
		assertEquals(Arrays.asList("com.example.gamma"), TestApps.killed);

		TestApps.run(1, self, A, B, "com.example.gamma");
		// Only the first call, with the notice flag true, is expected to report, so notices ends
		// up holding its count 1.
		TaskManager.autoKill(app, ignore, white, true, 0, n -> notices.add(n));
		TaskManager.autoKill(app, ignore, white, false, 0, n -> notices.add(n));
		assertEquals(Arrays.asList(1), notices);

		TestApps.run(1, self, A, B);
		// In the black-list form only listed packages are killed, and this app is spared even
		// though it is listed. Gamma is listed but not running this round, so only A dies.
		black.add(Arrays.asList(self, A, "com.example.gamma"));
		TaskManager.autoKill(app, black, true, 0, n -> notices.add(n));
		// This form's effects are checked only after the main looper is idled.
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList(A), TestApps.killed);
		assertEquals(Arrays.asList(1, 1), notices);

		TestApps.run(1, self, A, B, "com.example.gamma");
		// The last argument is a delay in milliseconds: nothing dies until 3000 ms of looper time
		// pass.
		TaskManager.autoKill(app, ignore, white, 3000);
		assertTrue(TestApps.killed.isEmpty());
		ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
		assertEquals(Arrays.asList("com.example.gamma"), TestApps.killed);
	}

	@Test
	public void regularKillAlarmFollowsTheSetting() {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The frequency is stored as a string of minutes, so 30 gives an interval of 30 * 60 *
		// 1000 = 1,800,000 ms.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setting_regular_kill", true)
				.putString("setting_regular_kill_frequency", "30").commit();
		TaskManager.startRegularKill(app);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(30 * 60 * 1000L, alarm.interval);
		// The alarm's PendingIntent carries ACTION_REGULAR_KILL to TaskManagerBroadcastReceiver.
		Intent i = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(TaskManagerIntent.ACTION_REGULAR_KILL, i.getAction());
		assertEquals(TaskManagerBroadcastReceiver.class.getName(), i.getComponent().getClassName());
		assertTrue(SettingActivity.isRegularKillRunning(app));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setting_regular_kill", false).commit();
		// Calling startRegularKill again with the setting off removes the alarm.
		TaskManager.startRegularKill(app);
		assertEquals(0, shadowOf(am).getScheduledAlarms().size());
		assertFalse(SettingActivity.isRegularKillRunning(app));
	}
}
