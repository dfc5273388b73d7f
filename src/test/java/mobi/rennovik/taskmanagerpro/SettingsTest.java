/*
 * Robolectric tests for the settings screen. They check that each tick box and choice dialog
 * writes a value the static getters on SettingActivity return, and that these values change what
 * other activities do on start. Persistence is checked by starting a second SettingActivity and
 * reading its widgets, so stored values have to outlive the instance that wrote them. `choose`
 * works on whichever dialog was shown most recently, so it has to follow the click that opened
 * that dialog.
 */
package mobi.rennovik.taskmanagerpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Process;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Each call builds a new instance, so reading widgets from it shows values restored from
	 * storage rather than state left in memory.
	 */
	private SettingActivity start() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	private static boolean ticked(Activity a, int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** Clicks row `row` of the single-choice dialog the last click opened. */
	private static void choose(int row) {
		// This is the most recent dialog shown anywhere in the test, not one tied to a given
		// activity.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(row);
	}

	@Test
	public void eachRowSavesItsTickAndShowsItAgain() {
		SettingActivity a = start();
		// Each pair is {row id, checkbox id}, and clicking the row flips its checkbox.
		int[][] rows = { { R.id.setting_auto_startup_item, R.id.setting_auto_startup_checkbox },
				{ R.id.setting_exit_after_kill_item, R.id.setting_exit_after_kill_checkbox },
				{ R.id.setting_widget_show_available_memory_item, R.id.setting_widget_show_available_memory_checkbox },
				{ R.id.setting_auto_update_item, R.id.setting_auto_update_checkbox },
				{ R.id.setting_use_old_icon_item, R.id.setting_use_old_icon_checkbox } };
		// The states before the clicks are recorded so the reload check below holds whatever the
		// defaults are. The getters then expect auto-run and auto-update off and the other three
		// settings on.
		boolean[] before = new boolean[rows.length];
		for (int i = 0; i < rows.length; i++) {
			before[i] = ticked(a, rows[i][1]);
			a.findViewById(rows[i][0]).performClick();
		}
		assertFalse(SettingActivity.enableAutoRun(a));
		assertTrue(SettingActivity.shouldExitAfterKill(a));
		assertTrue(SettingActivity.enableShowAvailableMemoryOnWidget(a));
		assertFalse(SettingActivity.enableAutoUpdate(a));
		assertTrue(SettingActivity.useOldIcon(a));
		SettingActivity again = start();
		for (int i = 0; i < rows.length; i++) {
			// Every checkbox on the reloaded screen shows the opposite of its first state.
			assertEquals(!before[i], ticked(again, rows[i][1]));
		}
	}

	@Test
	public void refreshFrequencyDialogSavesSecondsAndItem() {
		SettingActivity a = start();
		TextView label = (TextView) a.findViewById(R.id.setting_refresh_frequency_textview);
		// The label defaults to "3 s". Choosing dialog row 3 stores 5 seconds and item index 3 as
		// separate values, and the label updates at once and again on a reloaded screen.
		assertEquals("3 s", label.getText().toString());
		a.findViewById(R.id.setting_widget_show_available_memory_frequency_item).performClick();
		choose(3);
		assertEquals(5, SettingActivity.getShowAvailableMemoryOnWidgetFrequency(a));
		assertEquals(3, SettingActivity.getFrequencyItem(a));
		assertEquals("5 s", label.getText().toString());
		assertEquals("5 s", ((TextView) start().findViewById(R.id.setting_refresh_frequency_textview))
				.getText().toString());
	}

	@Test
	public void buttonPositionPicksOldScreenLayout() {
		SettingActivity a = start();
		a.findViewById(R.id.setting_button_position_item).performClick();
		choose(1);
		// Row 1 means bottom, and the old screen then has its kill-button row last. Row 0 puts
		// that row back first.
		assertEquals(SettingActivity.BUTTON_POSITION_BOTTOM, SettingActivity.getButtonPosition(a));
		assertEquals(false, buttonsOnTop());
		a.findViewById(R.id.setting_button_position_item).performClick();
		choose(0);
		assertEquals(true, buttonsOnTop());
	}

	/** True when the old screen's kill button row is first (layout main), false when last (main2). */
	private static boolean buttonsOnTop() {
		// Only `create()` is needed, since the check reads the inflated layout and not visibility.
		Activity v1 = Robolectric.buildActivity(TaskManagerActivityV1.class).create().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) v1.findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup buttons = (ViewGroup) v1.findViewById(R.id.ButtonKillTask).getParent();
		return root.indexOfChild(buttons) == 0;
	}

	@Test
	public void useOldUiMakesStartupOpenOldScreen() {
		SettingActivity a = start();
		TextView position = (TextView) a.findViewById(R.id.setting_button_position_title);
		// The button-position title is disabled until the old-UI box is ticked.
		assertFalse(position.isEnabled());
		a.findViewById(R.id.setting_use_old_ui_layout_item).performClick();
		assertTrue(ticked(a, R.id.setting_use_old_ui_layout_checkbox));
		assertTrue(position.isEnabled());
		// The startup activity sends users to V1 while old UI is ticked and to V3 after it is
		// unticked, and it finishes itself.
		Activity startup = Robolectric.buildActivity(StartupActivity.class).create().get();
		assertEquals(TaskManagerActivityV1.class.getName(), next(startup).getComponent().getClassName());
		assertTrue(startup.isFinishing());

		a.findViewById(R.id.setting_use_old_ui_layout_item).performClick();
		startup = Robolectric.buildActivity(StartupActivity.class).create().get();
		assertEquals(TaskManagerActivityV3.class.getName(), next(startup).getComponent().getClassName());
	}

	@Test
	public void languageChoiceIsSavedAndRestartsApp() {
		SettingActivity a = start();
		a.findViewById(R.id.setting_language_item).performClick();
		// The language dialog offers two rows. Row 1 saves "en", restarts through StartupActivity,
		// finishes and kills its own process, and ShadowProcess only records that kill. A reloaded
		// screen shows "English".
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		choose(1);
		assertEquals("en", SettingActivity.getLanguage(a));
		Intent restart = next(a);
		assertEquals(StartupActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue(a.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals("English", ((TextView) start().findViewById(R.id.setting_language_textview))
				.getText().toString());
	}

	@Test
	public void rowsOpenAboutAndIgnoreList() {
		SettingActivity a = start();
		a.findViewById(R.id.setting_about_item).performClick();
		// Each row click queues one intent, and the intents are popped in click order.
		assertEquals(AboutActivity.class.getName(), next(a).getComponent().getClassName());
		a.findViewById(R.id.setting_ignorelist_item).performClick();
		assertEquals(IgnoreListActivity.class.getName(), next(a).getComponent().getClassName());
	}
}
