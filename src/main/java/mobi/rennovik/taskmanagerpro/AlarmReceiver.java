/*
 * Handles alarm broadcasts by action: it starts the task manager service, runs a CPU usage check,
 * or performs a self-check. The self-check shuts the app's activity down when the app is not in
 * the foreground.
 */
package mobi.rennovik.taskmanagerpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver{

	public static final String TAG = AlarmReceiver.class.getName();
	public static final String ACTION_START_SERVICE = AlarmReceiver.class
			.getPackage() + ".ACTION_START_SERVICE";
	public static final String ACTION_SELF_CHECK = AlarmReceiver.class
			.getPackage() + ".ACTION_SELF_CHECK";
	public static final String ACTION_CPU_USAGE_MONITOR = AlarmReceiver.class
			.getPackage() + ".ACTION_CPU_USAGE_MONITOR";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {			
			Log.d(TAG, intent.getAction());
			// Any action other than these three is ignored.
			if (intent.getAction().equals(ACTION_START_SERVICE)) {
				TaskManagerService.startService(context);
			} else if (intent.getAction().equals(ACTION_CPU_USAGE_MONITOR)) {
				CpuUsageMonitor.checkCpuUsage(context);
			} else if (intent.getAction().equals(ACTION_SELF_CHECK)) {

				// When another app is on top, the self-check schedule is removed and a service
				// start is scheduled before the activity is killed. The killed activity therefore
				// does not leave the service unscheduled.
				if (!TaskManager.isAppAtTopOfStack(context,
						context.getPackageName())) {
					Log.d(TAG, "app not in foreground");
					TaskManager.removeCheckSelfSchedule(context);
					TaskManager.scheduleStartService(context);
					TaskManager.killActivityOnly(context);					
				} else {
					Log.d(TAG, "app in foreground");					
				}

			}
		}
	}

}
