/*
 * Feeds a ListView with app rows and marks those whose package is in the staged cache shared with
 * the activity. It keeps the displayed list and a full copy of it. filter rebuilds the displayed
 * list from the copy and narrows it by name. sort then keeps black-listed apps at the front and
 * orders the rest alphabetically, ending with notifyDataSetChanged.
 */
package mobi.rennovik.taskmanagerpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.rennovik.common.app.AppInfo;

public class BlackListAdapter extends BaseAdapter {

	/** inflater for the list item views */
	private LayoutInflater inflater = null;

	/** list of installed applications shown, and its unfiltered copy */
	private List<AppInfo> mAppList = null;
	/**
	 * Separate copy kept as the source filter rebuilds from; mAppList is the caller's list object
	 * itself, so filtering shrinks that list too.
	 */
	private List<AppInfo> mAllAppList = null;

	/**
	 * Number of leading entries on the saved black list, recounted by each sort.
	 */
	private int blackCount = 0;

	/** id for app list item layout */
	private int id;

	private TaskManagerApplication app;
	
	private int mFlag;

	List<String> mBlackListCache;

	public BlackListAdapter(Context context, List<AppInfo> list, int id, int flag, List<String> blackListCache) {
		super();
		
		mFlag = flag;
		mAppList = list;
		this.id = id;
		mAllAppList = new ArrayList<AppInfo>();
		mAllAppList.addAll(list);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		app = ((TaskManagerApplication) context.getApplicationContext());
		this.mBlackListCache = blackListCache;
	}

	public int getCount() {

		return mAppList.size();
	}

	public Object getItem(int position) {
		return mAppList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Keeps a row's child views in its tag so recycled rows skip the lookups.
	 */
	class Holder {
		ImageView iconImg;
		TextView appNameTextView;
		CheckBox blackListCheckBox;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(id, null);

			holder.iconImg = (ImageView) convertView.findViewById(R.id.blacklist_task_icon);
			holder.appNameTextView = (TextView) convertView.findViewById(R.id.blacklist_task_title);
			holder.blackListCheckBox = (CheckBox) convertView.findViewById(R.id.blacklist_app_checkbox);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		AppInfo appInfo = mAppList.get(position);
		if (appInfo == null) {
			convertView = null;
		} else {
			LinearLayout selectedBar = (LinearLayout) convertView.findViewById(R.id.blacklist_selectedBar);
			// A row is marked if its package is in the staged cache, which starts as the saved
			// black list.
			if (mBlackListCache.contains(appInfo.getPackageName())) {
				Utils.log("selected: " + position);
				selectedBar.setVisibility(View.VISIBLE);
				holder.blackListCheckBox.setChecked(true);
			} else {
				Utils.log("not selected: " + position);
				selectedBar.setVisibility(View.INVISIBLE);
				holder.blackListCheckBox.setChecked(false);
			}

			holder.iconImg.setImageBitmap(appInfo.getAppIcon());
			holder.appNameTextView.setText(appInfo.getAppName());
		}

		return convertView;
	}

	public void filter(String text) {
		if (mAppList == null) {
			return;
		}

		synchronized (this) {
			mAppList.clear();
			mAppList.addAll(mAllAppList);
			// Walks backwards so removing index i does not shift entries still to be checked;
			// matching is a case-insensitive substring of the app name.
			for (int i = mAppList.size() - 1; i >= 0; --i) {
				AppInfo appInfo = mAppList.get(i);
				String appName = appInfo.getAppName().toLowerCase();
				if (!appName.contains(text.toLowerCase())) {
					mAppList.remove(i);
				}
			}

			sort();
		}

	}

	public void sort() {
		// Counts against the saved black list rather than the staged cache, so apps ticked in this
		// session stay in the alphabetical part.
		List<String> blackItems = app.getBlackList(mFlag).getCachedList();
		blackCount = 0;
		for (AppInfo appInfo : mAppList) {
			if (blackItems.contains(appInfo.getPackageName())) {
				blackCount++;
			}
		}
		Utils.log("blackCount = " + blackCount);
		int N = mAppList.size();
		// Bubble sort over slots blackCount to N-1 only, assuming black-listed apps already fill
		// the front; with blackCount 1 and [B, z, a], pass i = 1 gives [B, a, z].
		for (int i = blackCount; i < N - 1; i++) {
			for (int j = N - 2; j >= i; j--) {
				if (compare(mAppList.get(j), mAppList.get(j + 1))) {
					swap(mAppList, j, j + 1);
				}
			}
		}
		notifyDataSetChanged();

	}

	private void swap(List list, int index1, int index2) {
		Object temp = list.get(index1);
		list.set(index1, list.get(index2));
		list.set(index2, temp);
	}

	private boolean compare(AppInfo o1, AppInfo o2) {
		boolean result = false;
		String s1 = o1.getAppName();
		String s2 = o2.getAppName();

		// Returns true only when the first name is strictly greater ignoring case, so equal names
		// are not swapped.
		if (s1.compareToIgnoreCase(s2) > 0) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}
}
