/*
 * Runs StartupActivity in Robolectric against fake installed apps, fake running processes and a
 * fake memory reading, all set up through TestApps. It then opens the screen that StartupActivity
 * started and waits for its task list to fill. Finally it prints that screen's title, its visible
 * texts and buttons, one line per list row with its tick state, and the options menu. The helpers
 * print, taskList and texts each walk the view tree depth-first.
 */
package mobi.rennovik.taskmanagerpro;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): launches StartupActivity as the launcher would, on an emulated phone where a
 * few other apps are installed and running, follows it to the screen it opens and prints what that
 * screen shows. Run it alone: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApps.KillingActivityManager.class)
public class Start {

	@Test
	public void start() {
		// The host's part: a phone with a few apps installed and running.
		TestApps.install("com.example.mail", "Mail", 4 << 20, false);
		// Shifting by 20 turns MiB into bytes, so 12 << 20 writes a 12,582,912-byte apk file for
		// Maps.
		TestApps.install("com.example.maps", "Maps", 12 << 20, false);
		TestApps.install("com.example.music", "Music", 7 << 20, false);
		// Each of these four packages gets one process, with pids 1001 to 1004, and each reports
		// 24576 kB (24 MiB) of RAM.
		TestApps.run(24576, "com.example.mail", "com.example.maps", "com.example.music",
				"mobi.rennovik.taskmanagerpro");
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// The long suffix matters because 4096 << 20 is 2^32, which would overflow an int.
		memory.availMem = 1536L << 20;
		memory.totalMem = 4096L << 20;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("mobi.rennovik.taskmanagerpro", StartupActivity.class.getName());
		Activity startup = Robolectric.buildActivity(StartupActivity.class, launch).setup().get();
		// If StartupActivity started nothing, next is null and the next line throws.
		Intent next = shadowOf(startup).getNextStartedActivity();
		// Any started class other than V3 is treated as V1.
		Class<? extends Activity> screen = TaskManagerActivityV3.class.getName().equals(next.getComponent().getClassName())
				? TaskManagerActivityV3.class : TaskManagerActivityV1.class;
		final Activity main = Robolectric.buildActivity(screen, next).setup().visible().get();
		final ListView list = taskList(main.findViewById(android.R.id.content));
		// idleUntil gives up after about 5 s with an AssertionError; the threshold of 4 matches
		// the four packages passed to run.
		TestApps.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 4);

		System.out.println("=== " + screen.getSimpleName() + " ===");
		System.out.println("Title: " + main.getTitle());
		print(main.findViewById(android.R.id.content), list);
		System.out.println("Running apps:");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The cast holds because taskList only returns a list whose adapter is a
			// TaskListAdapter.
			boolean ticked = ((TaskListAdapter) list.getAdapter()).getItem(i).isSelected();
			StringBuilder row = new StringBuilder(ticked ? "  [x] " : "  [ ] ");
			// Passing a null convertView makes the adapter build a fresh row view for each row.
			texts(list.getAdapter().getView(i, null, list), row);
			System.out.println(row);
		}
		// The menu is null when the activity creates none, so nothing is printed in that case.
		Menu menu = shadowOf(main).getOptionsMenu();
		if (menu != null) {
			StringBuilder items = new StringBuilder("Menu:");
			for (int i = 0; i < menu.size(); i++) {
				items.append(" | ").append(menu.getItem(i).getTitle());
			}
			System.out.println(items);
		}
	}

	/** Prints the visible texts and buttons of the screen, leaving out the list. */
	private static void print(View view, ListView list) {
		// Stopping at the list keeps its rows from being printed twice; a hidden view also hides
		// its whole subtree.
		if (view == null || view == list || view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Button is tested first because it extends TextView; an empty TextView matches no branch
		// and prints nothing.
		if (view instanceof Button) {
			System.out.println("Button: [" + ((Button) view).getText() + "]");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("Text: " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), list);
			}
		}
	}

	/** The list whose adapter is the app's TaskListAdapter. */
	private static ListView taskList(View view) {
		// Returns the first match in depth-first child order, or null when there is none.
		if (view instanceof ListView && ((ListView) view).getAdapter() instanceof TaskListAdapter) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = taskList(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Each visible TextView, buttons included, adds its text plus two spaces; unlike print, a null
	 * view is not checked here.
	 */
	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			out.append(((TextView) view).getText()).append("  ");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
