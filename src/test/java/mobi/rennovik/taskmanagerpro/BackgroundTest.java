/*
 * Robolectric tests for the background paths: screen-off auto kill, the regular kill alarm,
 * boot-time work, the widget, the ongoing notification, the CPU reminder and the self check. Each
 * test sets preferences, then sends the broadcast, fires the scheduled alarm or starts the service
 * as the system would. deliverStarts then replays every service start the app queued into one
 * TaskManagerService. Kills are read from TestApps.killed, with TestApps.KillingActivityManager
 * installed as a shadow. TaskManagerService keeps static flags and a timer, so setUp resets them
 * and tearDown cancels the timer and the widget refresh, keeping tests apart.
 */
package mobi.rennovik.taskmanagerpro;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The background jobs, each from the broadcast, alarm or service start the system would send. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApps.KillingActivityManager.class)
public class BackgroundTest {
	static final String A = "com.example.alpha", B = "com.example.beta";
	Application app;
	String self;
	SharedPreferences sp;
	TaskManagerService service;
	int startId;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		self = app.getPackageName();
		sp = PreferenceManager.getDefaultSharedPreferences(app);
		TestApps.install(A, "Alpha", 1000, false);
		TestApps.install(B, "Beta", 1000, false);
		// Three processes run: this app, A and B. The expected kills are always among A and B,
		// never this app.
		TestApps.run(300, self, A, B);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// 512 MB free; the widget test later expects this figure as "  512M  ".
		mi.availMem = 512L * 1024 * 1024;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
		// These statics outlive a single test, so each test starts with none set and no count.
		TaskManagerService.AutoKillNotice = TaskManagerService.AutoKillStarted = TaskManagerService.AutoKillScheduleStarted = false;
		TaskManagerService.AutoKillNumber = TaskManagerService.sBatteryUsage = 0;
		new TaskManagerWidgetProvider().onReceive(app, new Intent(TaskManagerIntent.ACTION_SCREEN_ON)); // the screen starts on
	}

	@After
	public void tearDown() {
		// A pending auto-kill timer or widget refresh left running would fire during the next
		// test.
		if (TaskManagerService.sTimer != null) {
			TaskManagerService.sTimer.cancel();
		}
		if (TaskManagerWidgetProvider.savedAvailableMemoryTimerTask != null) {
			TaskManagerWidgetProvider.savedAvailableMemoryTimerTask.stop();
			TaskManagerWidgetProvider.savedAvailableMemoryTimerTask = null;
		}
	}

	TaskManagerApplication tmApp() {
		return (TaskManagerApplication) app;
	}

	/** Hands the service (created at the first start, as the system does) each start the app asked for. */
	List<String> deliverStarts() {
		List<String> actions = new ArrayList<String>();
		Intent i;
		// Drains every queued start. The service is created at the first start only, as the system
		// reuses a running service, and each start gets the next startId.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			assertEquals(TaskManagerService.class.getName(), i.getComponent().getClassName());
			if (service == null) {
				service = Robolectric.buildService(TaskManagerService.class).create().get();
			}
			actions.add(i.getAction());
			service.onStartCommand(i, 0, ++startId);
		}
		// Runs whatever the starts posted to the main thread before the actions are returned.
		shadowOf(Looper.getMainLooper()).idle();
		return actions;
	}

	List<String> broadcast(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return deliverStarts();
	}

	void startService() {
		TaskManagerService.startService(app);
		deliverStarts();
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The scheduled alarm whose intent has this action, or null. */
	ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
			// Matches on the action of the PendingIntent's saved intent and returns the first
			// alarm that has it.
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				return a;
			}
		}
		return null;
	}

	/** Fires the alarm as the system would: its broadcast, then the service starts it asks for. */
	List<String> fire(String action) throws Exception {
		// When no alarm with this action is scheduled, alarm() returns null and this line throws,
		// failing the test.
		alarm(action).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		return deliverStarts();
	}

	Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	void killedAfterWait(String... pkgs) {
		// Kills can come after a wait, so this waits until as many packages as expected are
		// killed. It then compares the list, order included.
		TestApps.idleUntil(() -> TestApps.killed.size() >= pkgs.length);
		assertEquals(Arrays.asList(pkgs), TestApps.killed);
	}

	String killedToast(int n) {
		// The expected toast: the kill count, then the free memory from Utils.getAvailableMemory
		// at the moment of the check.
		return app.getString(R.string.toast_task_killed, n, Utils.getAvailableMemory(app));
	}

	@Test
	public void screenOffAutoKillKillsAllButWhiteListThenScreenOnShowsNotice() {
		// A delay of "0" lets the kill follow screen off at once. With B white-listed, only A is
		// expected to die, and this app never.
		sp.edit().putBoolean("setting_auto_kill_enable", true).putString("setting_auto_kill_delay_time", "0").commit();
		tmApp().getWhiteList().add(B);
		startService();
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		TestApps.idleUntil(() -> TaskManagerService.AutoKillNotice);
		assertEquals(Arrays.asList(A), TestApps.killed);
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals(killedToast(1), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void screenOffBlackListOnlyKillsTheScreenBlackListUnlessItIsEmpty() {
		sp.edit().putBoolean("setting_auto_kill_enable", true).putString("setting_auto_kill_delay_time", "0")
				.putBoolean("setting_screen_blackList_only", true).commit();
		startService();
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF)); // empty list: everything
		killedAfterWait(A, B);
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		TestApps.run(300, self, A, B);
		tmApp().getBlackList(0).add(B);
		// Cleared so the second wait sees this kill's notice, not the one left from the first.
		TaskManagerService.AutoKillNotice = false;
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		TestApps.idleUntil(() -> TaskManagerService.AutoKillNotice);
		assertEquals(Arrays.asList(B), TestApps.killed);
	}

	@Test
	public void screenOnBeforeTheDelayCancelsTheKill() {
		// A delay of "5" keeps the kill pending, so screen on arrives before it runs.
		sp.edit().putBoolean("setting_auto_kill_enable", true).putString("setting_auto_kill_delay_time", "5").commit();
		startService();
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertTrue(TaskManagerService.AutoKillScheduleStarted);
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertNull(TaskManagerService.sTimer); // cancelled
		assertFalse(TaskManagerService.AutoKillScheduleStarted || TaskManagerService.AutoKillStarted);
		assertEquals(Collections.emptyList(), TestApps.killed);
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void regularKillAlarmKillsThroughTheService() throws Exception {
		sp.edit().putBoolean("setting_regular_kill", true).commit();
		TaskManager.startRegularKill(app);
		// The alarm's broadcast must lead to exactly one service start, carrying
		// ACTION_REGULAR_KILL_TASKS.
		assertEquals(Arrays.asList(TaskManagerIntent.ACTION_REGULAR_KILL_TASKS), fire(TaskManagerIntent.ACTION_REGULAR_KILL));
		killedAfterWait(A, B);
		TestApps.idleUntil(() -> killedToast(2).equals(ShadowToast.getTextOfLatestToast()));
		// black list 1 only, when asked and not empty
		sp.edit().putBoolean("setting_regular_kill_blackList_only", true).commit();
		tmApp().getBlackList(1).add(A);
		// B goes into list 0, the screen list, not the regular one, so only A, which is in list 1,
		// is expected to die.
		tmApp().getBlackList(0).add(B);
		TestApps.run(300, self, A, B);
		fire(TaskManagerIntent.ACTION_REGULAR_KILL);
		killedAfterWait(A);
	}

	@Test
	public void bootStartsWhatTheSettingsSay() {
		sp.edit().putBoolean("setting_auto_kill_enable", true).putBoolean("setting_regular_kill", true)
				.putBoolean("setting_auto_kill_on_startup", true).putString("setting_auto_kill_on_startup_delay_time", "0")
				.putBoolean("setting_cpu_lagging_reminder", true).commit();
		List<String> starts = broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Boot must queue two starts with no action and then the startup kill start, in this
		// order.
		assertEquals(Arrays.asList(null, null, TaskManagerIntent.ACTION_STARTUP_KILL_TASKS), starts);
		assertEquals(Arrays.asList(A, B), TestApps.killed);
		assertNotNull(alarm(TaskManagerIntent.ACTION_REGULAR_KILL));
		assertNotNull(alarm(AlarmReceiver.ACTION_CPU_USAGE_MONITOR));
		// Notification id 0 is the ongoing one. It appears after boot while its setting is left
		// untouched.
		assertNotNull(notification(0));
	}

	@Test
	public void bootWithTheSettingsOffStartsNothingAndStartupKillUsesBlackList2() {
		// Only the notification is turned off explicitly; with nothing else set, boot queues no
		// service start at all.
		sp.edit().putBoolean("setting_notification_icon", false).commit();
		assertEquals(Collections.emptyList(), broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
		assertNull(alarm(TaskManagerIntent.ACTION_REGULAR_KILL));
		assertNull(alarm(AlarmReceiver.ACTION_CPU_USAGE_MONITOR));
		assertNull(notification(0));
		sp.edit().putBoolean("setting_auto_kill_on_startup", true).putString("setting_auto_kill_on_startup_delay_time", "0")
				.putBoolean("setting_startup_blackList_only", true).commit();
		// List 2 is the startup black list. With the startup black-list-only switch on, only B
		// dies and one kill is reported.
		tmApp().getBlackList(2).add(B);
		assertEquals(Arrays.asList(TaskManagerIntent.ACTION_STARTUP_KILL_TASKS), broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
		assertEquals(Arrays.asList(B), TestApps.killed);
		assertEquals(killedToast(1), ShadowToast.getTextOfLatestToast());
		// its notice follows the startup notice setting, not the screen-off one
		sp.edit().putBoolean("key_notice_startup", false).commit();
		ShadowToast.reset();
		TestApps.run(300, self, A, B);
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(Arrays.asList(B), TestApps.killed);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startupBlackListKillWaitsItsDelayWithoutHoldingBoot() {
		sp.edit().putBoolean("setting_auto_kill_on_startup", true).putString("setting_auto_kill_on_startup_delay_time", "3")
				.putBoolean("setting_startup_blackList_only", true).commit();
		tmApp().getBlackList(2).add(B);
		// The start is queued at boot, yet nothing is killed until the delay passes.
		assertTrue(broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)).contains(TaskManagerIntent.ACTION_STARTUP_KILL_TASKS));
		assertTrue(TestApps.killed.isEmpty());
		// B dies only after the 3 second delay passes on the main looper, so the boot broadcast
		// itself is not held.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(Arrays.asList(B), TestApps.killed);
		assertEquals(killedToast(1), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void widgetShowsIconAndFreeMemoryTapKillsAndRefreshFollowsTheScreen() throws InterruptedException {
		sp.edit().putBoolean("setting_widget_show_available_memory", true).commit();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(TaskManagerWidgetProvider.class, R.layout.appwidget_provider);
		// deliverStarts hands the service any start that adding the widget queued.
		deliverStarts();
		AvailableMemoryTimerTask refresh = TaskManagerWidgetProvider.savedAvailableMemoryTimerTask;
		assertTrue(refresh.isStarted());
		// The text is the 512 MB from setUp, padded with two spaces on each side.
		TestApps.idleUntil(() -> "  512M  ".equals(((TextView) widgets.getViewFor(id).findViewById(R.id.wiget_available_memroy)).getText().toString()));
		// the service relays screen off/on to the widget: the refresh stops, then a new one starts
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertFalse(refresh.isStarted());
		// The stopped task stays in the static field, so screen on can later be checked for a new
		// one.
		assertTrue(TaskManagerWidgetProvider.savedAvailableMemoryTimerTask == refresh);
		// nor does a widget update while the screen is off, reaching a new provider as the system
		// makes one per broadcast
		new TaskManagerWidgetProvider().onReceive(app, new Intent(TaskManagerIntent.ACTION_APPWIDGET_UPDATE));
		assertTrue(TaskManagerWidgetProvider.savedAvailableMemoryTimerTask == refresh);
		View widget = widgets.getViewFor(id);
		ImageView icon = widget.findViewById(R.id.widget_icon);
		Thread.sleep(100); // a refresh already running when stopped ends
		TestApps.idleUntil(() -> icon.getDrawable() != null);
		assertEquals(R.drawable.icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// While the screen is off, the memory text on the widget is blank.
		assertEquals("", ((TextView) widget.findViewById(R.id.wiget_available_memroy)).getText().toString());
		// a tap sends the widget's broadcast, which the service turns into a kill
		widget.findViewById(R.id.widget_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(TaskManagerIntent.ACTION_AUTO_KILL_TASKS), deliverStarts());
		killedAfterWait(A, B);
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// Screen on puts a new task in the field, and that task is started.
		assertNotSame(refresh, TaskManagerWidgetProvider.savedAvailableMemoryTimerTask);
		assertTrue(TaskManagerWidgetProvider.savedAvailableMemoryTimerTask.isStarted());
	}

	@Test
	public void notificationShowsBatteryAndFreeMemoryOrThePlainText() {
		startService();
		broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80));
		Notification n = notification(0);
		assertEquals(app.getString(R.string.app_manager_taskmanager_battery_life) + " 80%", shadowOf(n).getContentTitle().toString());
		// The free memory from Utils.getAvailableMemory is multiplied by 1024 * 1024 before
		// formatSize, so that figure is taken to be in MB.
		assertEquals(Utils.formatSize(Utils.getAvailableMemory(app) * 1024L * 1024L) + " " + app.getString(R.string.notification_title_mem_free),
				shadowOf(n).getContentText().toString());
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// With the new notification layout off, a screen-on broadcast makes the notification show
		// the plain app name and the disable text.
		sp.edit().putBoolean("setting_notification_newUI", false).commit();
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		n = notification(0);
		assertEquals(app.getString(R.string.app_name_pro), shadowOf(n).getContentTitle().toString());
		assertEquals(app.getString(R.string.notification_disable), shadowOf(n).getContentText().toString());
		// once destroyed, the service no longer follows the notification settings
		service.onDestroy();
		sp.edit().putBoolean("setting_notification_icon", false).commit();
		// After onDestroy, the service's receiver is no longer among those registered for screen
		// on.
		assertFalse(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).contains(service.broadcastReceiver));
	}

	void top(String table) throws IOException {
		// The table goes to the file named by the TOP_TABLE environment variable, which the test
		// run must set. The CPU samples below are taken from it.
		FileWriter w = new FileWriter(System.getenv("TOP_TABLE"));
		w.write(table);
		w.close();
	}

	static String topLine(int pid, int cpu, String name) {
		// One row in top's column layout: pid, 0, CPU percent, state, thread count, two sizes,
		// policy, a user built from the pid, then the process name.
		return String.format(" %5d  0  %2d%% S    12 500000K  40000K  fg u0_a%d   %s\n", pid, cpu, pid, name);
	}

	@Test
	public void cpuReminderCountsHighUseNotifiesAtTenAndTheDialogKills() throws Exception {
		sp.edit().putBoolean("setting_cpu_lagging_reminder", true).commit();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// A at 35% under a ":remote" process name still counts for A. B at 9% is under the bar,
		// this app at 50% is left out, and the last two names are not running apps.
		top("User 60%, System 5%, IOW 0%, IRQ 0%\n  PID PR CPU% S  #THR     VSS     RSS PCY UID      Name\n"
				+ topLine(1001, 35, A + ":remote") + topLine(1002, 9, B) + topLine(1003, 50, self)
				+ topLine(1004, 20, "com.example.gone") + topLine(1005, 30, "system_server"));
		SharedPreferences counts = app.getSharedPreferences(CpuUsageMonitor.PREF_KEY, Context.MODE_PRIVATE);
		// Ten samples, each adding one to A's stored count, for a count of 10.
		for (int i = 1; i <= 10; i++) {
			fire(AlarmReceiver.ACTION_CPU_USAGE_MONITOR);
		}
		// only the running app at 10 % or more, not this app, one count per sample
		assertEquals(Collections.singletonMap(A, 10), counts.getAll());
		assertNull(notification(1));
		fire(AlarmReceiver.ACTION_CPU_USAGE_MONITOR); // the next sample finds the stored count ten
		Notification n = notification(1);
		assertNotNull(n);
		// The notification opens HighCpuBoostDialog for A; its boost button kills A and finishes
		// the dialog.
		Intent dialog = shadowOf(n.contentIntent).getSavedIntent();
		HighCpuBoostDialog d = Robolectric.buildActivity(HighCpuBoostDialog.class, dialog).setup().get();
		assertEquals("Alpha", ((TextView) d.findViewById(R.id.app_title)).getText().toString());
		d.findViewById(R.id.boost_button).performClick();
		assertEquals(Arrays.asList(A), TestApps.killed);
		assertTrue(d.isFinishing());
		// a sample below 10 % drops the count
		top(topLine(1001, 5, A));
		fire(AlarmReceiver.ACTION_CPU_USAGE_MONITOR);
		assertEquals(Collections.emptyMap(), counts.getAll());
	}

	@Test
	public void selfCheckInTheBackgroundSchedulesTheServiceStart() throws Exception {
		Intent check = new Intent(app, AlarmReceiver.class).setAction(AlarmReceiver.ACTION_SELF_CHECK);
		TaskManager.scheduleCheckSelf(app);
		// Sent while the app is not in the foreground, the check removes its own alarm and kills
		// this process. The start-service alarm it leaves starts the service with no action.
		app.sendBroadcast(check);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(alarm(AlarmReceiver.ACTION_SELF_CHECK));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals(Arrays.asList((String) null), fire(AlarmReceiver.ACTION_START_SERVICE));
		// in the foreground nothing changes
		TaskManager.removeStartServiceSchedule(app);
		TaskManager.scheduleCheckSelf(app);
		((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses().get(0).importance =
				ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		app.sendBroadcast(check);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(alarm(AlarmReceiver.ACTION_SELF_CHECK));
		assertNull(alarm(AlarmReceiver.ACTION_START_SERVICE));
	}
}
