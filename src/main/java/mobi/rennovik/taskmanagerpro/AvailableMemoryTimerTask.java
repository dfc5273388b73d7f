/*
 * Periodically refreshes home-screen widgets on its own Timer thread by calling
 * TaskManagerWidgetProvider.updateWidget. start reads the period from settings, and stop cancels
 * the task and timer and blanks the memory text. A cancelled TimerTask cannot be scheduled again,
 * so restarting needs a new instance.
 */
package mobi.rennovik.taskmanagerpro;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.RemoteViews;

import java.util.Timer;
import java.util.TimerTask;

public class AvailableMemoryTimerTask extends TimerTask {

	public static final String TAG = "AvailableMemoryTimerTask";
	
	private boolean started = false;
	private Timer timer;
	private Context context;
	private int[] appWidgetIds;
	private AppWidgetManager appWidgetManager;

	public AvailableMemoryTimerTask(Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		this.context = context;
		this.appWidgetIds = appWidgetIds;
		this.appWidgetManager = appWidgetManager;
		timer = new Timer();
	}

	public void start() {
		int frequency = SettingActivity.getShowAvailableMemoryOnWidgetFrequency(context);
		try {
			// The setting is in seconds, so 5 gives a 5000 ms period with the first run after 1
			// ms. schedule throws IllegalStateException if this task or timer was already used or
			// cancelled; that case is printed and started is still set.
			timer.schedule(this, 1, frequency * 1000);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		started = true;
	}

	public void stop() {
		// Cancels the task and then the timer thread, then clears the available-memory text on
		// every widget id given at construction.
		cancel();
		timer.cancel();
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.appwidget_provider);
		views.setTextViewText(R.id.wiget_available_memroy, "");
		appWidgetManager.updateAppWidget(appWidgetIds, views);
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	public Timer getTimer() {
		return timer;
	}

	@Override
	public void run() {
		TaskManagerWidgetProvider.updateWidget(context, appWidgetManager,
				appWidgetIds);
	}
}
