package mobi.rennovik.taskmanagerpro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

import mobi.rennovik.common.app.AppInfo;
import mobi.rennovik.common.app.IconCache;

/**
 * The new main screen: the running apps with a kill button, the settings in a drawer and the
 * addons panel over the list.
 */
public class TaskManagerActivityV3 extends ActionBarActivity implements
		AddonFragment.OnFragmentClosedListener {

	public static final int REFRESH_ID = Menu.FIRST;
	public static final int ADDONS_ID = Menu.FIRST + 1;
	public static final int UNINSTALL_ID = Menu.FIRST + 2;
	public static final int SETTING_ID = Menu.FIRST + 3;
	public static final int HELP_ID = Menu.FIRST + 4;
	public static final int FEEDBACK_ID = Menu.FIRST + 5;
	public static final int FOLLOW_US_ID = Menu.FIRST + 6;
	public static final int MORE_APPS_ID = Menu.FIRST + 7;
	public static final int EXIT_ID = Menu.FIRST + 8;

	private CachedList mIgnoreList;
	private CachedList mWhiteList;
	private IconCache mIconCache;
	private TaskManager mTaskManager;

	private ListView mTasksListView;
	private TextView mFreeMemoryText;
	private Button mKillSelectedTasksButton;
	private TaskListAdapter mTaskListAdapter;
	private ListTasksAsyncTask mListTask;

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;

	private AddonFragment mAddonFragment;
	private boolean mLastNewUIFlag;

	private Handler mHandler = new Handler();

	/**
	 * Registered only while the addon panel is shown, and passes package changes on to it.
	 */
	private BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String pkg = intent.getData().getSchemeSpecificPart();
			String action = intent.getAction();
			if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				mAddonFragment.onPackageAdded(pkg);
			} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
				mAddonFragment.onPackageRemoved(pkg);
			} else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
				mAddonFragment.onPackageReplaced(pkg);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TaskManagerApplication app = (TaskManagerApplication) getApplication();
		mIconCache = app.getIconCache();
		mIgnoreList = app.getIgnoreList();
		mWhiteList = app.getWhiteList();

		setContentView(R.layout.task_manager_v3);

		mFreeMemoryText = (TextView) findViewById(R.id.v3_free_memory);
		mTasksListView = (ListView) findViewById(R.id.v3_task_list);
		mKillSelectedTasksButton = (Button) findViewById(R.id.v3_kill_button);

		mTaskListAdapter = new TaskListAdapter(this, new ArrayList<AppInfo>(),
				R.layout.task_list_item_v3);
		mTasksListView.setAdapter(mTaskListAdapter);

		mTasksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				toogleItemChecked(mTaskListAdapter.getItem(position));
			}
		});

		mKillSelectedTasksButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				killSelectedTasks();
				if (SettingActivity.shouldExitAfterKill(TaskManagerActivityV3.this)) {
					finish();
				}
			}
		});

		// The same action bar set-up AddonFragment restores when it closes.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(true);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.v3_drawer_layout);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.string.v3_drawer_open, R.string.v3_drawer_close);
		mDrawerLayout.addDrawerListener(mDrawerToggle);

		// After a rebuild the fragment manager brings the addon panel back: it is the one shown.
		mAddonFragment = (AddonFragment) getSupportFragmentManager().findFragmentByTag(AddonFragment.TAG);
		if (mAddonFragment != null) {
			mAddonFragment.setOnFragmentClosedListener(this);
			registerPackageReceiver();
		}

		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(R.id.v3_drawer_settings, new DrawerSettingsFragment())
					.commit();
		}

		Utils.enableNotification(this);
		showAvailableMemory();

		// Saved so onResume can tell whether the UI setting changed while away.
		mLastNewUIFlag = !SettingActivity.useOldUI(this);

		if (SettingActivity.enableAutoKill(this)) {
			TaskManagerService.startService(this);
		}

		TaskManager.startRegularKill(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (Utils.isGTAndroidV16()) {
			boolean newUIFlag = !SettingActivity.useOldUI(this);
			// The UI setting changed: StartupActivity picks the screen again.
			if (mLastNewUIFlag != newUIFlag) {
				finish();
				Intent intent = new Intent();
				intent.setClass(this, StartupActivity.class);
				startActivity(intent);
				return;
			}
		}

		// The list is read again each time the screen comes back, unless a listing still runs.
		if (mListTask == null) {
			listTasks();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mAddonFragment != null) {
			unregisterReceiver(mPackageReceiver);
			mAddonFragment = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Utils.setLocale(this);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Everything is in group 0, which AddonFragment hides while it is shown.
		menu.add(0, REFRESH_ID, 0, R.string.menu_refresh);
		menu.add(0, ADDONS_ID, 1, R.string.addons);
		menu.add(0, UNINSTALL_ID, 2, R.string.menu_uninstall);
		menu.add(0, SETTING_ID, 3, R.string.menu_setting);
		menu.add(0, HELP_ID, 4, R.string.menu_help);
		menu.add(0, FEEDBACK_ID, 5, R.string.feedback);
		menu.add(0, FOLLOW_US_ID, 6, R.string.v3_menu_follow_us);
		menu.add(0, MORE_APPS_ID, 7, R.string.v3_menu_more_apps);
		menu.add(0, EXIT_ID, 8, R.string.v3_menu_exit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While the addon panel is shown the toggle is disabled and Home goes on to the panel.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		switch (item.getItemId()) {
		case REFRESH_ID:
			listTasks();
			return true;
		case ADDONS_ID:
			toogleAddOn();
			return true;
		case UNINSTALL_ID:
			startActivity(new Intent(this, UninstallerActivityV2.class));
			return true;
		case SETTING_ID:
			startActivity(new Intent(this, SettingActivity.class));
			return true;
		case HELP_ID:
			startActivity(new Intent(this, UserGuideActivity.class));
			return true;
		case FEEDBACK_ID:
			startActivity(new Intent(this, FeedBackActivity.class));
			return true;
		case FOLLOW_US_ID:
			startActivity(new Intent(this, FollowUsActivity.class));
			return true;
		case MORE_APPS_ID:
			startActivity(new Intent(this, ViewMoreActivity.class));
			return true;
		case EXIT_ID:
			finish();
			if (SettingActivity.enableExitCompletely(this)) {
				Utils.disableNotification(this);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the addon panel over the list, or removes it when it is shown.
	 */
	public void toogleAddOn() {
		if (mAddonFragment == null) {
			mAddonFragment = AddonFragment.newInstance();
			mAddonFragment.setOnFragmentClosedListener(this);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.v3_addon_container, mAddonFragment, AddonFragment.TAG)
					.commit();
			registerPackageReceiver();
		} else {
			getSupportFragmentManager().beginTransaction().remove(mAddonFragment).commit();
			mAddonFragment = null;
			unregisterReceiver(mPackageReceiver);
		}
	}

	private void registerPackageReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addDataScheme("package");
		registerReceiver(mPackageReceiver, filter);
	}

	@Override
	public void setDrawerToggleStatus(boolean newStatus) {
		mDrawerToggle.setDrawerIndicatorEnabled(newStatus);
		if (newStatus) {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} else {
			mDrawerLayout.closeDrawer(GravityCompat.START);
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	public void showAvailableMemory() {
		mFreeMemoryText.setText(getString(R.string.available_memory,
				Utils.getAvailableMemory(this)));
	}

	/**
	 * Clears the list and fills it again as the running apps are found.
	 */
	public void listTasks() {
		mTaskListAdapter.clear();
		mListTask = new ListTasksAsyncTask();
		mListTask.execute();
		showAvailableMemory();
	}

	/**
	 * As the old screen: this app's own package is killed last, after the others are gone.
	 */
	public void killSelectedTasks() {
		boolean isKillSelf = false;

		for (int i = 0; i < mTaskListAdapter.getCount(); i++) {
			AppInfo info = mTaskListAdapter.getItem(i);
			String packageName = info.getPackageName();
			if (info.isSelected()) {
				if (packageName.equals(getPackageName())) {
					isKillSelf = true;
				} else {
					TaskManager.killTask(this, packageName);
					mTaskListAdapter.remove(i);
					i--;
				}
			}
		}

		if (isKillSelf) {
			if (Utils.isGEAndroidV22()) {
				TaskManager.killSelf(this);
			} else {
				TaskManager.killTask(this, getPackageName());
			}
		}

		mTaskListAdapter.notifyDataSetChanged();
		showAvailableMemory();
		// The memory freed by the kills shows up a moment later.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				showAvailableMemory();
			}
		}, 1000);
	}

	/**
	 * A ticked app is killed; an unticked one is kept in the white list.
	 */
	private void toogleItemChecked(AppInfo item) {
		boolean isSelected = !item.isSelected();
		item.setSelected(isSelected);
		String packageName = item.getPackageName();

		if (isSelected) {
			mWhiteList.remove(packageName);
		} else {
			mWhiteList.add(packageName);
		}

		mTaskListAdapter.notifyDataSetChanged();
	}

	/**
	 * Lists the running apps on a background thread and adds each one on the UI thread.
	 */
	class ListTasksAsyncTask extends AsyncTask<Void, AppInfo, Void> implements
			TaskManager.TaskListEventListener {

		@Override
		protected Void doInBackground(Void... params) {
			if (mTaskManager == null) {
				mTaskManager = TaskManager.getInstance(TaskManagerActivityV3.this,
						mIgnoreList, mWhiteList);
			}
			mTaskManager.listRunningTasks(this, false, mIconCache);
			return null;
		}

		@Override
		public void onTaskListed(AppInfo appInfo) {
			publishProgress(appInfo);
		}

		@Override
		protected void onProgressUpdate(AppInfo... infos) {
			for (AppInfo info : infos) {
				// This app stays at the top of the list.
				if (info.isCurrentApp()) {
					mTaskListAdapter.add(info, 0);
				} else {
					mTaskListAdapter.add(info);
				}
			}
			mTaskListAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mListTask == this) {
				mListTask = null;
			}
			showAvailableMemory();
		}
	}

	/**
	 * The drawer's settings: the preferences other parts of the app read, plus rows that open the
	 * black lists and the notification dialog. A change takes effect here at once.
	 */
	public static class DrawerSettingsFragment extends PreferenceFragment implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		/** Keys of the "black list only" switches, indexed by their black list (0, 1, 2). */
		static final String[] BLACK_LIST_ONLY_KEYS = { "setting_screen_blackList_only",
				"setting_regular_kill_blackList_only", "setting_startup_blackList_only" };

		/** Keys of the rows that open the black lists, indexed the same way. */
		static final String[] BLACK_LIST_KEYS = { "v3_black_list_screen",
				"v3_black_list_regular", "v3_black_list_startup" };

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.drawer_settings);

			for (int i = 0; i < BLACK_LIST_KEYS.length; i++) {
				final int flag = i;
				findPreference(BLACK_LIST_KEYS[i]).setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener() {
							public boolean onPreferenceClick(Preference preference) {
								// The intent flags pick the black list BlackListActivity edits.
								Intent intent = new Intent(getActivity(), BlackListActivity.class);
								intent.setFlags(flag);
								startActivity(intent);
								return true;
							}
						});
			}

			findPreference("v3_notification_show_data").setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							startActivity(new Intent(getActivity(), ShowDateNotifiDialog.class));
							return true;
						}
					});
		}

		@Override
		public void onResume() {
			super.onResume();
			getPreferenceManager().getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onPause() {
			super.onPause();
			getPreferenceManager().getSharedPreferences()
					.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
			Activity activity = getActivity();
			Utils.log("drawer setting changed: " + key);

			if ("setting_auto_kill_enable".equals(key)) {
				if (SettingActivity.enableAutoKill(activity)) {
					TaskManagerService.startService(activity);
				}
			} else if ("setting_regular_kill".equals(key)
					|| "setting_regular_kill_frequency".equals(key)) {
				// Cleared first, as after a boot, so a new frequency is scheduled again.
				SettingActivity.setRegularKillRunningStatus(activity, false);
				TaskManager.startRegularKill(activity);
			} else if ("setting_cpu_lagging_reminder".equals(key)) {
				if (SettingActivity.enableCPULaggingReminder(activity)) {
					CpuUsageMonitor.start(activity);
				} else {
					CpuUsageMonitor.stop(activity);
				}
			} else if ("setting_notification_icon".equals(key)) {
				if (SettingActivity.enableNotification(activity)) {
					Utils.enableNotification(activity);
				} else {
					Utils.disableNotification(activity);
				}
			} else {
				for (int i = 0; i < BLACK_LIST_ONLY_KEYS.length; i++) {
					// Turned on while its black list is empty: the kill still covers every app.
					if (BLACK_LIST_ONLY_KEYS[i].equals(key)
							&& SettingActivity.enableKillBlackListOnly(activity, key)
							&& SettingActivity.enableBlackListEmpty(activity, i)) {
						Toast.makeText(activity, R.string.v3_black_list_empty,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
}
