/*
 * Drives the home-screen widget, whose click sends the app's auto-kill broadcast and which can
 * show available memory. When memory display is on, refreshes go through an
 * AvailableMemoryTimerTask. Only the latest task is kept in a static field and stopped before a
 * new one starts. Screen on/off broadcasts relayed by TaskManagerService set isScreenOff. While
 * the screen is off, no new task is started. onUpdate also starts the service so those screen
 * broadcasts get sent.
 */
package mobi.rennovik.taskmanagerpro;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/*
 * This is the provider for the task manager's widget. 
 */

public class TaskManagerWidgetProvider extends AppWidgetProvider {

	@SuppressWarnings("unused")
	private static final String TAG = "TaskManagerWidgetProvider";
	
	
	/**
	 * At most one task runs. showWidgetAvailableMemory and onDeleted stop this one before anything
	 * else.
	 */
	public static AvailableMemoryTimerTask savedAvailableMemoryTimerTask = null;
	
	/**
	 * Builds one complete RemoteViews, with click intent, memory text and icon, and pushes the
	 * same views to each id.
	 */
	public static void
	updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_provider);
		Intent intent = new Intent(TaskManagerIntent.ACTION_AUTO_KILL_TASKS);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);
		
		if (SettingActivity.enableShowAvailableMemoryOnWidget(context)) {
			// Pads the value and adds an M suffix, e.g. 512 becomes "  512M  ".
			views.setTextViewText(R.id.wiget_available_memroy, "  " + Utils.getAvailableMemory(context) + "M  ");
		} else {
			views.setTextViewText(R.id.wiget_available_memroy, "");
		}
		
		if (SettingActivity.useOldIcon(context)) {
			views.setImageViewResource(R.id.widget_icon, R.drawable.old_icon);
		} else {
			views.setImageViewResource(R.id.widget_icon, Utils.market.getIcon());
		}
		
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}	
	}
	
	public void clearWidgetAvailableMemory(Context context, 
			AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_provider);
		// The views holds only the cleared text, so updateAppWidget gets no click intent or icon
		// from it.
		views.setTextViewText(R.id.wiget_available_memroy, "");
		
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
	
	public void showWidgetAvailableMemory(Context context, 
			AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Stops the old task on every call, so with the screen off the display simply stops
		// refreshing until screen-on.
		if (savedAvailableMemoryTimerTask != null) {
			savedAvailableMemoryTimerTask.stop();
		}
		if (SettingActivity.enableShowAvailableMemoryOnWidget(context)) {
			if (!isScreenOff) {
				AvailableMemoryTimerTask availableMemoryTimerTask = new AvailableMemoryTimerTask(context, 
						appWidgetManager, 
						appWidgetIds);
				availableMemoryTimerTask.start();
				savedAvailableMemoryTimerTask = availableMemoryTimerTask;
			}
		} else {
			// With memory display off, a full update writes the empty text instead.
			updateWidget(context, appWidgetManager, appWidgetIds);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		if (savedAvailableMemoryTimerTask != null) {
			savedAvailableMemoryTimerTask.stop();
		}
		// The remaining widgets get a refresh of their own.
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		// Queries the ids still present after deletion, and restarts the memory display only if
		// any widget remains.
		int[] remainingIds = mgr.getAppWidgetIds(new ComponentName(context, TaskManagerWidgetProvider.class));
		if (remainingIds.length > 0) {
			showWidgetAvailableMemory(context, mgr, remainingIds);
		}
	}
	
	/** Static because the system makes a new provider instance for each broadcast. */
	private static boolean isScreenOff = false;
	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class dispatches standard widget broadcasts to onUpdate and onDeleted.
		super.onReceive(context, intent);
		
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		// Uses every id of this provider, not only ids carried by the intent.
		int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(context, TaskManagerWidgetProvider.class));
		if (TaskManagerIntent.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
			// refresh the available memory shown on the widget
			showWidgetAvailableMemory(context, mgr, appWidgetIds);
		}
		if (TaskManagerIntent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			// when the screen is off, stop the running timer task
			// if there's any.
			isScreenOff = true;
			showWidgetAvailableMemory(context, mgr, appWidgetIds);
		}
		if (TaskManagerIntent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			// when the screen is on, we should refresh the widget.
			isScreenOff = false;
			showWidgetAvailableMemory(context, mgr, appWidgetIds);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		// Starts the service, whose screen-on/off relay lets the widget pause its timer and
		// refresh.
		TaskManagerService.startService(context);
		if (SettingActivity.enableShowAvailableMemoryOnWidget(context)) {
			showWidgetAvailableMemory(context, appWidgetManager, appWidgetIds);
		} else {
			updateWidget(context, appWidgetManager, appWidgetIds);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
