/*
 * A list adapter base that shows a filtered and sorted view of apps in the caller's list and keeps
 * the full set in a second list. filter rebuilds the view from the full set by app name and then
 * re-applies the current sort, while sort(int) changes the ordering. add and remove update both
 * lists. Each change that alters the view ends in notifyDataSetChanged, so the attached view
 * redraws.
 */
package mobi.rennovik.common.app;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The base class for the application lists
 * 
 */
public abstract class AppListBaseAdapter extends BaseAdapter {

	public final static int SORT_BY_NAME_ASC = 0;
	public final static int SORT_BY_NAME_DESC = 1;
	public final static int SORT_BY_SIZE_ASC = 2;
	public final static int SORT_BY_SIZE_DESC = 3;
	public final static int SORT_BY_DATE_ASC = 4;
	public final static int SORT_BY_DATE_DESC = 5;

	Context mContext;
	/**
	 * -1 means no ordering has been chosen, and sort() does nothing until sort(int) sets a
	 * non-negative type; a type outside 0..5 makes compare return false, so nothing moves.
	 */
	private int mCurrentSortType = -1;
	/**
	 * Remembered so that add can re-apply the last filter.
	 */
	private String mCurrentFilterStr = "";
	List<AppInfo> mAppList = null;
	/**
	 * mAppList is the caller's own list and is changed in place; mAllAppList keeps the full,
	 * unfiltered set.
	 */
	List<AppInfo> mAllAppList = null;

	public AppListBaseAdapter(Context context, List<AppInfo> appList) {
		mContext = context;
		mAppList = appList;
		mAllAppList = new ArrayList<AppInfo>();
		mAllAppList.addAll(appList);
	}

	public void filter(String filterStr) {

		if (mAppList != null) {
			mAppList.clear();
			mAppList.addAll(mAllAppList);

			// Walking backwards means removing index i never shifts an index that is still to be
			// visited.
			for (int i = mAppList.size() - 1; i >= 0; i--) {
				AppInfo appInfo = mAppList.get(i);
				if (!appInfo.getAppName().toLowerCase().contains(filterStr.toLowerCase())) {
					mAppList.remove(i);
				}
			}

			sort();
			notifyDataSetChanged();
			mCurrentFilterStr = filterStr;
		}

	}

	public int getCurrentSortType() {
		return mCurrentSortType;
	}

	public void sort(int sortType) {
		// Sorting happens only when the type changes; asking again for the current type leaves the
		// list as it is.
		if (mCurrentSortType != sortType) {
			mCurrentSortType = sortType;
			sort();
			notifyDataSetChanged();
		}
	}

	private void sort() {
		if (mAppList != null && mCurrentSortType > -1) {

			// Bubble sort: each inner pass walks from the end toward i, so after pass i, position
			// i holds its final element. With sizes 30,10,20 under SIZE_ASC, pass 0 gives 10,30,20
			// and pass 1 gives 10,20,30.
			for (int i = 0; i < mAppList.size() - 1; i++) {
				for (int j = mAppList.size() - 2; j >= i; j--) {
					if (compare(mAppList.get(j), mAppList.get(j + 1))) {
						swap(mAppList, j, j + 1);
					}
				}
			}

		}
	}

	/**
	 * Returns true when appInfo1 must come after appInfo2. Descending types invert the ascending
	 * test, so under them equal keys also return true and are swapped.
	 */
	private boolean compare(AppInfo appInfo1, AppInfo appInfo2) {
		boolean swap = false;
		if (mCurrentSortType == SORT_BY_NAME_ASC || mCurrentSortType == SORT_BY_NAME_DESC) {
			String name1 = appInfo1.getAppName();
			String name2 = appInfo2.getAppName();
			swap = name1.compareToIgnoreCase(name2) > 0 ? true : false;
			if (mCurrentSortType == SORT_BY_NAME_DESC) {
				swap = swap ? false : true;
			}
		} else if (mCurrentSortType == SORT_BY_SIZE_ASC || mCurrentSortType == SORT_BY_SIZE_DESC) {
			long size1 = appInfo1.getAppSize();
			long size2 = appInfo2.getAppSize();
			swap = size1 > size2 ? true : false;
			if (mCurrentSortType == SORT_BY_SIZE_DESC) {
				swap = swap ? false : true;
			}

		} else if (mCurrentSortType == SORT_BY_DATE_ASC || mCurrentSortType == SORT_BY_DATE_DESC) {
			long date1 = appInfo1.getAppLastModified();
			long date2 = appInfo2.getAppLastModified();
			swap = date1 > date2 ? true : false;
			if (mCurrentSortType == SORT_BY_DATE_DESC) {
				swap = swap ? false : true;
			}
		}

		return swap;
	}

	private void swap(List list, int idx1, int idx2) {
		Object obj1 = list.get(idx1);
		list.set(idx1, list.get(idx2));
		list.set(idx2, obj1);
	}

	/**
	 * remove a application from the list
	 * 
	 * @param packageName
	 *            : specify the application to remove
	 */
	public void remove(String packageName) {

		// Only the first app with this package name is removed from each list; removal keeps the
		// order, so no re-sort is done.
		if (mAppList != null) {
			for (int i = 0; i < mAppList.size(); i++) {
				AppInfo appInfo = mAppList.get(i);
				String tmpPackageName = appInfo.getPackageName();
				if (tmpPackageName.equals(packageName)) {
					mAppList.remove(i);
					break;
				}
			}

			for (int i = 0; i < mAllAppList.size(); i++) {
				AppInfo appInfo = mAllAppList.get(i);
				String tmpPackageName = appInfo.getPackageName();
				if (tmpPackageName.equals(packageName)) {
					mAllAppList.remove(i);
					break;
				}
			}

			notifyDataSetChanged();
		}
	}

	/**
	 * add an application to the list
	 * 
	 * @param appInfo
	 *            : the applicaiton to add
	 */
	public void add(AppInfo appInfo) {

		// The app goes into the full list only; filter then copies it into the view if its name
		// matches, sorts and notifies.
		if (mAppList != null) {
			mAllAppList.add(appInfo);
			filter(mCurrentFilterStr);
		}
	}

	@Override
	public int getCount() {
		return mAppList == null ? 0 : mAppList.size();
	}

	@Override
	public Object getItem(int position) {
		return mAppList == null ? null : mAppList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes whenever filtering or sorting moves it.
		return position;
	}

}
