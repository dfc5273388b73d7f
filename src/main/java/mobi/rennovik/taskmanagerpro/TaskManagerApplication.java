/*
 * Keeps one icon cache and five named CachedList instances, all built once in onCreate and handed
 * out through getters, so code that reaches this Application object shares the same lists.
 */
package mobi.rennovik.taskmanagerpro;

import android.app.Application;

import mobi.rennovik.common.app.IconCache;

public class TaskManagerApplication extends Application {
	
	private IconCache mIconCache;
	private CachedList mWhiteList;
	private CachedList mBlackListScreen;
	private CachedList mBlackListRegular;
	private CachedList mBlackListStartup;
	private CachedList mIgnoreList;

	@Override
	public void onCreate() {
		super.onCreate();
		
		mIconCache = new IconCache();
		mBlackListScreen = new CachedList(getApplicationContext(), "BlackListScreen");
		mBlackListRegular = new CachedList(getApplicationContext(), "BlackListRegular");
		mBlackListStartup = new CachedList(getApplicationContext(), "BlackListStartup");
		mIgnoreList = new CachedList(getApplicationContext(), "IgnoreList");
		// Only the white list is built with a default array resource; the other four lists get
		// just a context and a name.
		mWhiteList = new CachedList(getApplicationContext(), "WhiteList", R.array.default_white_list);
		
	}
	
	public IconCache getIconCache() {
		return mIconCache;
	}
	
	public CachedList getIgnoreList() {
		return mIgnoreList;
	}
	
	public CachedList getWhiteList() {
		return mWhiteList;
	}

	/**
	 * appType 0, 1 and 2 select the screen, regular and startup black lists; any other value, such
	 * as 3, matches no case and returns null.
	 */
	public CachedList getBlackList(int appType) {
		CachedList cl = null;
		switch(appType){
		case 0: // screen
			cl = mBlackListScreen;
			break;
		case 1: // regular
			cl = mBlackListRegular;
			break;
		case 2: // startup
			cl = mBlackListStartup;
			break;
		}
		return cl;
	}

}
