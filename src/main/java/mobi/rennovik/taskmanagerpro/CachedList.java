package mobi.rennovik.taskmanagerpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A named list of package names, held in memory and saved in a preferences file of its own
 * ("cached_list_" + name) on every change, so it survives a restart of the app. A list given a
 * default array starts from that array until it is first saved.
 */
public class CachedList {

	private static final String PREF_PREFIX = "cached_list_";
	private static final String KEY_ITEMS = "items";
	// Package names never hold a space.
	private static final String SEPARATOR = " ";

	private final SharedPreferences mPref;
	private final List<String> mList = new ArrayList<String>();

	public CachedList(Context context, String name) {
		this(context, name, 0);
	}

	public CachedList(Context context, String name, int defaultArrayRes) {
		mPref = context.getSharedPreferences(PREF_PREFIX + name, Context.MODE_PRIVATE);
		String saved = mPref.getString(KEY_ITEMS, null);
		if (saved != null) {
			for (String pkg : TextUtils.split(saved, SEPARATOR)) {
				if (pkg.length() > 0) {
					mList.add(pkg);
				}
			}
		} else if (defaultArrayRes != 0) {
			mList.addAll(Arrays.asList(context.getResources().getStringArray(defaultArrayRes)));
		}
	}

	public synchronized void add(String packageName) {
		if (!mList.contains(packageName)) {
			mList.add(packageName);
			save();
		}
	}

	public synchronized void add(List<String> packageNames) {
		for (String pkg : packageNames) {
			if (!mList.contains(pkg)) {
				mList.add(pkg);
			}
		}
		save();
	}

	public synchronized void remove(String packageName) {
		mList.remove(packageName);
		save();
	}

	public synchronized void remove(List<String> packageNames) {
		mList.removeAll(new ArrayList<String>(packageNames));
		save();
	}

	/**
	 * The live list: later changes show in it.
	 */
	public List<String> getCachedList() {
		return mList;
	}

	public synchronized String[] getCachedStringArray() {
		return mList.toArray(new String[mList.size()]);
	}

	private void save() {
		mPref.edit().putString(KEY_ITEMS, TextUtils.join(SEPARATOR, mList)).commit();
	}
}
