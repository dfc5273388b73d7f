/*
 * Lists installed apps in a ListView so the user can tick several and uninstall them together, or
 * act on a single app through a long-press dialog. onCreate wires up the views and listeners,
 * starts ListInstalledAppsAsyncTask and registers broadcastReceiver for package added and removed
 * broadcasts. The task's result reaches bindAppListToView, which creates appListAdapter. Sort
 * choices and package broadcasts become Messages posted to handler, which sorts, adds or removes
 * entries on the main thread. appListAdapter stays null until the task finishes, so every listener
 * and handler branch checks it before use.
 */
package mobi.rennovik.taskmanagerpro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;

import mobi.rennovik.common.app.AppInfo;
import mobi.rennovik.common.app.AppManager;
import mobi.rennovik.common.app.IconCache;

public class UninstallerActivityV2 extends ActionBarActivity {

    /**
     * Bundle key under which broadcastReceiver stores a package name and handler reads it back.
     */
    public static final String PACKAGE_NAME = "PackageName";

    /**
     * What-codes for Messages sent to handler; each one has its own case in handleMessage.
     */
    public static final int SORT_MSG_ID = 65537;
    public static final int PACKAGE_ADDED_MSG_ID = 65538;
    public static final int PACKAGE_REMOVED_MSG_ID = 65539;

	private AppListAdapter appListAdapter;

	private ListView appListView;

    private SearchView mSearchView;

    private LinearLayout mLoadingProgressBar;

	private CachedList mIgnoreList;

	private Menu mMenu;

	private SubMenu mSubMenu;

	private Context mContext;

	private IconCache mIconCache;

    /**
     * Menu item ids; SORT_ID and CHECK_OR_UNCHECK_ALL_ID are matched in onOptionsItemSelected, and
     * MENU_ID is looked up to hide the submenu while search is expanded.
     */
    public static final int SORT_ID = 1;
    public static final int CHECK_OR_UNCHECK_ALL_ID = 2;
    public static final int SETTING_ID = 3;
    public static final int SEARCH_ID = 5;
    public static final int MENU_ID = 6;

    public static final int LOAD_AD_OK = 65543;
    public static final int LOAD_AD_FAILED = 65544;
	
	/**
	 * Set by a long-press and read later by the dialog's click listener, so a second long-press
	 * before a choice is made replaces it.
	 */
	AppInfo currentSelectedAppInfo;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
    	
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	
		mContext = this;  
		
		// The ignore list and icon cache are obtained from the application object rather than
		// created by this activity.
		mIgnoreList = ((TaskManagerApplication)getApplication()).getIgnoreList();
	  
		TaskManagerApplication app=  (TaskManagerApplication) getApplication();
	    mIconCache = app.getIconCache();
		
		setContentView(R.layout.uninstaller_v2);

		appListView = (ListView) findViewById(R.id.app_listview);
        // Built with the action bar's themed context so it is styled like the action bar; it only
        // appears once onCreateOptionsMenu installs it as the search item's action view.
        mSearchView = new SearchView(getSupportActionBar().getThemedContext());
        mSearchView.setQueryHint(getResources().getString(R.string.search_tip));

        mSearchView.setMaxWidth(1200);    //try best to expand the width

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
            // Filters on every keystroke; returning false leaves the SearchView's default handling
            // in place. Typing before the list has loaded has no effect because the adapter is
            // still null.
            public boolean onQueryTextChange(String newText) {
                if(appListAdapter != null)
                    appListAdapter.filter(newText);
                return false;
            }
        });

		mLoadingProgressBar = (LinearLayout) findViewById(R.id.loading_progress_bar);

		appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				if (appListAdapter != null) {
					AppInfo appInfo = (AppInfo) appListAdapter
							.getItem(position);

					// A tap only flips the selection flag; notifyDataSetChanged makes the rows
					// redraw so the new state shows.
					appInfo.setSelected(!appInfo.isSelected());

					appListAdapter.notifyDataSetChanged();
				}
			}
		});

		appListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				if (appListAdapter != null) {
					currentSelectedAppInfo = (AppInfo) appListAdapter
							.getItem(position);

					AlertDialog.Builder builder = new AlertDialog.Builder(UninstallerActivityV2.this);
					Drawable indicatorDrawable = new BitmapDrawable(
							currentSelectedAppInfo.getAppIcon());
					builder.setIcon(indicatorDrawable);
					builder.setTitle(currentSelectedAppInfo.getAppNameWithVersion());

					// The choice between the two arrays depends on the market setting, while the
					// switch below fixes the actions by index: 0 uninstalls, 1 adds to the ignore
					// list, 2 opens app info and 3 goes to the market.
					int itemListId = Utils.market.enableSearchGoogleMarket() ? R.array.uninstaller_long_click_item_list
							: R.array.uninstaller_long_click_item_list_no_google;

					builder.setItems(itemListId,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case 0:
										AppManager
												.uninstallPackage(
	                                                    UninstallerActivityV2.this,
														currentSelectedAppInfo
																.getPackageName());
										break;
									case 1:
                                        mIgnoreList
												.add(currentSelectedAppInfo
														.getPackageName());
										break;
									case 2:
										
                                        Utils.showApplicationInfo(UninstallerActivityV2.this,
												currentSelectedAppInfo
														.getPackageName());
										break;
									case 3:
                                        Utils.gotoMarket(UninstallerActivityV2.this,
												currentSelectedAppInfo
														.getPackageName(), "share");
										break;
									default:
										break;
									}
								}
							});
					builder.create().show();
				}

				// Returning true consumes the long-press, so the item click listener does not also
				// toggle the selection.
				return true;
			}
		});

		LinearLayout uninstallSelectedAppsButton = (LinearLayout) findViewById(R.id.uninstall_selected_apps_button);

		uninstallSelectedAppsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uninstallSelectedApps();
			}
		});

		// Loading starts before the receiver is registered, and a package broadcast handled before
		// the list is bound finds appListAdapter null and is dropped.
		listAppsInAsyncTask();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package add and remove intents carry a package: URI, so without this scheme the filter
        // would match none of them.
        intentFilter.addDataScheme("package");
        registerReceiver(broadcastReceiver,intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        // Balances the registerReceiver call made in onCreate.
        unregisterReceiver(broadcastReceiver);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		mMenu = menu;
		// The submenu holding the sort and check-all items is shown as a single always-visible
		// icon; onKeyUp opens it through the stored mMenu and mSubMenu.
		mSubMenu = menu.addSubMenu(0, MENU_ID, 25, "Menu");
		mSubMenu.add(0, SORT_ID, 5, R.string.menu_sort);
		mSubMenu.add(0, CHECK_OR_UNCHECK_ALL_ID, 10, R.string.menu_check_or_uncheck_all);
		MenuItem menuItem = mSubMenu.getItem();
        menuItem.setIcon(R.drawable.ab_ic_menu);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem mi = menu.add(0, SEARCH_ID, 20, R.string.search).setIcon(R.drawable.ab_ic_search)
                .setActionView(mSearchView);
        MenuItemCompat.setOnActionExpandListener(mi, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // While search is expanded the submenu icon is hidden. On collapse it is shown
                // again, and the filter is cleared with an empty string so the full list returns.
                getSupportActionBar().setIcon(R.drawable.pic_diaphaneity_rectangle);
                MenuItem menuItem2 = mMenu.findItem(MENU_ID);
                if( menuItem2 != null)
                    menuItem2.setVisible(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                getSupportActionBar().setIcon(R.drawable.pic_diaphaneity_actionbar);
                if(appListAdapter != null)
                    appListAdapter.filter("");
                MenuItem menuItem2 = mMenu.findItem(MENU_ID);
                if( menuItem2 != null)
                    menuItem2.setVisible(true);
                return true;
            }
        });
        // Set style of search action item in actionbar
        MenuItemCompat.setShowAsAction(mi,MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		return true;

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (keyCode) {
			// The hardware menu key opens the submenu. True is returned even when the menu has not
			// been created yet, so the key is consumed either way.
			case KeyEvent.KEYCODE_MENU:

				if (mMenu != null && mSubMenu != null) {
					mMenu.performIdentifierAction(mSubMenu.getItem()
							.getItemId(), 0);
				}
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		

		switch (item.getItemId()) {
		case SORT_ID:
			// -1 leaves no item preselected in the single-choice list when the adapter is not
			// ready.
			int currentSortType = -1;

			if (appListAdapter != null) {
				currentSortType = appListAdapter.getCurrentSortType();
			}

			new AlertDialog.Builder(UninstallerActivityV2.this)
					.setTitle(R.string.menu_sort)
					.setSingleChoiceItems(R.array.sort_list, currentSortType,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									
									// The chosen index is posted to handler instead of being
									// applied here; handler both stores it as the default sort and
									// sorts the adapter.
									Message msg = handler.obtainMessage(SORT_MSG_ID);
									Bundle data = new Bundle();
									data.putInt("SORT_TYPE",
											which);
									msg.setData(data);
                                    msg.sendToTarget();

									dialog.dismiss();
								}
							}).show();

			break;
		case CHECK_OR_UNCHECK_ALL_ID:

			toogleAllSelect();

			break;
        case android.R.id.home:
            finish();
             break;
		}
		// Every handled case still falls through to the super call, and its result is what gets
		// returned.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * If any entry is selected, all entries are cleared; otherwise all are selected. For example,
	 * five apps with one ticked become five unticked, and the next call ticks all five.
	 */
	private void toogleAllSelect() {
		if (appListAdapter != null) {

			boolean selected = false;

			int count = appListAdapter.getCount();
			AppInfo appInfo;

			for (int i = 0; i < count; i++) {
				appInfo = (AppInfo) appListAdapter.getItem(i);

				if (appInfo.isSelected()) {
					selected = true;
					break;
				}
			}

			for (int i = 0; i < count; i++) {
				appInfo = (AppInfo) appListAdapter.getItem(i);

				if (selected) {
					appInfo.setSelected(false);
				} else {
					appInfo.setSelected(true);
				}

			}

			appListAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Calls AppManager.uninstallPackage once for each ticked entry, in adapter order. Selection
	 * flags are not cleared here; the removal broadcast later drops each entry through handler.
	 */
	private void uninstallSelectedApps() {
		if (appListAdapter != null) {

			int count = appListAdapter.getCount();
			AppInfo appInfo;

			for (int i = 0; i < count; i++) {
				appInfo = (AppInfo) appListAdapter.getItem(i);

				if (appInfo.isSelected()) {

					AppManager.uninstallPackage(this,
							appInfo.getPackageName());
				}
			}
		}
	}

	// list the application asynchronizedly
	private void listAppsInAsyncTask() {
		ListInstalledAppsAsyncTask listAppsAsyncTask = new ListInstalledAppsAsyncTask();
		listAppsAsyncTask.execute();
	}

	/**
	 * Runs AppManager.getInstalledAppList off the main thread; onPostExecute runs on the main
	 * thread, so it can touch views.
	 */
	class ListInstalledAppsAsyncTask extends
			AsyncTask<Void, Void, List<AppInfo>> {

		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<AppInfo> doInBackground(Void... params) {
			return AppManager.getInstalledAppList(UninstallerActivityV2.this, mIconCache, false);
		}

		@Override
		protected void onPostExecute(List<AppInfo> appList) {
			bindAppListToView(appList);
			
		    // The loading bar is hidden only after the adapter is bound and sorted.
		    mLoadingProgressBar.setVisibility(View.GONE);
		}
	}

    /**
     * Turns each package broadcast into a handler Message. The package name is the scheme-specific
     * part of the intent URI, so "package:com.example.app" yields "com.example.app".
     */
    public BroadcastReceiver broadcastReceiver=new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)){
                Uri uriReturn=intent.getData();
                String addedPkgName=uriReturn.getEncodedSchemeSpecificPart();
                Message msg = handler.obtainMessage(PACKAGE_ADDED_MSG_ID);
                Bundle data = new Bundle();
                data.putString(PACKAGE_NAME,addedPkgName);
                msg.setData(data);
                msg.sendToTarget();
            }else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)){
                Uri uriReturn=intent.getData();
                String removedPkgName=uriReturn.getEncodedSchemeSpecificPart();
                Message msg = handler.obtainMessage(PACKAGE_REMOVED_MSG_ID);
                Bundle data = new Bundle();
                data.putString(PACKAGE_NAME,removedPkgName);
                msg.setData(data);
                msg.sendToTarget();
            }
        }
    };

    public static final String TAG = "UninstallerActivityV2";

    /**
     * Created during field initialisation on the main thread, so its messages are handled on the
     * UI thread; all sorting and adapter changes from menus and broadcasts pass through here.
     */
    public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case SORT_MSG_ID:
				int sortType = msg.getData().getInt("SORT_TYPE");

				// The sort type is persisted first, so bindAppListToView applies it again to any
				// later list.
				SettingActivity.setDefaultSortType(UninstallerActivityV2.this,
						sortType);

				if (appListAdapter != null) {
					appListAdapter.sort(sortType);
				}

				break;
            case PACKAGE_ADDED_MSG_ID:
                if(appListAdapter!=null){
                    String pkgName=msg.getData().getString(PACKAGE_NAME);
                    try{
                        // The permissions flag fills in the PackageInfo handed to AppInfo. If the
                        // package cannot be found, the exception is swallowed and nothing is
                        // added.
                        PackageInfo packageInfo=getPackageManager().getPackageInfo(pkgName,PackageManager.GET_PERMISSIONS);
                        AppInfo appInfo=new AppInfo(mContext, packageInfo,mIconCache, false);
                        appListAdapter.add(appInfo);
                    }catch(PackageManager.NameNotFoundException nnfe){

                    }
                }
                break;
            case PACKAGE_REMOVED_MSG_ID:
                if(appListAdapter!=null){
                    String pkgName=msg.getData().getString(PACKAGE_NAME);
                    // Removal is keyed by package name alone; the adapter is not rebuilt.
                    appListAdapter.remove(pkgName);
                }
                break;
			}
		}
	};

	/**
	 * Each call creates a new adapter that replaces any previous one, then applies the stored
	 * default sort type.
	 */
	public void bindAppListToView(List<AppInfo> appList) {

	    appListAdapter = new AppListAdapter(this, appList,
				R.layout.uninstaller_list_item);

		appListView.setAdapter(appListAdapter);

		appListAdapter
				.sort(SettingActivity.getDefaultSortType(UninstallerActivityV2.this));
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Reapplies the app's locale after a configuration change, which the activity handles
        // itself instead of being recreated.
        Utils.setLocale(this);
    }

}
