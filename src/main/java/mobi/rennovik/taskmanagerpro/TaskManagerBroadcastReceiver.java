/*
 * Reacts to broadcasts: after boot it restarts whichever background features the settings enable,
 * and any other action goes to TaskManagerService, with ACTION_REGULAR_KILL passed on as
 * ACTION_REGULAR_KILL_TASKS.
 */
package mobi.rennovik.taskmanagerpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TaskManagerBroadcastReceiver extends BroadcastReceiver {
	
	private static final String TAG = "TaskManagerBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			
			if (SettingActivity.enableAutoKill(context)) {
				TaskManagerService.startService(context);
			}
			
			if (SettingActivity.enableNotification(context)
					&& SettingActivity.enableNotificationShowData(context)) {
				TaskManagerService.startService(context);
			}

			// The stored regular-kill running flag is cleared on every boot before
			// startRegularKill runs, whatever the other settings are.
			SettingActivity.setRegularKillRunningStatus(context, false);
			TaskManager.startRegularKill(context);

			if (SettingActivity.enableNotification(context)
					&& SettingActivity.enableAutoRun(context)) {
				Utils.log("notification after boot");
				Utils.enableNotification(context);
			}

			if (SettingActivity.enableAutoKillOnStartup(context)) {
				// Startup kill is sent with an explicit action, unlike the plain service starts
				// above.
				TaskManagerService.startService(context,
						TaskManagerIntent.ACTION_STARTUP_KILL_TASKS);
			}

			if (SettingActivity.enableCPULaggingReminder(context)) {
				CpuUsageMonitor.start(context);
			}

		} else if (TaskManagerIntent.ACTION_REGULAR_KILL.equals(intent
				.getAction())) {
			TaskManagerService.startService(context,
					TaskManagerIntent.ACTION_REGULAR_KILL_TASKS);
		} else {
			// Any other action string is passed to the service unchanged for it to handle.
			TaskManagerService.startService(context, intent.getAction());
		}
	}

}
