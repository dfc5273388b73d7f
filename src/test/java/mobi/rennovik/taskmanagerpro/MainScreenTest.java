/*
 * Robolectric tests for the newer main screen and the screens it opens: the startup redirect, list
 * rows, killing and ticking, the settings drawer and black lists, the notification dialog, the
 * options menu and the addon panel. setUp installs Alpha and Beta and marks this app and both of
 * them as running. The start helper builds the screen and waits until its rows match
 * TestApps.running(). Effects are checked through stored preferences and CachedList contents,
 * started intents and services, alarm intervals looked up by action, and whether notification 0 is
 * posted.
 */
package mobi.rennovik.taskmanagerpro;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.rennovik.common.app.AppInfo;
import mobi.rennovik.taskmanager.addon.Addon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The new main screen (TaskManagerActivityV3): list, kill, ticks, drawer settings, menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApps.KillingActivityManager.class)
public class MainScreenTest {
	static final String A = "com.example.alpha", B = "com.example.beta";
	Application app;
	String self;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		self = app.getPackageName();
		// The sizes are the reverse of CoreTest: Alpha is 1000 and Beta is 2000.
		TestApps.install(A, "Alpha", 1000, false);
		TestApps.install(B, "Beta", 2000, false);
		// Each app runs at 300, and Alpha's row is expected to show Utils.formatSize(300 * 1024),
		// so this figure is in kilobytes.
		TestApps.run(300, self, A, B);
	}

	/**
	 * Builds the screen with intent, which is null for a plain start, and waits for one row per
	 * running app. It therefore also works after the running set has been changed.
	 */
	TaskManagerActivityV3 start(Intent intent) {
		TaskManagerActivityV3 a = Robolectric.buildActivity(TaskManagerActivityV3.class, intent).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.v3_task_list);
		// There is no null check, so the adapter must exist as soon as setup returns.
		TestApps.idleUntil(() -> list.getAdapter().getCount() == TestApps.running().size());
		return a;
	}

	static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			names.add(((AppInfo) a.getItem(i)).getPackageName());
		}
		return names;
	}

	/**
	 * Returns the text of the TextView with that id under v.
	 */
	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Pops the next recorded activity start, so each call consumes one intent; it returns null
	 * when none are left.
	 */
	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** The addon panel's row for that package, or null. */
	static Addon addon(ListView addons, String pkg) {
		for (int i = 0; i < addons.getAdapter().getCount(); i++) {
			if (((Addon) addons.getAdapter().getItem(i)).getPackageName().equals(pkg)) {
				return (Addon) addons.getAdapter().getItem(i);
			}
		}
		return null;
	}

	/**
	 * The drawer is a framework PreferenceFragment found through the platform fragment manager,
	 * not the support manager that holds the addon panel.
	 */
	static PreferenceFragment drawer(Activity a) {
		return (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.v3_drawer_settings);
	}

	/**
	 * Invokes the preference's click listener directly; a missing preference or listener throws a
	 * NullPointerException.
	 */
	static void click(PreferenceFragment f, String key) {
		f.findPreference(key).getOnPreferenceClickListener().onPreferenceClick(f.findPreference(key));
	}

	/**
	 * Changes the checkbox in code; callers then check how the screen responded.
	 */
	static void set(PreferenceFragment f, String key, boolean on) {
		((CheckBoxPreference) f.findPreference(key)).setChecked(on);
	}

	/** The interval of the alarm set for that action, or -1 when none is set. */
	long alarm(String action) {
		ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm s : am.getScheduledAlarms()) {
			// Matches the action of the intent saved in each alarm's PendingIntent, and the first
			// match wins.
			if (action.equals(shadowOf(s.operation).getSavedIntent().getAction())) {
				return s.interval;
			}
		}
		return -1;
	}

	/**
	 * Only notification id 0 is checked, which is where the status notification is expected.
	 */
	boolean notified() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0) != null;
	}

	@Test
	public void startupOpensThisScreenListingRunningAppsWithRamAndHighCpuNote() {
		// Stores 4 for Alpha in CpuUsageMonitor's preference file; the expected high-CPU text is
		// formatted with 3, one less than the stored count.
		app.getSharedPreferences(CpuUsageMonitor.PREF_KEY, 0).edit().putInt(A, 4).commit();
		// The intent that StartupActivity starts is reused to build the main screen.
		Intent intent = next(Robolectric.buildActivity(StartupActivity.class).create().get());
		assertEquals(TaskManagerActivityV3.class.getName(), intent.getComponent().getClassName());
		TaskManagerActivityV3 a = start(intent);
		ListView list = (ListView) a.findViewById(R.id.v3_task_list);
		assertEquals(Arrays.asList(self, A, B), rows(list)); // this app first
		View own = list.getAdapter().getView(0, null, list);
		View alpha = list.getAdapter().getView(1, null, list);
		View beta = list.getAdapter().getView(2, null, list);
		// This app's own row shows the running label instead of a size.
		assertEquals(a.getString(R.string.running), text(own, R.id.app_manager_text_ram));
		assertEquals("Alpha", text(alpha, R.id.task_title));
		assertEquals(Utils.formatSize(300 * 1024), text(alpha, R.id.app_manager_text_ram));
		assertEquals(View.VISIBLE, alpha.findViewById(R.id.high_cpu_usage).getVisibility());
		assertEquals(a.getString(R.string.high_cpu_usage, 3), text(alpha, R.id.high_cpu_usage));
		assertEquals(View.GONE, beta.findViewById(R.id.high_cpu_usage).getVisibility());
		// A visible selectedBar marks Alpha as ticked.
		assertEquals(View.VISIBLE, alpha.findViewById(R.id.selectedBar).getVisibility());
		assertEquals(a.getString(R.string.available_memory, Utils.getAvailableMemory(a)), text(a.findViewById(android.R.id.content), R.id.v3_free_memory));
		// Opening the screen is expected to have posted notification 0.
		assertTrue(notified());
	}

	@Test
	public void killSelectedKillsTickedAppsThisAppLastAndExits() {
		((TaskManagerApplication) app).getWhiteList().add(B);
		TaskManagerActivityV3 a = start(null);
		ListView list = (ListView) a.findViewById(R.id.v3_task_list);
		assertFalse(((AppInfo) list.getAdapter().getItem(0)).isSelected()); // this app starts unticked
		// First press: B is white-listed and this app is unticked, so only A dies, this process
		// lives and the screen stays open.
		a.findViewById(R.id.v3_kill_button).performClick();
		assertEquals(Arrays.asList(A), TestApps.killed);
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertEquals(Arrays.asList(self, B), rows(list));
		assertFalse(a.isFinishing()); // exit after kill is off by default

		// Ticks row 0, which is this app.
		list.performItemClick(null, 0, 0);
		// The preference is set after the screen started yet still takes effect, so it is read
		// when the button is pressed.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setting_exit_after_kill", true).commit();
		a.findViewById(R.id.v3_kill_button).performClick();
		// TestApps.killed still holds A from the first press; this press adds only this app,
		// killed last.
		assertEquals(Arrays.asList(A, self), TestApps.killed);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertTrue(a.isFinishing());
	}

	@Test
	public void tapTogglesTickAndKeepsTheWhiteList() {
		TaskManagerActivityV3 a = start(null);
		ListView list = (ListView) a.findViewById(R.id.v3_task_list);
		int pos = rows(list).indexOf(A);
		// The first tap unticks A and white-lists it; the second tap ticks it again and takes it
		// off the white list.
		list.performItemClick(null, pos, pos);
		assertFalse(((AppInfo) list.getAdapter().getItem(pos)).isSelected());
		assertTrue(new CachedList(app, "WhiteList", R.array.default_white_list).getCachedList().contains(A));
		list.performItemClick(null, pos, pos);
		assertTrue(((AppInfo) list.getAdapter().getItem(pos)).isSelected());
		assertFalse(new CachedList(app, "WhiteList", R.array.default_white_list).getCachedList().contains(A));
	}

	@Test
	public void drawerSettingsHaveTheGettersDefaultsAndTakeEffect() {
		// Twelve checkbox keys, each paired by index with the getter value in defaults. Indices 7
		// to 9 are the black-list-only switches, read through one getter that takes the key.
		String[] keys = { "setting_notification_icon", "setting_auto_kill_enable", "setting_auto_kill_notice",
				"setting_auto_kill_on_startup", "key_notice_startup", "setting_regular_kill",
				"setting_regular_kill_notice", "setting_screen_blackList_only", "setting_regular_kill_blackList_only",
				"setting_startup_blackList_only", "setting_exit_completely",
				"setting_cpu_lagging_reminder" };
		boolean[] defaults = { SettingActivity.enableNotification(app), SettingActivity.enableAutoKill(app),
				SettingActivity.enableShowAutoKillNotice(app), SettingActivity.enableAutoKillOnStartup(app),
				SettingActivity.enableShowStartupKillNotice(app), SettingActivity.enableRegularKill(app),
				SettingActivity.enableShowRegularKillNotice(app),
				SettingActivity.enableKillBlackListOnly(app, keys[7]), SettingActivity.enableKillBlackListOnly(app, keys[8]),
				SettingActivity.enableKillBlackListOnly(app, keys[9]), SettingActivity.enableExitCompletely(app),
				SettingActivity.enableCPULaggingReminder(app) };
		// getRegularKillFrequency gives 60 times the stored list value, so it is divided by 60
		// before the comparison.
		int[] times = { SettingActivity.getAutoKillDelayTime(app), SettingActivity.getAutoKillOnStartupDelayTime(app),
				SettingActivity.getRegularKillFrequency(app) / 60 };
		// The defaults are captured before the screen exists, and the drawer must then show the
		// same values.
		TaskManagerActivityV3 a = start(null);
		PreferenceFragment f = drawer(a);
		// The debug-info entry must not appear in the drawer.
		assertNull(f.findPreference("setting_send_debug_info"));
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], defaults[i], ((CheckBoxPreference) f.findPreference(keys[i])).isChecked());
		}
		String[] lists = { "setting_auto_kill_delay_time", "setting_auto_kill_on_startup_delay_time", "setting_regular_kill_frequency" };
		for (int i = 0; i < lists.length; i++) {
			ListPreference p = (ListPreference) f.findPreference(lists[i]);
			assertEquals(lists[i], "" + times[i], p.getValue());
			// Each default must also be one of the list's entry values.
			assertTrue(p.findIndexOfValue(p.getValue()) >= 0);
		}
		((ListPreference) f.findPreference(lists[0])).setValue("30");
		// A list value set to 30 is seen at once by the getter.
		assertEquals(30, SettingActivity.getAutoKillDelayTime(app));

		// Started services are cleared so the next one found is the service the auto-kill switch
		// starts.
		shadowOf(app).clearStartedServices();
		set(f, "setting_auto_kill_enable", true);
		assertEquals(TaskManagerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		assertEquals(-1, alarm(TaskManagerIntent.ACTION_REGULAR_KILL));
		set(f, "setting_regular_kill", true);
		// Regular kill with the default frequency gives 3600 * 1000 ms, one hour. A frequency of
		// 30 reschedules it at 1800 * 1000 ms, and switching off removes it (-1).
		assertEquals(3600 * 1000L, alarm(TaskManagerIntent.ACTION_REGULAR_KILL));
		((ListPreference) f.findPreference("setting_regular_kill_frequency")).setValue("30");
		assertEquals(1800 * 1000L, alarm(TaskManagerIntent.ACTION_REGULAR_KILL));
		set(f, "setting_regular_kill", false);
		assertEquals(-1, alarm(TaskManagerIntent.ACTION_REGULAR_KILL));

		set(f, "setting_cpu_lagging_reminder", true);
		// The CPU reminder alarm repeats every 60 * 1000 ms.
		assertEquals(60 * 1000L, alarm(AlarmReceiver.ACTION_CPU_USAGE_MONITOR));
		set(f, "setting_cpu_lagging_reminder", false);
		assertEquals(-1, alarm(AlarmReceiver.ACTION_CPU_USAGE_MONITOR));

		assertTrue(notified());
		set(f, "setting_notification_icon", false);
		// Turning the icon setting off cancels notification 0, and turning it back on posts it
		// again.
		assertFalse(notified());
		set(f, "setting_notification_icon", true);
		assertTrue(notified());

		// "Black list only" warns when turned on while its black list is empty.
		((TaskManagerApplication) app).getBlackList(0).add(A);
		set(f, "setting_screen_blackList_only", true);
		// Black list 0 holds A, so no toast appears. Black list 1 is empty and its switch shows
		// the warning, yet both switches still turn on.
		assertEquals(0, ShadowToast.shownToastCount());
		set(f, "setting_regular_kill_blackList_only", true);
		assertEquals(a.getString(R.string.v3_black_list_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(SettingActivity.enableKillBlackListOnly(app, "setting_screen_blackList_only"));
		assertTrue(SettingActivity.enableKillBlackListOnly(app, "setting_regular_kill_blackList_only"));
	}

	/**
	 * Opens black list flag from the drawer and checks the intent's flags equal flag. It then
	 * builds the BlackListActivity, waits for A's row and taps it, leaving OK or Cancel to the
	 * caller.
	 */
	BlackListActivity openBlackList(TaskManagerActivityV3 a, int flag) {
		click(drawer(a), TaskManagerActivityV3.DrawerSettingsFragment.BLACK_LIST_KEYS[flag]);
		Intent intent = next(a);
		assertEquals(BlackListActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(flag, intent.getFlags());
		BlackListActivity b = Robolectric.buildActivity(BlackListActivity.class, intent).setup().get();
		final ListView list = (ListView) b.findViewById(R.id.ignore_list_view);
		TestApps.idleUntil(() -> list.getAdapter() != null && rows(list).contains(A));
		int pos = rows(list).indexOf(A);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		return b;
	}

	@Test
	public void eachBlackListOpensAndKeepsTicksOnOkOnly() {
		TaskManagerActivityV3 a = start(null);
		// Stored names of black lists 0, 1 and 2, in flag order.
		String[] names = { "BlackListScreen", "BlackListRegular", "BlackListStartup" };
		for (int flag = 0; flag < 3; flag++) {
			BlackListActivity b = openBlackList(a, flag);
			// Cancel finishes without storing the tap, while OK stores A under that list's name.
			b.findViewById(R.id.blacklist_cancel_button).performClick();
			assertTrue(b.isFinishing());
			assertTrue(((TaskManagerApplication) app).getBlackList(flag).getCachedList().isEmpty());

			b = openBlackList(a, flag);
			b.findViewById(R.id.blacklist_ok_button).performClick();
			assertTrue(b.isFinishing());
			assertEquals(Arrays.asList(A), new CachedList(app, names[flag]).getCachedList());
		}
		// Ignored apps are left out, also when listed after every black-listed app, and leave the
		// black list for good; an unticked row stays unticked when drawn again.
		String C = "com.example.gamma", D = "com.example.delta";
		TestApps.install(D, "Delta", 1000, false);
		TestApps.install(C, "Gamma", 1000, false);
		TaskManagerApplication tm = (TaskManagerApplication) app;
		tm.getIgnoreList().add(C);
		tm.getIgnoreList().add(D);
		tm.getBlackList(0).add(C);
		// Black list 1 already holds A from the loop, so the tap made while opening it leaves A
		// unticked.
		ListView list = (ListView) openBlackList(a, 1).findViewById(R.id.ignore_list_view); // A unticked
		assertFalse(rows(list).contains(C) || rows(list).contains(D));
		int pos = rows(list).indexOf(A);
		assertFalse(((CheckBox) list.getAdapter().getView(pos, null, list).findViewById(R.id.blacklist_app_checkbox)).isChecked());
		// Opening black list 0 taps A off, and OK stores a list without A and without the ignored
		// C, so it is empty.
		openBlackList(a, 0).findViewById(R.id.blacklist_ok_button).performClick();
		assertTrue(new CachedList(app, names[0]).getCachedList().isEmpty());
	}

	@Test
	public void notificationDialogSavesChoiceAndPostsNotification() {
		// The newUI flag is turned off before the screen starts, and the show-data entry is then
		// expected to open ShowDateNotifiDialog.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setting_notification_newUI", false).commit();
		TaskManagerActivityV3 a = start(null);
		// The notification is turned off and started services are cleared, so the post and the
		// service start seen after OK come from the dialog.
		Utils.disableNotification(app);
		shadowOf(app).clearStartedServices();
		click(drawer(a), "v3_notification_show_data");
		Intent intent = next(a);
		assertEquals(ShowDateNotifiDialog.class.getName(), intent.getComponent().getClassName());
		ShowDateNotifiDialog d = Robolectric.buildActivity(ShowDateNotifiDialog.class, intent).setup().get();
		// Tapping the content turns the show-data choice on, and OK saves it.
		d.findViewById(R.id.dialog_content).performClick();
		d.findViewById(R.id.dialog_ok_button).performClick();
		assertTrue(SettingActivity.enableNotificationShowData(app));
		assertEquals(TaskManagerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(notified());
		assertTrue(d.isFinishing());

		// A second dialog taps again and cancels; the saved value stays on, so Cancel discards the
		// tap.
		d = Robolectric.buildActivity(ShowDateNotifiDialog.class, intent).setup().get();
		d.findViewById(R.id.dialog_content).performClick();
		d.findViewById(R.id.dialog_cancel_button).performClick();
		assertTrue(SettingActivity.enableNotificationShowData(app));
	}

	@Test
	public void menuEntriesOpenTheirScreensAddonsAndExit() {
		TaskManagerActivityV3 a = start(null);
		// Each pair holds a menu id and the activity class it must start.
		Object[][] screens = { { TaskManagerActivityV3.UNINSTALL_ID, UninstallerActivityV2.class },
				{ TaskManagerActivityV3.SETTING_ID, SettingActivity.class }, { TaskManagerActivityV3.HELP_ID, UserGuideActivity.class },
				{ TaskManagerActivityV3.FEEDBACK_ID, FeedBackActivity.class }, { TaskManagerActivityV3.FOLLOW_US_ID, FollowUsActivity.class },
				{ TaskManagerActivityV3.MORE_APPS_ID, ViewMoreActivity.class } };
		for (Object[] s : screens) {
			assertTrue(shadowOf(a).clickMenuItem((Integer) s[0]));
			assertEquals(((Class<?>) s[1]).getName(), next(a).getComponent().getClassName());
		}

		final ListView list = (ListView) a.findViewById(R.id.v3_task_list);
		// Only this app and Beta now run, so the refresh must drop Alpha.
		TestApps.run(300, self, B);
		shadowOf(a).clickMenuItem(TaskManagerActivityV3.REFRESH_ID);
		TestApps.idleUntil(() -> rows(list).equals(Arrays.asList(self, B)));

		// Addons: shown over the list with the drawer locked; package changes reach it; Home hides it.
		DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.v3_drawer_layout);
		shadowOf(a).clickMenuItem(android.R.id.home); // Home opens the settings drawer
		// Advances one second of looper time so the drawer can open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		drawer.computeScroll(); // the slide runs on draws, which Robolectric does not make
		assertTrue(drawer.isDrawerVisible(GravityCompat.START));
		shadowOf(a).clickMenuItem(TaskManagerActivityV3.ADDONS_ID);
		TestApps.idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag(AddonFragment.TAG) != null);
		// While the addon panel is shown, the drawer is locked closed.
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
		String addonPkg = "mobi.rennovik.taskmanager.addon.startup";
		ListView addons = (ListView) a.findViewById(R.id.addons_list);
		Addon addon = addon(addons, addonPkg);
		assertFalse(addon.isInstalled());
		TestApps.install(addonPkg, "Startup", 100, false);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + addonPkg)));
		// The row's own Addon object turns installed after the package-added broadcast.
		TestApps.idleUntil(addon::isInstalled);
		// With the panel shown, Home closes it and unlocks the drawer.
		shadowOf(a).clickMenuItem(android.R.id.home);
		TestApps.idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag(AddonFragment.TAG) == null);
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));

		// With exit completely on, Exit finishes the screen and also removes notification 0.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setting_exit_completely", true).commit();
		assertTrue(notified());
		shadowOf(a).clickMenuItem(TaskManagerActivityV3.EXIT_ID);
		assertTrue(a.isFinishing());
		assertFalse(notified());
	}

	@Test
	public void addonsPanelOpenedBeforeARebuildClosesAfterIt() {
		// The addon panel is opened and the activity is then recreated; the panel is expected on
		// the new instance, still following package changes.
		ActivityController<TaskManagerActivityV3> c = Robolectric.buildActivity(TaskManagerActivityV3.class).setup();
		shadowOf(c.get()).clickMenuItem(TaskManagerActivityV3.ADDONS_ID);
		shadowOf(Looper.getMainLooper()).idle();
		TaskManagerActivityV3 a = c.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		String addonPkg = "mobi.rennovik.taskmanager.addon.startup";
		TestApps.install(addonPkg, "Startup", 100, false);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + addonPkg)));
		ListView addons = (ListView) a.findViewById(R.id.addons_list);
		// addon(...) is evaluated once, before the wait starts, so a missing row throws
		// immediately.
		TestApps.idleUntil(addon(addons, addonPkg)::isInstalled);
		// close_handler closes the panel, removing both the fragment and its list.
		a.findViewById(R.id.close_handler).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(a.getSupportFragmentManager().findFragmentByTag(AddonFragment.TAG));
		assertNull(a.findViewById(R.id.addons_list));
		// Each of the first nine options-menu items must be visible once the panel is closed.
		Menu menu = shadowOf(a).getOptionsMenu();
		for (int i = 0; i < 9; i++) {
			assertTrue(menu.getItem(i).isVisible());
		}
	}
}
