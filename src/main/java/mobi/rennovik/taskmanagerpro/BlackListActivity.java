/*
 * Lets the user choose which installed apps go on a black list, staging each choice and saving
 * only when the user confirms. On create it takes the black list selected by the launching
 * intent's flags and an ignore list from the application object, copies the saved package names
 * into blackListCache, and loads installed apps on a background task. When loading finishes,
 * ignored apps are dropped and black-listed apps are moved to the front before the list goes to
 * BlackListAdapter, which sorts the rest by name and filters it from the action-bar search. Row
 * taps only toggle packages in blackListCache. The OK button writes the difference into the saved
 * black list, while cancel and the up arrow close without saving.
 */
package mobi.rennovik.taskmanagerpro;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mobi.rennovik.common.app.AppInfo;
import mobi.rennovik.common.app.AppManager;
import mobi.rennovik.common.app.IconCache;

public class BlackListActivity extends ActionBarActivity {

	private SearchView mSearchView;
	private LinearLayout button_ok;
	private LinearLayout button_cancel;
	private TextView textView_ok;
	
	public static final int SEARCH_ID = Menu.FIRST;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The search item uses mSearchView as its action view, which onCreate has already built by
		// the time the menu is created.
		MenuItem mi = menu.add(R.string.search).setIcon(R.drawable.ab_ic_search).setActionView(mSearchView);
		MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		MenuItemCompat.setOnActionExpandListener(mi, new MenuItemCompat.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				getSupportActionBar().setIcon(R.drawable.pic_diaphaneity_rectangle);
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				if (mBlackListAdapter != null) {
					// Closing the search clears the filter: an empty query is contained in every
					// name, so the adapter shows all apps again.
					mBlackListAdapter.filter("");
				}
				return true;
			}

		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/** list adapter to bind data with ListView widget */
	private BlackListAdapter mBlackListAdapter;

	private ListView mBlackListView;
	private ProgressBar mLoadingProgressBar;

	private IconCache mIconCache;

	private CachedList mBlackList;

	/**
	 * Saved package names read in onCreate; they are the baseline the staged cache is compared
	 * against on OK.
	 */
	private List<String> mBlackPkgNameList;

	private CachedList mIgnoreList;

	/**
	 * Staged selection, toggled by row taps and shared with the adapter for drawing marks; it
	 * reaches mBlackList only through the OK button.
	 */
	private List<String> blackListCache;

	private Context mContext;
	
	/**
	 * Flags of the launching intent; they select which black list the application returns, here
	 * and in the adapter's sort.
	 */
	private int mFlag = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.black_list_layout);

		mContext = this;
		

		TaskManagerApplication app = (TaskManagerApplication) getApplication();

		mFlag = getIntent().getFlags();
		
		mBlackList = app.getBlackList(mFlag);
		mIgnoreList = app.getIgnoreList();

		mBlackPkgNameList = mBlackList.getCachedList();

		mIconCache = app.getIconCache();
		
		blackListCache = new ArrayList<String>(mBlackPkgNameList);

		button_ok = (LinearLayout) findViewById(R.id.blacklist_ok_button);
		button_cancel = (LinearLayout) findViewById(R.id.blacklist_cancel_button);
		textView_ok = (TextView) findViewById(R.id.blacklist_ok_textview);
		
		// The load starts before the list view and progress bar are looked up, which works because
		// onPostExecute runs on the main thread only after onCreate returns.
		listAppsInAsyncTask();

		mBlackListView = (ListView) this.findViewById(R.id.ignore_list_view);
		mLoadingProgressBar = (ProgressBar) this.findViewById(R.id.ignore_loading_progressBar);

		mSearchView = new SearchView(getSupportActionBar().getThemedContext());
		mSearchView.setQueryHint(getResources().getString(R.string.search_tip));
		mSearchView.setMaxWidth(1200);
		
		button_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				List<String> removedPkgNames = new ArrayList<String>();
				// Saves the difference between staged and saved names: with saved {a, b} and
				// staged {b, c}, this loop adds c and the next steps remove a.
				for (String pkgName : blackListCache) {
					if (!mBlackPkgNameList.contains(pkgName)) {
						mBlackList.add(pkgName);
					}
				}
				
				for (String pkgName : mBlackPkgNameList) {
					if (!blackListCache.contains(pkgName)) {
						removedPkgNames.add(pkgName);
					}
				}
				
				// Removals are collected first and applied after the loop, so mBlackList is not
				// changed while mBlackPkgNameList is being iterated.
				for (String pkgName : removedPkgNames) {
					mBlackList.remove(pkgName);
				}
				
				if (mBlackListAdapter != null) {
					mBlackListAdapter.notifyDataSetChanged();
				}
				
				finish();
			}
		});
		
		button_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			public boolean onQueryTextChange(String newText) {
				if (mBlackListAdapter != null) {
					mBlackListAdapter.filter(newText);
				}
				return false;
			}
		});

		mBlackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped row's checkbox and bar are flipped directly, and the package is also
				// toggled in blackListCache so getView shows the same state on redraw.
				CheckBox cb = (CheckBox) view.findViewById(R.id.blacklist_app_checkbox);
				cb.setChecked(!cb.isChecked());
				
				LinearLayout tagLayout = (LinearLayout) view.findViewById(R.id.blacklist_selectedBar);
				
				// getItem reads the adapter's filtered list, so the position matches the row on
				// screen during a search.
				AppInfo appInfo = (AppInfo) mBlackListAdapter.getItem(position);
				if (blackListCache.contains(appInfo.getPackageName())) {
					blackListCache.remove(appInfo.getPackageName());
					tagLayout.setVisibility(View.INVISIBLE);
					Toast.makeText(mContext, R.string.blacklist_unselected_toast, Toast.LENGTH_SHORT).show();
						
				} else {
					blackListCache.add(appInfo.getPackageName());
					tagLayout.setVisibility(View.VISIBLE);
					Toast.makeText(mContext, R.string.blacklist_selected_toast, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void listAppsInAsyncTask() {
		ListInstalledAppsAsyncTask listInstalledAppsAsyncTask = new ListInstalledAppsAsyncTask();
		listInstalledAppsAsyncTask.execute();
	}

	private void bindAppListToView(List<AppInfo> list) {
		int N = list.size();

		// j is the next front slot for a black-listed app, and equals the number already moved
		// there.
		int j = 0;
		List<String> ignorePkgNames = mIgnoreList.getCachedList();
		for (int i = 0; i < N; ++i) {
			AppInfo appInfo = list.get(i);
			// Ignored apps are dropped, and also taken off the saved list and the staged cache, so
			// OK cannot save them back.
			if (ignorePkgNames.contains(appInfo.getPackageName())) {
				list.remove(appInfo);
				if (mBlackPkgNameList.contains(appInfo.getPackageName())) {
					mBlackList.remove(appInfo.getPackageName());
					blackListCache.remove(appInfo.getPackageName());
				}
				N--;
				// the next item moved into slot i, check it again
				i--;
			} else if (mBlackPkgNameList.contains(appInfo.getPackageName())) {
				// For [A, B*, C*] with * black-listed, i = 1 gives [B, A, C] and i = 2 gives [B,
				// C, A], leaving j at 2.
				list.set(i, list.get(j));
				list.set(j, appInfo);
				j++;
				// Every black-listed app is already at the front and no ignored app is left to drop,
				// so the scan can stop.
				if (j == mBlackPkgNameList.size() && ignorePkgNames.isEmpty()) {
					break;
				}
			}
		}

		// The adapter receives this same list object and the staged cache; sort then orders only
		// the entries after the black-listed ones.
		mBlackListAdapter = new BlackListAdapter(mContext, list, R.layout.black_list_item, mFlag, blackListCache);
		mBlackListView.setAdapter(mBlackListAdapter);
		mBlackListAdapter.sort();
	}

	class ListInstalledAppsAsyncTask extends AsyncTask<Void, Void, List<AppInfo>> {

		@Override
		protected void onPreExecute() {
			// no need to implement yet.
		}

		@Override
		protected List<AppInfo> doInBackground(Void... params) {
			return AppManager.getInstalledAppList(mContext, mIconCache, false);
		}

		@Override
		protected void onPostExecute(List<AppInfo> appList) {
			// This runs on the main thread, so the view can be bound here; the progress bar is
			// hidden after binding.
			bindAppListToView(appList);
			mLoadingProgressBar.setVisibility(View.GONE);
		}

	}
}
