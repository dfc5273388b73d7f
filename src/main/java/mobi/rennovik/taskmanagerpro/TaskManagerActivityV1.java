/*
 * Shows the running apps in a checkable list, kills the selected ones and shows available memory
 * and battery level in the window title. onCreate builds the views, starts the first listing and
 * registers for battery broadcasts; listing runs in ListRunningTasksAsyncTask, whose background
 * callbacks post each AppInfo to mHandler so every change to the adapter happens on the main
 * thread. mHandler is the hub: battery, update-checker, tips, list and refresh-flag events all
 * arrive as messages and are applied there. The selected state of each AppInfo is mirrored into
 * mWhiteList, where deselected packages are added and selected ones removed, and onPause and
 * onResume manage alarm schedules for the free build.
 */
package mobi.rennovik.taskmanagerpro;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.aduwant.ads.sdk.CheckUpdateTask;
import com.aduwant.ads.sdk.CheckerEventListener;
import com.aduwant.ads.sdk.RecommendApp;
import com.aduwant.ads.sdk.RecommendAppActivity;
import com.aduwant.ads.sdk.VersionChecker;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobi.rennovik.common.app.AppInfo;
import mobi.rennovik.common.app.AppManager;
import mobi.rennovik.common.app.IconCache;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskManagerActivityV1 extends Activity {

	private static final String TAG = "TaskManagerActivity";

	/**
	 * Menu item ids, consecutive from Menu.FIRST; the order argument passed in onCreateOptionsMenu
	 * decides where each item is shown, not these values.
	 */
	public static final int SETTING_ID = Menu.FIRST;

	public static final int HELP_ID = Menu.FIRST + 1;

	public static final int INFO_ID = Menu.FIRST + 2;

	public static final int UPDATE_ID = Menu.FIRST + 3;

	public static final int UNINSTALL_ID = Menu.FIRST + 4;

	public static final int EXIT_ID = Menu.FIRST + 5;

	public static final int SERVICE_ID = Menu.FIRST + 6;

	public static final int FEEDBACK_ID = Menu.FIRST + 7;

	public static final int FEATURED_APPS_ID = Menu.FIRST + 8;

	public static final int REFRESH_ID = Menu.FIRST + 9;

	public static final int HIAPK_MARKET_ID = Menu.FIRST + 10;

	/**
	 * Message codes for mHandler; they are distinct from the menu ids and from the SettingActivity
	 * updater codes and 258 that share the same switch.
	 */
	public static final int AUTO_UPDATE_AVAILABLE_MEMORY = 0x10004;

	public static final int AUTO_UPDATE_TASK_LIST = 0x10005;

	public static final int START_FEEDBACK = 0x10006;

	public static final int LOAD_AD_OK = 0x10007;
	
	public static final int LOAD_AD_FAILED = 0x10008;
	
	public static final int HIDE_TIPS_MSG_ID = 0x10009;
	
	public static final int SHOW_RECOMMEND_APP_MSG_ID = 0x10010;
	
	public static final int ADD_APP_TO_LIST = 0x10011;
	
	public static final int SET_REFRESH_FLAG = 0x10012;
	
	public static final int UPDATE_BATTERY = 0x10013;
	
	public static final int LOAD_APP_RAM_FINISHED = 0x10014;
	
	public static final int REMOVE_APP_FROM_LIST = 0x10015;
	
	private static final String KEY_TIPS_SHOW_TIMES = "tips_show_times";

	private Context mContext;

	private ListView mTasksListView;

	private Button mKillSelectedTasksButton;

	private CheckBox mSelectAllCheckBox;

	private TaskListAdapter mTaskListAdapter = null;

	VersionChecker mChecker;

	private CachedList mIgnoreList;

	private CachedList mWhiteList;
	
	/**
	 * Last battery level from ACTION_BATTERY_CHANGED; -1 means none received yet, and
	 * showAvailableMemory then leaves the battery part out of the title.
	 */
	private int mBatteryLeft = -1;

	TextView mBatteryText;

	TextView mFreeMemoryText;

	ImageButton mSettingButton;

	TextView mTaskTitle;

	public ProgressDialog progressDialog;

	private IconCache mIconCache;

	private LinearLayout mTipsLinearLayout;

	/**
	 * UI mode at creation time; onResume compares it with the current setting to decide whether to
	 * restart through StartupActivity.
	 */
	private boolean mLastNewUIFlag;
	
	/**
	 * False while a listing is running and true once it has finished, set through SET_REFRESH_FLAG
	 * messages from ListRunningTasksAsyncTask; onResume and the refresh menu item only relist when
	 * it is true.
	 */
	private boolean mShouldRefreshInResume = false;

	private TaskManager mTaskManager = null;

	ActivityManager mActivityManager = null;

	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, so the adapter, views and flags are only touched here even
			// when the message came from a background thread.
			switch (msg.what) {

			// An update is available.
			case SettingActivity.MSG_UPDATER_UPDATE_AVAILABLE: {
				if (!isFinishing()) {
					Utils.bringUserToUpdate(TaskManagerActivityV1.this, msg);
				}
			}
				break;
			// No update is available.
			case SettingActivity.MSG_UPDATER_NO_UPDATE: {
				if (!isFinishing()) {
					Utils.noticeNoUpdate(TaskManagerActivityV1.this);
				}

			}
				break;

			// Data fetched from the version checker.
			case 258:
				// Each key is read and stored on its own, so a bad or missing value for one key
				// does not stop the others from being saved.
				if (msg.obj != null) {
					JSONObject jsonObject = (JSONObject) msg.obj;
					if (jsonObject.has("keywords")) {
						try {
							String adKeyword = jsonObject.getString("keywords");
							// Blank or whitespace-only keywords are ignored, keeping the
							// previously stored preference.
							if (!adKeyword.trim().equals("")) {
								Utils.putDefaultPreference(
										TaskManagerActivityV1.this,
										Utils.KEY_AD_KEYWORDS, adKeyword);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					
					if (jsonObject.has("keywords2")) {
						try {
							String ad2Keyword = jsonObject.getString("keywords2");
							if (!ad2Keyword.trim().equals("")) {
								Utils.putDefaultPreference(
										TaskManagerActivityV1.this,
										Utils.KEY_AD2_KEYWORDS, ad2Keyword);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					
					if (jsonObject.has("ad_type")){
						
						try {
							// The value is trimmed before parsing: " 3 " stores 3, while "abc"
							// throws NumberFormatException and nothing is stored.
							int adType = Integer.parseInt(jsonObject.getString("ad_type").trim());
							Utils.putDefaultPreference(
									TaskManagerActivityV1.this,
									Utils.KEY_AD_TYPE, adType);

						} catch (JSONException e) {
							e.printStackTrace();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}

				break;
			
			case AUTO_UPDATE_AVAILABLE_MEMORY:
				showAvailableMemory();
				break;
			case START_FEEDBACK:
				Utils.sendFeedback(TaskManagerActivityV1.this, mIgnoreList, mWhiteList, false);
				break;
				
			case HIDE_TIPS_MSG_ID:
				if (mTipsLinearLayout != null){
					mTipsLinearLayout.setVisibility(View.GONE);
				}				
				break;
				
			case SHOW_RECOMMEND_APP_MSG_ID:
				if (msg.obj != null){
					RecommendApp recommendApp = (RecommendApp)msg.obj;
					Intent intent = new Intent(TaskManagerActivityV1.this, RecommendAppActivity.class);
					intent.putExtra("recommend_app", recommendApp);
					startActivity(intent);
				}			
				break;
				
			case ADD_APP_TO_LIST:
				if (msg.obj != null && mTaskListAdapter != null){
					AppInfo info = (AppInfo) msg.obj;
					// The current app goes to index 0 so it stays at the top; all others are
					// appended in the order they are listed.
					if (info.isCurrentApp()){
						mTaskListAdapter.add(info, 0);
					}else{
						mTaskListAdapter.add(info);
					}
					mTaskListAdapter.notifyDataSetChanged();
				}
				break;
			case SET_REFRESH_FLAG:
				// arg1 is 0 from onPreExecute and 1 from onPostExecute; any non-zero value enables
				// refresh.
				int res = msg.arg1;
				if(res != 0){
					mShouldRefreshInResume = true;
				}else{
					mShouldRefreshInResume = false;
				}
				break;
			case UPDATE_BATTERY:
				showAvailableMemory();
				break;
			case LOAD_APP_RAM_FINISHED:
				if(mTaskListAdapter != null){
					// Apps reported by the listing step are taken off the list in one call.
					List<AppInfo> removedApps = (List<AppInfo>)msg.obj;
					mTaskListAdapter.removeApps(removedApps);
				}
				break;
			case REMOVE_APP_FROM_LIST:
				if(mTaskListAdapter != null){
					AppInfo info = (AppInfo)msg.obj;
					mTaskListAdapter.remove(info);
				}
				break;
			}
			super.handleMessage(msg);
		}

	};
	
	public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				// EXTRA_LEVEL is stored as delivered, for example 57, and UPDATE_BATTERY then
				// rebuilds the title with it.
				mBatteryLeft = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);			
				// The title update goes through the handler, so the text is set from the main
				// thread's message queue.
				mHandler.obtainMessage(UPDATE_BATTERY).sendToTarget(); 
            }
		}
	};

	/**
	 * The checker may call these from its own thread, so each callback only wraps its data in a
	 * message for mHandler; the last two callbacks do nothing.
	 */
	private CheckerEventListener rennovikEventListener = new CheckerEventListener() {
		public void onFetchedData(JSONObject obj) {
			// 258 is the code the handler's keyword and ad-type case listens for.
			Message msg = mHandler.obtainMessage(258);
			msg.obj = obj;
			msg.sendToTarget();
		}

		public void hasUpdate(JSONObject obj) {
			Message msg = mHandler.obtainMessage(SettingActivity.MSG_UPDATER_UPDATE_AVAILABLE);
			msg.obj = obj;
			msg.sendToTarget();
		}

		@Override
		public void noUpdateNotification() {
			mHandler.obtainMessage(SettingActivity.MSG_UPDATER_NO_UPDATE)
					.sendToTarget();
		}

		@Override
		public void onFetchedRecommendApp(RecommendApp recommendApp) {
			
			Message msg = mHandler
					.obtainMessage(TaskManagerActivityV1.SHOW_RECOMMEND_APP_MSG_ID);
			msg.obj = recommendApp;
			msg.sendToTarget();
			
		}

		@Override
		public void onSavedRecommendAppData(List<RecommendApp> list) {
					
			
		}
		
		@Override
		public void onPkgUpdateNotifcation(List<String> list){
			
			
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TaskManagerApplication app = ((TaskManagerApplication)this.getApplication());
		mIconCache = app.getIconCache();
		mIgnoreList = app.getIgnoreList();
		mWhiteList = app.getWhiteList();
		
		mContext = this;

		// The layout is chosen once here; changing the button position setting only takes effect
		// after the activity is recreated.
		int buttonPosition = SettingActivity.getButtonPosition(this);
		if (buttonPosition == SettingActivity.BUTTON_POSITION_BOTTOM) {
			setContentView(R.layout.main2);
		} else {
			setContentView(R.layout.main);

		}
		
		Utils.enableNotification(this);
		// init must run before listTask, since listRunningTasksInAsyncTask sets the adapter on the
		// list view that init looks up.
		init();
		listTask();
		checkFreeVersion();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(mBroadcastReceiver, intentFilter);
		// Recorded after setup so onResume can detect a change to the old-UI setting made while
		// the activity was in the background.
		mLastNewUIFlag = !SettingActivity.useOldUI(this);
		
		int startTimes = SettingActivity.getAndIncreaseStartupTimes(this);
		// The checker only runs when the startup count returned here is above zero.
		if (startTimes > 0){
			checkUpdate();
		}
		
		if (SettingActivity.enableAutoKill(this)){
			TaskManagerService.startService(this);
		}
		
		TaskManager.startRegularKill(this);
	}
	
	/**
	 * Offers to uninstall the free package, but only when this is the pro build running under its
	 * own package name, the free package is installed and the user has not declined before.
	 */
	private void checkFreeVersion(){
		
		if (!Utils.isProVersion){
			return;
		}
		
		if (!getPackageName().equals("mobi.rennovik.taskmanagerpro")){
			return;
		}
		
		boolean freePkgInstalled = Utils.checkAppInstalled(mContext, "mobi.rennovik.taskmanager");
		if (!freePkgInstalled){
			return;
		}
		
		int state = Utils.getDefaultPreference(mContext, "not_remove_free_version", 0);
		if (state != 0){
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.free_version_detected);
		builder.setMessage(R.string.remove_free_version_confirm);

		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AppManager.uninstallPackage(mContext, "mobi.rennovik.taskmanager");
					}
				});

		builder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {						
						// Storing 1 makes the state check return early on every later start, so
						// the question is not asked again.
						Utils.putDefaultPreference(mContext, "not_remove_free_version", 1);
						dialog.cancel();
					}
				});

		builder.show();
		
	}
	
	private void init() {

		// Get and bind the views.
		mKillSelectedTasksButton = (Button) findViewById(R.id.ButtonKillTask);
		mTasksListView = (ListView) findViewById(R.id.ListViewTasks);
		mSelectAllCheckBox = (CheckBox) findViewById(R.id.CheckBoxSelectAll);

		// Select all checkbox listener.
		mSelectAllCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// Checking selects every listed app and removes all their packages from
						// mWhiteList; unchecking deselects them and adds them all, matching what
						// toogleItemChecked does for one item.
						if (mTaskListAdapter != null) {
							List<String> packageNameList = new ArrayList<String>();
							
							for (int i = 0; i < mTaskListAdapter
									.getCount(); i++) {
								AppInfo info = mTaskListAdapter.getItem(i);
								info.setSelected(isChecked);
								
								packageNameList.add(info.getPackageName());
								
							}
							
							if (isChecked){
								mWhiteList.remove(packageNameList);
							}else{
								mWhiteList.add(packageNameList);
							}

							mTaskListAdapter.notifyDataSetChanged();
							
						}
					}
				});

		// List Item onClick listener.
		mTasksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id) {
				final AppInfo info = mTaskListAdapter.getItem(position);
				
				toogleItemChecked(info);
			}
		});

		// Kill button click listener.
		mKillSelectedTasksButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				killSelectedTasks();
				// finish runs after killSelectedTasks, so the kills and the list update are done
				// before the activity closes.
				if (SettingActivity.shouldExitAfterKill(mContext)) {
					finish();
				}
			}
		});
		
		mTasksListView
		.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View view,
					int position, long id) {
				
				boolean res = true;
				
				// A position outside the adapter returns false, so the long click is not consumed
				// and no dialog is shown.
				if (position >= mTaskListAdapter.getCount() ){
					res = false;
				}else{
					final AppInfo info = mTaskListAdapter.getItem(position);
					
					// The app icon is wrapped and scaled to the platform app icon size so the
					// dialog icon matches launcher icons.
					Drawable d = new BitmapDrawable(info.getAppIcon());
					int iconSize = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
					d = Utils.resizeDrawable(d, iconSize, iconSize);
					
					new AlertDialog.Builder(TaskManagerActivityV1.this)
					 .setIcon(d)
					 .setTitle(info.getAppName())
					 .setItems(R.array.long_click_menu_list, new DialogInterface.OnClickListener() {
					     public void onClick(DialogInterface dialog, int which) {
					         // Indexes follow the order of entries in
					         // R.array.long_click_menu_list: kill, switch to, ignore, uninstall,
					         // app info.
					         switch(which){
					         case 0:
					        	 
					        	 TaskManager.killTask(TaskManagerActivityV1.this, info.getPackageName());
					        	 // Kill and ignore both remove the row through a queued message
					        	 // rather than editing the adapter inside the dialog callback.
					        	 sendMsgToRemoveApp(info);
					        	 
						         break;
					         case 1:
					        	 switchToProcess(info.getPackageName());
					        	 break;
					         case 2:
					        	 // Adding the package to mIgnoreList drops it from the current
					        	 // list now and hands the ignore state to the shared list from the
					        	 // application object.
					        	 mIgnoreList.add(info.getPackageName());
					        	 sendMsgToRemoveApp(info);
					        	 break;
					         case 3:
					        	 AppManager.uninstallPackage(TaskManagerActivityV1.this, info.getPackageName());
					        	 break;
					         case 4:
					        	 
					        	 Utils.showApplicationInfo(TaskManagerActivityV1.this, info.getPackageName());
					        	 
					        	 
					         }						        						  
					     }
					 })
					 .create()
					 .show();
				}
			
				
				return res;
			}
		});
		
		

	}
	
	/**
	 * Both flags are passed to the checker's background thread; an update is only checked when
	 * auto-update is enabled and the market allows it, and recommendations only in the non-pro
	 * build.
	 */
	private void checkUpdate(){
		
		boolean checkUpdate = false;
		if (SettingActivity.enableAutoUpdate(this)) {
			if (Utils.market.shouldCheckUpdate()){
				checkUpdate = true;
			}			
		}
		
		boolean showRecommend = false;
		
		if (Utils.market.shouldShowRecommendApps() && !Utils.isProVersion) {
			showRecommend = true;
		}
		
		
		
		// Results come back through rennovikEventListener, which forwards them to mHandler.
		mChecker = new VersionChecker(this, rennovikEventListener, false);		
		mChecker.checkUpdateinThread(checkUpdate, showRecommend);
		
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		// Only the back key on key-up is recorded; onPause reads mBackPressed to pick which
		// schedule to set.
		switch (event.getAction()) {
		case KeyEvent.ACTION_UP:
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				mBackPressed = true;
				break;
			}
			break;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		// Pairs with the registerReceiver call in onCreate.
		this.unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Set by a back key-up and cleared in onPause after the start-service branch runs.
	 */
	boolean mBackPressed = false;
	/**
	 * Set when the service manager is opened from the menu and cleared on every resume.
	 */
	boolean mServiceStarted = false;

	@Override
	public void onResume() {
		super.onResume();
		mServiceStarted = false;

		// A changed old-UI setting finishes this activity and starts StartupActivity, returning
		// early so no listing or scheduling runs on the activity being closed.
		if (Utils.isGTAndroidV16()) {
			boolean newUIFlag = !SettingActivity.useOldUI(this);
			if (mLastNewUIFlag != newUIFlag) {
				finish();
				// Start StartupActivity to display UI again.
				Intent intent = new Intent();
				intent.setClass(this, StartupActivity.class);
				startActivity(intent);
				return;
			}
		}

		if (mShouldRefreshInResume) {
			listTask();
		}

		// Schedules set in onPause are removed once the user is back in the activity.
		if (!Utils.isProVersion && Utils.isGEAndroidV23()){
			
			// For Free version, stop schedules.
			TaskManager.removeStartServiceSchedule(this);
			TaskManager.removeCheckSelfSchedule(this);
		}

	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Leaving by back or through the service manager schedules the service start and kills the
		// activity process; any other way of leaving schedules the self-check instead.
		if (!Utils.isProVersion && Utils.isGEAndroidV23()){
			// Free Version only.
			if (!mBackPressed && !mServiceStarted){
				// Schedule a alarm to check if user cares to click the icon of this program.
				TaskManager.scheduleCheckSelf(this);
			}else{
				// Schedule a alarm to start service.
				TaskManager.scheduleStartService(this);
				// Kill activity process only. 
				TaskManager.killActivityOnly(this);
				mBackPressed = false;
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every onStart, so the launch counter in showTips grows with each start, not just
		// with each creation.
		showTips();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, SETTING_ID, 0, R.string.menu_setting).setIcon(
				android.R.drawable.ic_menu_preferences);

		menu.add(0, HELP_ID, 7, R.string.menu_help).setIcon(
				android.R.drawable.ic_menu_help);

		// The service manager item replaces the update item when isGEAndroidV22 holds without
		// isGEAndroidV30, or when isGEAndroidV40 holds; only one of the two is ever added.
		if ((Utils.isGEAndroidV22() && !Utils.isGEAndroidV30()) || Utils.isGEAndroidV40()) {
			menu.add(0, SERVICE_ID, 1, R.string.menu_service).setIcon(
					R.drawable.ic_menu_view);
		} else {
			menu.add(0, UPDATE_ID, 1, R.string.menu_update).setIcon(
					android.R.drawable.ic_menu_rotate);
		}

		menu.add(0, UNINSTALL_ID, 2, R.string.menu_uninstall).setIcon(
				android.R.drawable.ic_menu_delete);

		menu.add(0, FEEDBACK_ID, 3, R.string.feedback).setIcon(
				android.R.drawable.ic_menu_edit);
		
		if (!Utils.isProVersion && Utils.market.shouldShowFeaturedApps()){
			menu.add(0, FEATURED_APPS_ID, 4, R.string.featured_apps).setIcon(
							R.drawable.ic_menu_star);
		}

		menu.add(0, REFRESH_ID, 5, R.string.menu_refresh).setIcon(
				R.drawable.ic_menu_refresh);
		
		// The extra market item is only added when the channel name equals that fixed string.
		if (Utils.market.getChannelName().equals("hiapk")){
			menu.add(0, HIAPK_MARKET_ID, 8, R.string.hiapk_market_name);	
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case SETTING_ID: {
			Intent intent = new Intent();
			intent.setClass(this, SettingActivity.class);
			startActivity(intent);
			break;
		}

		case HELP_ID: {
			// If the guide activity cannot be started, the exception is caught and the plain help
			// is shown instead.
			if (Utils.isGTAndroidV16() && !SettingActivity.useOldUI(this)) {
				try {
					Intent intent = new Intent(this, UserGuideActivity.class);
					startActivity(intent);
				} catch (Exception e) {
					Utils.showHelp(this);
				}
				
			} else {
				Utils.showHelp(this);
			}
			break;
		}

		case UNINSTALL_ID: {
			Intent intent = new Intent(this, UninstallerActivityV2.class);
			startActivity(intent);
			break;
		}

		case EXIT_ID: {
			finish();

			if (SettingActivity.enableExitCompletely(this)) {
				Utils.disableNotification(this);
			}

			break;
		}

		case UPDATE_ID: {
			// Runs the update check with a wait dialog, reporting through the same listener as the
			// startup check.
			CheckUpdateTask checkUpdateTask = new CheckUpdateTask(this, rennovikEventListener, 
					this.getString(R.string.wait_title), this.getString(R.string.wait_msg));
			checkUpdateTask.execute();
			break;
		}

		case FEEDBACK_ID: {
			// Feedback is sent through the handler so it runs after the menu has finished handling
			// the click.
			mHandler.obtainMessage(START_FEEDBACK).sendToTarget();
			break;
		}

		case SERVICE_ID: {
			Utils.startServiceManager(this);
			// Marks that the user left for the service manager, which makes onPause take the
			// start-service branch.
			mServiceStarted = true;
			break;
		}

		case REFRESH_ID:
			// As in onResume, a listing still running is not cleared and started again.
			if (mShouldRefreshInResume) {
				listTask();
			}
			break;
			
		case FEATURED_APPS_ID: {
			Utils.showFeaturedApps(this);
			break;
		}
		
		case HIAPK_MARKET_ID: {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.hiapk_market_name);
			builder.setMessage(R.string.hiapk_install_confirm_msg);
			builder.setIcon(R.drawable.hiapk_market_icon);

			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							Utils.downloadHiapkMarket(mContext);
						}
					});

			builder.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.show();
			break;
		}

		}
		// Every selection also reaches the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The tips bar is shown for the first five starts: stored counts 0 to 4 are raised to 1 to 5,
	 * and from 5 on nothing happens; each time it is hidden again after 10 seconds.
	 */
	private void showTips(){
		int showTimes = Utils.getDefaultPreference(this, KEY_TIPS_SHOW_TIMES, 0);
		if (showTimes < 5){
			
			Utils.putDefaultPreference(this, KEY_TIPS_SHOW_TIMES, ++showTimes);
			
			mTipsLinearLayout = (LinearLayout) findViewById(R.id.tips_linearlayout);
			
			mTipsLinearLayout.setVisibility(View.VISIBLE);
			
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mHandler.obtainMessage(HIDE_TIPS_MSG_ID).sendToTarget();
				}
			}, 10000);
			
		}
		
		
	}
	
	/**
	 * Created once and reused; posting the same Runnable twice queues it twice.
	 */
	Runnable mUpdateMemoryRunnable = null;

	public void updateAvailableMemoryWithDelay() {
		if(mUpdateMemoryRunnable == null){
			mUpdateMemoryRunnable = new Runnable() {

				public void run() {
					mHandler.obtainMessage(AUTO_UPDATE_AVAILABLE_MEMORY)
							.sendToTarget();

				}
			};
		}
		// Refreshes the memory figure at one and at two seconds after a kill, giving freed memory
		// time to show up.
		mHandler.postDelayed(mUpdateMemoryRunnable, 1000);
		mHandler.postDelayed(mUpdateMemoryRunnable, 2000);
	}
	
	/**
	 * Scans all launcher activities and returns the first class name in the given package, or an
	 * empty string when the package has none.
	 */
	public String getClassName(String pkgName){
		
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		List<ResolveInfo> resInfoList=getPackageManager()
				.queryIntentActivities(mainIntent, 0);
        Iterator<ResolveInfo> it = resInfoList.iterator();
        ResolveInfo resolveInfo;
        String className = "";
        while (it.hasNext()) {
         resolveInfo = it.next();

         if (resolveInfo.activityInfo.packageName.equals(pkgName)) {
        	 className = resolveInfo.activityInfo.name;
             break;
         }
        }
        
        return className;
	}
	
	public void switchToProcess(String packageName) {
		Intent intent = new Intent();
		intent.setClassName(packageName, getClassName(packageName));
		// REORDER_TO_FRONT brings an existing instance of that activity forward instead of
		// starting a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void selectAllTask() {

		for (int i = 0; i < mTaskListAdapter.getCount(); i++) {
			AppInfo info = mTaskListAdapter.getItem(i);
			info.setSelected(true);
		}

		mTaskListAdapter.notifyDataSetChanged();
	}

	public void clearAllTask() {

		for (int i = 0; i < mTaskListAdapter.getCount(); i++) {
			AppInfo info = mTaskListAdapter.getItem(i);

			info.setSelected(false);

		}

		mTaskListAdapter.notifyDataSetChanged();
	}

	public void killSelectedTasks() {
		boolean isKillSelf = false;

		// Removing item i shifts later items down, so i is decremented to check the item that
		// moved into slot i; for three selected rows A, B, C, each removal leaves the next one at
		// index 0.
		for (int i = 0; i < mTaskListAdapter.getCount(); i++) {
			AppInfo info = mTaskListAdapter.getItem(i);
			String packageName = info.getPackageName();
			boolean isChecked = info.isSelected();
			if (isChecked) {
				// This app is never removed from the list here; killing it is left until all other
				// selected apps are handled.
				if (packageName.equals(getPackageName())) {
					isKillSelf = true;
				} else {
					TaskManager.killTask(this, packageName);
					// Remove the app from the list
					mTaskListAdapter.remove(i);
					i--;
				}
			}
		}

		if (isKillSelf) {
			// isGEAndroidV22 picks killSelf, otherwise the app is killed by its own package name
			// like any other.
			if (Utils.isGEAndroidV22()) {
				TaskManager.killSelf(this);

			} else {
				TaskManager.killTask(this, getPackageName());
			}
		}

		System.gc();
		mTaskListAdapter.notifyDataSetChanged();
		updateAvailableMemoryWithDelay();
		
		
	}

	public void showAvailableMemory() {
		
		String title = getString(R.string.available_memory, Utils.getAvailableMemory(this));
		
		// A battery level of 57 adds the battery_life text with 57 to the memory text; with -1
		// only memory is shown.
		if (mBatteryLeft != -1){
			title += getString(R.string.battery_life, mBatteryLeft);
		}
		
		setTitle(title);
	}

	/**
	 * Clears the rows at once, then refills them as the background listing posts each app.
	 */
	public void listTask() {
		if (mTaskListAdapter != null) {
			mTaskListAdapter.clear();
		}
		listRunningTasksInAsyncTask();
		System.gc();
		showAvailableMemory();
	}

	/**
	 * Called from the background thread by onTaskListed; the handler moves the add onto the main
	 * thread.
	 */
	public void postAppInfo(AppInfo info){
		Message msg = mHandler.obtainMessage(ADD_APP_TO_LIST, info);
		mHandler.sendMessage(msg);
	}

	class ListRunningTasksAsyncTask extends
			AsyncTask<Void, Void, List<AppInfo>> implements TaskManager.TaskListEventListener {

		@Override
		protected void onPreExecute() {
			// The flag is reset through the handler, so it changes on the main thread after
			// messages already queued there.
			Message msg = mHandler.obtainMessage(SET_REFRESH_FLAG,0,0);
			mHandler.sendMessage(msg);
		}
		
		@Override
		protected List<AppInfo> doInBackground(Void... arg0) {
			// The TaskManager instance is created on the first run and kept for later listings.
			if (mTaskManager == null) {
				mTaskManager = TaskManager.getInstance(TaskManagerActivityV1.this, mIgnoreList, mWhiteList);
			}

			if (mIconCache != null) {
				// Listed apps are delivered one by one through onTaskListed.
				mTaskManager.listRunningTasks(this, false, mIconCache);
			}
			
			// Apps are delivered through onTaskListed, so the result is always null and
			// onPostExecute ignores it.
			return null;
		}

		@Override
		protected void onPostExecute(List<AppInfo> appList) {
			// Sent even when mIconCache is null and nothing was listed, so refresh is enabled
			// again in every case.
			Message msg = mHandler.obtainMessage(SET_REFRESH_FLAG,1,0);
			mHandler.sendMessage(msg);
		}

		@Override
		public void onTaskListed(AppInfo appInfo) {
			postAppInfo(appInfo);
		}
	}
	
	public void listRunningTasksInAsyncTask() {
		// The adapter is made once with an empty list and filled through ADD_APP_TO_LIST messages.
		if(mTaskListAdapter == null){
			mTaskListAdapter = new TaskListAdapter(this, new ArrayList<AppInfo>(),
					R.layout.list_item);
			mTasksListView.setAdapter(mTaskListAdapter);
		}

		ListRunningTasksAsyncTask listRunningTasksAsyncTask = new ListRunningTasksAsyncTask();
		listRunningTasksAsyncTask.execute();
	}
	
	/**
	 * Queues the removal on the handler so it runs after the current dialog callback returns.
	 */
	private void sendMsgToRemoveApp(AppInfo info){
		Message msg = mHandler.obtainMessage(REMOVE_APP_FROM_LIST);
		msg.obj = info;
		msg.sendToTarget();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Reapplies the app's locale, which a configuration change such as rotation would
		// otherwise reset.
		Utils.setLocale(this);
	}
	
	private void toogleItemChecked(AppInfo item){
		boolean isSelected = item.isSelected();
		isSelected = !isSelected;
		item.setSelected(isSelected);
		String packageName = item.getPackageName();
		
		// A newly selected package leaves mWhiteList and a deselected one joins it, so the list
		// holds exactly the unchecked rows chosen here.
		if (isSelected){
			mWhiteList.remove(packageName);
		}else{
			mWhiteList.add(packageName);
		}
		
		mTaskListAdapter.notifyDataSetChanged();
	}

}
