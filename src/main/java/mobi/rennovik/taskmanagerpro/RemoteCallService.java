/*
 * Background service that adds the package named in the "package_name" extra to the application's
 * ignore list whenever it is started with the add-to-ignore-list action.
 */
package mobi.rennovik.taskmanagerpro;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class RemoteCallService extends Service {
	
	private static final String TAG = "RemoteCallService";
	
	private CachedList mIgnoreList;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The list is taken from the application object once, at creation, and onStart relies on
		// it being set.
		mIgnoreList = ((TaskManagerApplication) getApplication()).getIgnoreList();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means this service can only be started, not bound.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// The service can be started with a null intent, so this check returns early.
		if (intent == null) return;
		
		if (TaskManagerIntent.ACTION_ADD_TO_IGNORE_LIST.equals(intent.getAction())) {
			String packageName = intent.getStringExtra("package_name");
			if (packageName != null) {
				Utils.log("add " + packageName + " to ignore list");
				mIgnoreList.add(packageName);
			}
		}
	}

}
