/*
 * Samples per-process CPU usage on a one-minute alarm and warns about apps that stay busy. start
 * schedules a repeating wake-up alarm that broadcasts to AlarmReceiver, and stop cancels it and
 * wipes the history. Each checkCpuUsage run parses one snapshot from top and keeps a count in a
 * private SharedPreferences file for each running package at 10% or more. The count is the number
 * of consecutive runs the package has stayed that busy, and a notification is posted when the
 * count reaches a multiple of ten.
 */
package mobi.rennovik.taskmanagerpro;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CpuUsageMonitor {
	
	public static final String TAG = CpuUsageMonitor.class.getSimpleName();
	public static final String PREF_KEY = "cpu_usage_history";
	
	public static void start(Context context){
		Log.d(TAG, "start");
		PendingIntent pi = getPendingIntent(context);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancelling first means a repeated start leaves a single alarm, because the intent from
		// getPendingIntent always has the same component and action.
		am.cancel(pi);
		// The first alarm fires at once, since the calendar holds the current time, and then every
		// 60,000 ms.
		am.setRepeating(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(),
                60 * 1000, pi);
	}
	
	public static void stop(Context context){
		Log.d(TAG, "stop");
		PendingIntent pi = getPendingIntent(context);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		try {
			am.cancel(pi);
		} catch (Exception e) {
		}
		
		clearHighCpuUsageHistory(context);
	}
	
	private static PendingIntent getPendingIntent(Context context){
		Intent i = new Intent(context, AlarmReceiver.class);
		i.setAction(AlarmReceiver.ACTION_CPU_USAGE_MONITOR);
		return PendingIntent.getBroadcast(context, 1, i,
				PendingIntent.FLAG_CANCEL_CURRENT);
	}
	
	private static SharedPreferences getPref(Context context){
		return context.getApplicationContext().getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
	}
	
	// Criteria:
	// CPU usage >= 10%
	
	public static void checkCpuUsage(Context context) {
		Log.d(TAG, "check cpu usage");
		
		PackageManager pm = context.getPackageManager();
		
		List<ResolveInfo> runningTasks = TaskManager.getRunningTaskList(context);
		
		
		SharedPreferences pref = getPref(context);
		// Captured before the clear below, so this snapshot is the only record of the previous
		// run's counts.
		Map<String, ?> oldHistory = pref.getAll();
		
		BufferedReader reader = null;
		
		try {
			String command = "top -m 15 -d 1 -n 1";
			
			Process p = Runtime.getRuntime().exec(command);
			reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String line = reader.readLine();
			
			// Group 1 is the integer percentage. Group 2 is the last whitespace-preceded name of
			// word characters and dots, with an optional ":suffix" dropped, so "12% …
			// com.example.app:remote" yields 12 and "com.example.app".
			String pattern = "^.*?\\s+(\\d+)\\%.*?\\s+([\\w\\.]+)(:.*?){0,1}$";
			Pattern linePattern = Pattern.compile(pattern);
			
			// Every key is dropped here, so a package that is absent or below the threshold in
			// this run loses its count and starts again at 1.
			pref.edit().clear().commit();
			
			while (line != null) {
	 
				line = line.trim();
				Matcher m = linePattern.matcher(line);
				
        		if (m.find()) {

        			ResolveInfo ri = null;
        			
        			int cpuUsage = 0;
					String pkgName = "";
					
					cpuUsage = Integer.parseInt(m.group(1));
					pkgName = m.group(2);

					// Names without a dot are skipped, and so is this app itself.
					if (pkgName.contains(".") && !pkgName.equals(context.getPackageName())) {
						String proc_name = null;
						for (ResolveInfo info : runningTasks) {
							if(info.activityInfo.packageName.equals(pkgName)){
								ri = info;
								proc_name = (String) info.activityInfo.loadLabel(pm);
								break;
							}
						}

						// Only packages present in TaskManager's running-task list are counted.
						if(ri != null && cpuUsage > 9){
							int times = 1;
							// Over successive busy runs a package is stored as 1, 2 … 10. The run
							// that reads 10 notifies with times 10 and stores 11, and later
							// notices come at 20, 30 and so on.
							if(oldHistory != null && oldHistory.get(pkgName) != null){
								
								times = ((Integer)oldHistory.get(pkgName)).intValue();
								
								if(times / 10 >0 && times % 10 == 0){
									notifyHighCpuUsage(context, pkgName, times);
								}
								
								times++;
							}
							
							
							pref.edit().putInt(pkgName, times).commit();
						}
						
						
					}
        		}
        		
        		line = reader.readLine();
			}
		
			p.waitFor();
			
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally{
			if(reader != null){
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	public static int getHighCpuUsageTime(Context context, String packageName){
		SharedPreferences pref = getPref(context);
		// Returns one less than the stored count, or 0 when absent. Right after the notice at 10,
		// the file holds 11, so this returns 10.
		int times = pref.getInt(packageName, 0);
		if(times > 0){
			times = times - 1;
		}
		
		return times;
	}
	
	public static void removeFromHighCpuUsageList(Context context, String packageName){
		SharedPreferences pref = getPref(context);
		pref.edit().remove(packageName).commit();
	}
	
	public static void clearHighCpuUsageHistory(Context context){
		SharedPreferences pref = getPref(context);
		pref.edit().clear().commit();
	}
	
	public static void notifyHighCpuUsage(Context context, String packageName, int times){
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification();
		n.icon = R.drawable.notif_cpuwarning;
		n.when = System.currentTimeMillis();
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		
		Intent i = new Intent(context, HighCpuBoostDialog.class);
		i.putExtra(HighCpuBoostDialog.HIGH_CPU_PKG_NAME, packageName);
		i.putExtra(HighCpuBoostDialog.HIGH_CPU_TIME, times);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
		// extras, so the dialog gets the package and count of the latest notice.
		PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		n.setLatestEventInfo(context, context.getResources().getString(R.string.high_cpu_notification_title),
				context.getResources().getString(R.string.high_cpu_notification_summary), pi);
		
		// The fixed id 1 makes each new warning replace the previous one.
		nm.notify(1, n);
	}
}
