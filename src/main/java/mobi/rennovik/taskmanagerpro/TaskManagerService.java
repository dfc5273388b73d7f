/*
 * Runs task-kill passes in response to screen changes, app startup, widget clicks and periodic
 * requests. Screen on/off broadcasts come in through a runtime receiver, which sends each action
 * back into onStart through startService. Screen-off schedules a delayed kill on a Timer, and
 * screen-on cancels a kill that has not yet run. Screen-on also shows a toast with the count from
 * the last finished kill. The static volatile flags carry this state between the timer thread and
 * later onStart calls. Kill routines that report their own count call showAutoKillNotice, which
 * posts the toast through mHandler.
 */
package mobi.rennovik.taskmanagerpro;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/*
 * Service for all task manager functions, like auto kill services etc.
 * 
 */
public class TaskManagerService extends Service implements TaskManager.AutoKillEventListener {

	private static final String TAG = "TaskManagerService";

	/**
	 * Taken from the application in onCreate and passed to every kill that is not black-list-only.
	 */
	private CachedList mWhiteList;
	private CachedList mIgnoreList;
	private TaskManagerApplication app;

	/**
	 * These statics carry auto-kill state between the delayed timer task and later screen-on
	 * starts. The timer thread writes them and onStart reads them, so they are volatile.
	 */
	public static volatile boolean AutoKillNotice = false;
	/**
	 * Count from the last full screen-off kill. The black-list branch leaves it at 0, so only a
	 * full kill produces the screen-on toast.
	 */
	public static volatile int AutoKillNumber = 0; 
	/**
	 * True from a successful schedule until the task runs or screen-on cancels it, and it tells
	 * screen-on that sTimer holds a pending kill.
	 */
	public static volatile boolean AutoKillScheduleStarted = false;
	/**
	 * Stops a second screen-off from scheduling another timer while one is already pending.
	 */
	public static volatile boolean AutoKillStarted = false;
	public static TaskManagerService sInstance;
	private PowerManager.WakeLock mWakeLock;
	public static Timer sTimer;
	/**
	 * Last battery level read: -1 from the receiver when the extra is missing, 0 from
	 * registBatteryChangeReceiver's default.
	 */
	public static int sBatteryUsage = 0;

	public final static int SHOW_AUTO_KILL_NOTICE_MSG_ID = 1048577;
	/**
	 * Created with the service, so it runs on the thread that builds the service.
	 * showAutoKillNotice can be called from timer or worker threads, and routing through here
	 * shows the toast from that thread.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case SHOW_AUTO_KILL_NOTICE_MSG_ID:
				// Boxed Integer placed in obj by showAutoKillNotice.
				int nKilled = (Integer)msg.obj;
				Toast.makeText(TaskManagerService.this, 
						getString(R.string.toast_task_killed, 
								nKilled, TaskManager.getAvailableMemory(TaskManagerService.this)), 
								Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Battery changes only refresh the notification. Every other action, in practice screen on or
	 * off, starts this service again with the same action so onStart does the work.
	 */
	public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@SuppressLint("Wakelock")
		@Override
		public void onReceive(Context context, Intent intent) {
			if(Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())){
				if (SettingActivity.enableNotificationShowData(context)) {
					PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
					sBatteryUsage = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					// While the screen is off, the level is stored but the notification is not
					// redrawn.
					if (pm.isScreenOn()) {
						Utils.enableNotification(context);
					}
				}
			} else {
				startService(context, intent.getAction());
			}
		}
	};

	/**
	 * Screen on/off broadcasts reach only receivers registered in code, so this registration is
	 * what feeds the screen branches of onStart.
	 */
	public void startReceive() {
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		if (SettingActivity.enableNotificationShowData(getApplicationContext())) {
			intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		}
		registerReceiver(broadcastReceiver, intentFilter);
	}

	public void stopReceive() {
		unregisterReceiver(broadcastReceiver);
	}

	public void registBatteryChangeReceiver() {
		// Unregisters first so the same receiver is not registered twice under two filters.
		unregisterReceiver(broadcastReceiver);
		try
		{
			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// A null receiver registers nothing and returns the last sticky battery intent, so the
			// level is known before the next change arrives.
			Intent batteryStatus = getApplicationContext().registerReceiver(null, intentFilter);
			if (batteryStatus != null) {
				int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				sBatteryUsage = level;
			}
		}

		catch (Exception e) {
		}

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(broadcastReceiver, intentFilter);
	}

	public void unregistBatteryChangeReceiver() {
		// Re-registers with the screen actions only, dropping battery updates.
		unregisterReceiver(broadcastReceiver);
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The cast requires the application class to be TaskManagerApplication.
		app = (TaskManagerApplication) getApplication();
		mIgnoreList = app.getIgnoreList();
		mWhiteList = app.getWhiteList();
		sInstance = this;
		startReceive();
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// Partial lock keeps the CPU running. onStart acquires it with timeouts only, so it
		// releases itself.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		// Kept in a field because SharedPreferences does not hold a strong reference to its
		// listeners, and onDestroy needs the same object to unregister it.
		if(listener == null) {
			SharedPreferences sprfs = PreferenceManager.getDefaultSharedPreferences(this);
			listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

				@Override
				public void onSharedPreferenceChanged(
						SharedPreferences prefs, String key) {
					// Both notification keys turn battery updates on or off. Turning on also
					// depends on a second setting, which differs between the two keys.
					if(key.equals("setting_notification_icon")){
						if(prefs.getBoolean(key, false)){
							if (SettingActivity.enableNotificationShowData(TaskManagerService.this)) {
								registBatteryChangeReceiver();
							}
						} else {
							unregistBatteryChangeReceiver();
						}
					} else if(key.equals("setting_notification_newUI")){
						if(prefs.getBoolean(key, false)){
							if (SettingActivity.enableNotification(TaskManagerService.this)) {
								registBatteryChangeReceiver();
							}
						} else {
							unregistBatteryChangeReceiver();
						}
					}
				}

			};
			sprfs.registerOnSharedPreferenceChangeListener(listener);
		}
	}
	private SharedPreferences.OnSharedPreferenceChangeListener listener = null;

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A null intent or a start without an action does nothing beyond keeping the service
		// alive.
		if (intent != null && intent.getAction() != null) {
			// kill tasks if screen off
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				// schedule the auto kill after the configured delay
				if (SettingActivity.enableAutoKill(this) && Utils.isCallStateIdle(this)) {
					if (AutoKillStarted == false) {
						// The 10-second timeout releases the lock without any explicit release
						// call.
						mWakeLock.acquire(10000); //10 s
						AutoKillStarted = true;
						// Delay is in seconds and is multiplied by 1000 at schedule, e.g. 30
						// becomes 30000 ms.
						int delayTime = SettingActivity.getAutoKillDelayTime(this);
						sTimer = new Timer();
						// Local copy lets the task cancel its own timer even if screen-on replaces
						// or nulls sTimer.
						final Timer timer = sTimer;
						try {
							sTimer.schedule(new TimerTask() {
								@Override
								public void run() {
									CachedList blackList = app.getBlackList(0);
									// The black-list kill shows its own notice with the count killed.
									AutoKillNumber = 0;
									// Kills only the black list when that setting is on and the
									// list is non-empty. Otherwise it runs a full kill and keeps
									// the count for the next screen-on toast.
									if (SettingActivity.enableKillBlackListOnly(TaskManagerService.this, "setting_screen_blackList_only") && blackList.getCachedList().size() != 0) {
										TaskManager.autoKill(TaskManagerService.this, 
												blackList, 
												SettingActivity.enableShowAutoKillNotice(TaskManagerService.this), 
												100,
												TaskManagerService.this);
									} else {
										TaskManager taskManager = TaskManager.getInstance(TaskManagerService.this, 
												mIgnoreList, mWhiteList);
										AutoKillNumber = taskManager.autoKillTasks();
									}
									// Resets both guards so the next screen-off can schedule
									// again.
									AutoKillNotice = true;
									AutoKillScheduleStarted = false;
									AutoKillStarted = false;     
									// Ends the timer's thread now that its one task has run.
									timer.cancel();
								}
							}, delayTime * 1000);
							// Set only after schedule returns. If schedule throws, the catch
							// clears AutoKillStarted so a later screen-off can retry.
							AutoKillScheduleStarted = true;
						} catch(IllegalStateException e) {
							e.printStackTrace();
							AutoKillStarted = false;
						}
					}
				}
				// Relays screen-off as the app's own broadcast, whatever the auto-kill settings,
				// so the widget provider can react.
				Intent screenOff = new Intent(TaskManagerIntent.ACTION_SCREEN_OFF);
				sendBroadcast(screenOff);
				// Cancel the screen on timer
			} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				Utils.enableNotification(this);
				if (SettingActivity.enableAutoKill(this)) {
					mWakeLock.acquire(5000); //5 s
					// Cancels a kill still waiting on its delay and clears both flags. Purge drops
					// the cancelled task from the timer's queue.
					if (AutoKillScheduleStarted) {
						sTimer.cancel();
						AutoKillScheduleStarted = false;
						sTimer.purge();
						sTimer = null;
						AutoKillStarted = false;
					}
				}
				if (SettingActivity.enableAutoKill(this)) {
					if (SettingActivity.enableShowAutoKillNotice(this) 
							&& Utils.isCallStateIdle(this)) {
						// Shows the toast once and then zeroes the count. If a call is active,
						// AutoKillNotice stays true and a later screen-on shows it.
						if (AutoKillNotice && AutoKillNumber > 0) {
							AutoKillNotice = false;
							Toast.makeText(this, getString(R.string.toast_task_killed, 
									AutoKillNumber, 
									TaskManager.getAvailableMemory(this)), 
									Toast.LENGTH_SHORT).show();
							AutoKillNumber = 0;
						}
					}     
				}
				Intent screenOn = new Intent(TaskManagerIntent.ACTION_SCREEN_ON);
				sendBroadcast(screenOn);
			} else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) 
					|| Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
				// package changes need no handling here
			} else if (TaskManagerIntent.ACTION_STARTUP_KILL_TASKS.equals(intent.getAction())) {
				if (Utils.isCallStateIdle(this)) {
					// Seconds to milliseconds, e.g. 5 becomes 5000, passed to autoKill as its
					// delay.
					int delayTime = SettingActivity.getAutoKillOnStartupDelayTime(this) * 1000;
					CachedList blackList = app.getBlackList(2);
					if (SettingActivity.enableKillBlackListOnly(this, "setting_startup_blackList_only") && blackList.getCachedList().size() != 0) {
						TaskManager.autoKill(this, 
								blackList,
								SettingActivity.enableShowStartupKillNotice(this), 
								delayTime, 
								this);
					} else {
						TaskManager.autoKill(this, mIgnoreList, mWhiteList, delayTime);
					}
				}
			} else if (TaskManagerIntent.ACTION_AUTO_KILL_TASKS.equals(intent.getAction())) {
				// manual click the widget to kill tasks
				Thread thread = new Thread() {
					@Override
					public void run() {
						CachedList blackList = app.getBlackList(0);
						if (SettingActivity.enableKillBlackListOnly(TaskManagerService.this, "setting_screen_blackList_only") && blackList.getCachedList().size() != 0){
							TaskManager.autoKill(TaskManagerService.this, 
									blackList,
									SettingActivity.enableShowAutoKillNotice(TaskManagerService.this),
									100,
									TaskManagerService.this);
						} else {
							TaskManager.autoKill(TaskManagerService.this, 
									mIgnoreList, 
									mWhiteList,
									true,
									300,
									TaskManagerService.this);
						}
					}
				};
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.start();
			} else if (TaskManagerIntent.ACTION_REGULAR_KILL_TASKS.equals(intent.getAction())) {
				if (Utils.isCallStateIdle(this)) {
					Thread thread = new Thread() {
						@Override
						public void run() {
							// The black-list lookup and both kills need the application set in
							// onCreate.
							if (app != null){
								CachedList blackList = app.getBlackList(1);
								if (SettingActivity.enableKillBlackListOnly(TaskManagerService.this, "setting_regular_kill_blackList_only") && blackList.getCachedList().size() != 0){
									TaskManager.autoKill(TaskManagerService.this, 
											blackList, 
											SettingActivity.enableShowRegularKillNotice(TaskManagerService.this),
											100, 
											TaskManagerService.this);
								} else {
									TaskManager.autoKill(TaskManagerService.this, 
											mIgnoreList, 
											mWhiteList,
											SettingActivity.enableShowRegularKillNotice(TaskManagerService.this),
											100,
											TaskManagerService.this);
								}
							}
						}
					};
					thread.setPriority(Thread.MIN_PRIORITY);
					thread.start();
				}
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with startReceive and the preference listener in onCreate.
		stopReceive();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(listener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * A start with no action only creates the service, which registers its receivers in onCreate.
	 */
	public static void startService(Context context) {
		Intent intent = new Intent(context, TaskManagerService.class);
		context.startService(intent);
	}

	public static void startService(Context context, String actionName) {
		Intent intent = new Intent(context, TaskManagerService.class);
		intent.setAction(actionName);
		context.startService(intent);
	}

	public static void stopService(Context context) {
		Intent intent = new Intent(context, TaskManagerService.class);
		context.stopService(intent);
	}

	@Override
	public void showAutoKillNotice(int nKilled) {
		// Called by the kill routines, possibly off the handler's thread. It hands the count to
		// mHandler as a boxed Integer.
		Message msg = mHandler.obtainMessage(SHOW_AUTO_KILL_NOTICE_MSG_ID);
		msg.obj = nKilled;
		msg.sendToTarget();
	}
}
