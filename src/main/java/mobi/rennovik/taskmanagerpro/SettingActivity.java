/*
 * Shows a settings screen whose rows mirror values in the app's default SharedPreferences, and
 * offers static getters and setters that let other code read and write the same keys with the same
 * defaults. onCreate sets the theme, inflates the layout and calls initViews. initViews loads each
 * stored value into its checkbox or label, then attaches click listeners that change the widget
 * and write the new value back at once. Some changes also broadcast a widget update or relaunch
 * the whole app. Update-check results arrive through CheckerEventListener and are forwarded as
 * messages to mHandler, which shows the matching dialog.
 */
package mobi.rennovik.taskmanagerpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aduwant.ads.sdk.CheckUpdateTask;
import com.aduwant.ads.sdk.CheckerEventListener;
import com.aduwant.ads.sdk.RecommendApp;

import java.util.List;

import org.json.JSONObject;

public class SettingActivity extends ActionBarActivity implements
		CheckerEventListener {

	/**
	 * The refresh dialog's selected position indexes this array to get the seconds value, so it
	 * needs at least as many entries as R.array.widget_show_available_memory_frequency_list. The
	 * default position 2 gives 3, which matches the "3" default in
	 * getShowAvailableMemoryOnWidgetFrequency.
	 */
	private int[] FREQUENCYS = { 1, 2, 3, 5, 10 };
	/**
	 * Set only in the refresh-frequency dialog listener, from FREQUENCYS[mFrequencyItem].
	 */
	private int mRefreshFrequency;
	/**
	 * Position in the refresh-frequency dialog. It is loaded in initViews and updated on each
	 * choice, so the dialog reopens with the last choice checked.
	 */
	private int mFrequencyItem;
	/**
	 * Int key read by isAVScanEnabled and written by setAVScanFlag.
	 */
	public static final String KEY_AV_SCAN_FLAG = "av_scan_flag";

	private LinearLayout mAutoStartupLayout;
	private LinearLayout mIgnoreListLayout;
	private LinearLayout mExitAfterKillLayout;
	private CheckBox mAutoStartupCheckBox;
	private CheckBox mExitAfterKillCheckBox;
	private LinearLayout mShowAvailMemoryLayout;
	private CheckBox mShowAvailMemoryCheckBox;
	private LinearLayout mRefreshFrequencyLayout;
	private TextView mRefreshFrequencyTextView;
	private LinearLayout mLanguageLayout;
	private TextView mLanguageTextView;
	private CheckBox mUseOldIconCheckBox;
	private LinearLayout mUseOldIconLayout;
	private CheckBox mUseOldUICheckBox;
	private LinearLayout mUseOldUILayout;

	/**
	 * Stored button positions are 1-based, while the dialog uses 0-based positions, so the
	 * listener adds 1 when saving and subtracts 1 when preselecting.
	 */
	public static final int BUTTON_POSITION_TOP = 1;
	public static final int BUTTON_POSITION_BOTTOM = 2;
	private LinearLayout mButtonPositionLayout;
	private TextView mButtonPositionTitleTextView;
	private TextView mButtonPositionSummaryTextView;
	/**
	 * Reloaded from preferences each time the dialog opens, and compared with the new choice so an
	 * unchanged pick is not written.
	 */
	private int btnPositionItem = 0;

	private LinearLayout mAutoUpdateLayout;
	private LinearLayout mAboutLayout;
	private CheckBox mAutoUpdateCheckBox;

	/**
	 * Holds this activity. It is assigned in onCreate before initViews runs, and every listener
	 * and preference call uses it as its Context.
	 */
	private Context mContext;

	/**
	 * Boolean key shared by isRegularKillRunning and setRegularKillRunningStatus.
	 */
	public static final String KEY_IS_AUTO_KILL_RUNNING = "is_auto_kill_running";
	/**
	 * Int key shared by getLastVersionCode and setLastVersionCode.
	 */
	public static final String KEY_LAST_VERSION_CODE = "last_version_code";
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView, so the action bar and
		// inflated views are built with it.
		setTheme(R.style.Theme_ATMTheme_white_title);
		super.onCreate(savedInstanceState);
		// The up arrow is handled in onOptionsItemSelected, which finishes this screen.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		setContentView(R.layout.setting_layout);
		// mContext must be set before initViews, because initViews reads preferences through it.
		mContext = this;
		initViews();
	}

	private void initViews() {
		mIgnoreListLayout = (LinearLayout) findViewById(R.id.setting_ignorelist_item);
		mAutoStartupLayout = (LinearLayout) findViewById(R.id.setting_auto_startup_item);
		mExitAfterKillLayout = (LinearLayout) findViewById(R.id.setting_exit_after_kill_item);
		mAutoStartupCheckBox = (CheckBox) findViewById(R.id.setting_auto_startup_checkbox);
		mAutoStartupCheckBox.setChecked(SettingActivity.enableAutoRun(mContext));
		mExitAfterKillCheckBox = (CheckBox) findViewById(R.id.setting_exit_after_kill_checkbox);
		mExitAfterKillCheckBox.setChecked(SettingActivity
				.shouldExitAfterKill(mContext));

		mShowAvailMemoryLayout = (LinearLayout) findViewById(R.id.setting_widget_show_available_memory_item);
		mShowAvailMemoryCheckBox = (CheckBox) findViewById(R.id.setting_widget_show_available_memory_checkbox);
		mShowAvailMemoryCheckBox.setChecked(SettingActivity
				.enableShowAvailableMemoryOnWidget(mContext));
		mRefreshFrequencyLayout = (LinearLayout) findViewById(R.id.setting_widget_show_available_memory_frequency_item);
		mRefreshFrequencyTextView = (TextView) findViewById(R.id.setting_refresh_frequency_textview);
		// The label shows the stored seconds value with an " s" suffix. A stored value that is not
		// a number would throw NumberFormatException from parseInt.
		mRefreshFrequencyTextView.setText(SettingActivity
				.getShowAvailableMemoryOnWidgetFrequency(mContext) + " s");
		Utils.log("mRefreshFrequencyTextView = "
				+ mRefreshFrequencyTextView.getText());

		// The position is stored separately from the seconds value. The dialog listener saves both
		// together, which keeps them in step.
		mFrequencyItem = SettingActivity.getFrequencyItem(mContext);

		mLanguageLayout = (LinearLayout) findViewById(R.id.setting_language_item);
		mLanguageTextView = (TextView) findViewById(R.id.setting_language_textview);

		// These two arrays are parallel: the code at index i in iso_languages belongs to the
		// display name at index i in languages. Both the label lookup and the language dialog
		// depend on that pairing.
		final CharSequence[] isoLanguages = mContext.getResources()
				.getStringArray(R.array.iso_languages);
		final CharSequence[] languages = mContext.getResources()
				.getStringArray(R.array.languages);

		// formatLanguageStr returns null when the stored code matches no entry, and the label then
		// shows no text.
		String languageStr = formatLanguageStr(isoLanguages, languages);
		mLanguageTextView.setText(languageStr);

		mUseOldIconLayout = (LinearLayout) findViewById(R.id.setting_use_old_icon_item);
		mUseOldIconCheckBox = (CheckBox) findViewById(R.id.setting_use_old_icon_checkbox);
		mUseOldIconCheckBox.setChecked(useOldIcon(mContext));

		mUseOldUILayout = (LinearLayout) findViewById(R.id.setting_use_old_ui_layout_item);
		mUseOldUICheckBox = (CheckBox) findViewById(R.id.setting_use_old_ui_layout_checkbox);
		mUseOldUICheckBox.setChecked(useOldUI(mContext));

		// The old-icon and old-UI rows are shown only when Utils.market.enableOld() returns true.
		// Otherwise they are removed from the layout.
		mUseOldIconLayout
				.setVisibility(Utils.market.enableOld() ? View.VISIBLE
						: View.GONE);
		mUseOldUILayout
				.setVisibility(Utils.market.enableOld() ? View.VISIBLE
						: View.GONE);

		mButtonPositionLayout = (LinearLayout) findViewById(R.id.setting_button_position_item);
		mButtonPositionTitleTextView = (TextView) findViewById(R.id.setting_button_position_title);
		mButtonPositionSummaryTextView = (TextView) findViewById(R.id.setting_button_position_summary);
		// The button-position row looks enabled only while the old UI is selected. The old-UI
		// listener recomputes this after every toggle.
		setButtonPositionStatus(useOldUI(mContext));

		mAboutLayout = (LinearLayout) findViewById(R.id.setting_about_item);
		mAutoUpdateLayout = (LinearLayout) findViewById(R.id.setting_auto_update_item);
		mAutoUpdateCheckBox = (CheckBox) findViewById(R.id.setting_auto_update_checkbox);
		mAutoUpdateCheckBox
				.setChecked(SettingActivity.enableAutoUpdate(mContext));

		mAboutLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(SettingActivity.this,
						AboutActivity.class);
				startActivity(intent);
			}
		});

		// The whole row is clickable. It flips the checkbox, then saves the checkbox's new state,
		// so the UI and the stored value match after each tap. The startup, exit-after-kill and
		// other toggle rows below follow the same pattern.
		mAutoUpdateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAutoUpdateCheckBox.setChecked(!mAutoUpdateCheckBox
						.isChecked());
				save("setting_auto_update", mAutoUpdateCheckBox.isChecked(),
						mContext);
			}
		});

		mButtonPositionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With the default "1" this preselects item 0. A stored value outside the list's
				// range would preselect a position the list does not have.
				btnPositionItem = getButtonPosition(mContext);
				new AlertDialog.Builder(mContext)
						.setTitle(R.string.dialog_screen_auto_kill_title)
						.setSingleChoiceItems(R.array.button_position_list,
								btnPositionItem - 1,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Converts back to the 1-based value. For example, tapping
										// the second item gives which 1, so "2" is stored. It is
										// saved as a String because getButtonPosition reads it
										// with getString and parseInt.
										int temp = which + 1;
										if (btnPositionItem != temp) {
											btnPositionItem = temp;
											save("setting_button_position", ""
													+ btnPositionItem, mContext);
										}
										dialog.dismiss();
									}
								}).setNegativeButton(R.string.cancel, null)
						.show();
			}
		});

		mUseOldIconLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUseOldIconCheckBox.setChecked(!mUseOldIconCheckBox
						.isChecked());
				save("setting_use_old_icon",
						mUseOldIconCheckBox.isChecked(), mContext);

				// After the icon choice is saved, the notification is turned off and on again and
				// a widget update is broadcast, so both redraw using the new setting.
				Utils.disableNotification(SettingActivity.this);
				Utils.enableNotification(SettingActivity.this);
				Intent i = new Intent(
						TaskManagerIntent.ACTION_APPWIDGET_UPDATE);
				sendBroadcast(i);
			}
		});
		mUseOldUILayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUseOldUICheckBox
						.setChecked(!mUseOldUICheckBox.isChecked());
				// setOldUI commits synchronously, so the useOldUI read on the next line already
				// sees the new value.
				setOldUI(mContext, mUseOldUICheckBox.isChecked());
				setButtonPositionStatus(useOldUI(mContext));
			}
		});

		mLanguageLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Entry 0 of the shared display array is replaced with the localized auto-select
				// label before each dialog. That array is the same one captured when the listener
				// was created.
				languages[0] = mContext.getResources().getString(
						R.string.auto_select_language);
				String language = getLanguage(mContext);
				int position = 0;
				int length = isoLanguages.length;
				// The loop never breaks, so the last matching index wins. The position stays 0
				// when the stored code matches nothing.
				for (int i = 0; i < length; i++) {
					if (TextUtils.equals(isoLanguages[i], language)) {
						position = i;
					}
				}
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
						mContext);
				dialogBuilder.setSingleChoiceItems(languages, position,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String lan = isoLanguages[which].toString();
								// setLanguage uses commit, which writes synchronously, so the new
								// code is persisted before TaskManager.killSelf ends the process
								// below.
								setLanguage(mContext, lan);
								dialog.dismiss();
								// Restart the app so the new language is applied
								Intent intent = getBaseContext()
										.getPackageManager()
										.getLaunchIntentForPackage(
												getBaseContext()
														.getPackageName());
								// Relaunches the package's launch activity with CLEAR_TOP. This
								// screen is then finished and the process is killed, so the app
								// starts again and reads the saved language.
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
								TaskManager.killSelf(mContext);
							}
						});
				dialogBuilder.show();
			}

		});

		mShowAvailMemoryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mShowAvailMemoryCheckBox.setChecked(!mShowAvailMemoryCheckBox
						.isChecked());
				// A widget update is broadcast right after saving, so the widget can redraw with
				// the memory display turned on or off.
				save("setting_widget_show_available_memory",
						mShowAvailMemoryCheckBox.isChecked(), mContext);
				/************* Update widget UI *************/
				Intent intent = new Intent(
						TaskManagerIntent.ACTION_APPWIDGET_UPDATE);
				sendBroadcast(intent);
			}
		});

		mRefreshFrequencyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// This broadcast is sent when the row is tapped, before any frequency is picked in
				// the dialog.
				Intent intent = new Intent(
						TaskManagerIntent.ACTION_APPWIDGET_UPDATE);
				sendBroadcast(intent);

				new AlertDialog.Builder(mContext)
						.setTitle(R.string.dialog_screen_auto_kill_title)
						.setSingleChoiceItems(
								R.array.widget_show_available_memory_frequency_list,
								mFrequencyItem,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// For example, tapping the fourth item gives which 3, so
										// FREQUENCYS[3] is 5, the label reads "5 s", "5" is stored
										// as a String and 3 is stored as an int. The seconds key
										// must stay a String, because the getter reads it with
										// getString.
										mFrequencyItem = which;
										mRefreshFrequency = FREQUENCYS[mFrequencyItem];
										mRefreshFrequencyTextView
												.setText(mRefreshFrequency
														+ " s");
										save("setting_widget_show_available_memory_frequency",
												mRefreshFrequency + "",
												mContext);
										save("setting_memory_frequency_item",
												mFrequencyItem, mContext);
										dialog.dismiss();
									}
								}).setNegativeButton(R.string.cancel, null)
						.show();
			}
		});

		mIgnoreListLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(SettingActivity.this,
						IgnoreListActivity.class);
				startActivity(intent);
			}
		});

		mAutoStartupLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAutoStartupCheckBox.setChecked(!mAutoStartupCheckBox
						.isChecked());
				save("setting_auto_startup", mAutoStartupCheckBox.isChecked(),
						mContext);
			}
		});

		mExitAfterKillLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mExitAfterKillCheckBox.setChecked(!mExitAfterKillCheckBox
						.isChecked());
				save("setting_exit_after_kill",
						mExitAfterKillCheckBox.isChecked(), mContext);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so all menu selections are treated as handled here. Only
		// the home item has an effect.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The chosen locale is applied again after a configuration change, so the system locale
		// does not replace it.
		Utils.setLocale(this);
	}

	/**
	 * Enables or disables only the title and summary text views and changes their colors. The
	 * row's click listener stays attached in both states.
	 */
	protected void setButtonPositionStatus(boolean enable) {
		mButtonPositionTitleTextView.setEnabled(enable);
		mButtonPositionSummaryTextView.setEnabled(enable);
		if (enable) {
			mButtonPositionTitleTextView
					.setTextColor(getResources().getColor(
							R.color.color_coloring_1));
			mButtonPositionSummaryTextView
					.setTextColor(getResources().getColor(
							R.color.color_coloring_2));
		} else {
			mButtonPositionTitleTextView.setTextColor(getResources().getColor(
					R.color.color_fade));
			mButtonPositionSummaryTextView.setTextColor(getResources().getColor(
					R.color.color_fade));
		}
	}

	/**
	 * Returns the display name whose index matches the stored language code, or null when no code
	 * matches. The match is an exact, case-sensitive String.equals.
	 */
	private String formatLanguageStr(CharSequence[] isoLanguages,
			CharSequence[] languages) {
		String language = SettingActivity.getLanguage(SettingActivity.this);
		int length = isoLanguages.length;
		for (int i = 0; i < length; i++) {
			if (language.equals(isoLanguages[i])) {
				return languages[i].toString();
			}
		}
		return null;
	}

	/**
	 * The key "setting_bottom_top" is shared with setGuideBottomShow. It defaults to true when
	 * unset.
	 */
	public static boolean enableGuideBottomShow(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean("setting_bottom_top", true);
	}

	public static void setGuideBottomShow(Context context, boolean enable) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putBoolean("setting_bottom_top", enable).commit();
	}

	public static boolean enableGuideTopShow(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean("setting_guide_top", true);
	}

	public static void setGuideTopShow(Context context, boolean enable) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putBoolean("setting_guide_top", enable).commit();
	}

	/**
	 * Each save overload writes a different preference type. Readers must use the matching type
	 * for a key, because reading a key with another type throws ClassCastException. commit writes
	 * synchronously, and its result is ignored.
	 */
	public static void save(String key, String str, Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putString(key, str).commit();
	}

	public static void save(String key, int item, Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putInt(key, item).commit();
	}

	public static void save(String key, boolean bool, Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(key, bool).commit();
	}

	/**
	 * Every boolean getter below returns its hard-coded default until the key is first written.
	 * This one defaults to true.
	 */
	public static boolean enableAutoRun(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean("setting_auto_startup", true);
	}

	public static boolean enableNotification(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean("setting_notification_icon", true);
	}

	public static boolean enableNotificationShowData(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean("setting_notification_newUI", true);
	}

	public static boolean enableAutoKill(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean("setting_auto_kill_enable", false);
	}

	public static boolean enableSendDebugInfo(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean("setting_send_debug_info", false);
	}

	public static boolean enableAutoUpdate(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean("setting_auto_update", true);
	}

	public static boolean enableShowAvailableMemoryOnWidget(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean("setting_widget_show_available_memory", false);
	}

	/**
	 * The seconds value is stored as a String and parsed here. The default is "3" when the key is
	 * unset.
	 */
	public static int getShowAvailableMemoryOnWidgetFrequency(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return Integer.parseInt(sp.getString(
				"setting_widget_show_available_memory_frequency", "3"));
	}

	/**
	 * The default position 2 maps through FREQUENCYS to 3 seconds, which matches the default in
	 * getShowAvailableMemoryOnWidgetFrequency.
	 */
	public static int getFrequencyItem(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getInt("setting_memory_frequency_item", 2);
	}

	public void removeAdPreference() {
	}

	public static boolean enableShowAutoKillNotice(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean("setting_auto_kill_notice", true);
	}

	public static boolean enableAutoKillOnStartup(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean("setting_auto_kill_on_startup", false);
	}

	public static boolean enableShowStartupKillNotice(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean("key_notice_startup", true);
	}

	public static boolean enableRegularKill(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean("setting_regular_kill", false);
	}

	public static boolean enableShowRegularKillNotice(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean("setting_regular_kill_notice", true);
	}

	/**
	 * The context is cast to Activity, so callers must pass an Activity or a ClassCastException
	 * results. Returns true when the cached list for the given action has no entries.
	 */
	public static boolean enableBlackListEmpty(Context context, int action) {
		TaskManagerApplication app = (TaskManagerApplication) ((Activity) context)
				.getApplication();
		CachedList blackList = app.getBlackList(action);
		return (blackList.getCachedList().size() == 0);
	}

	public static boolean enableCPULaggingReminder(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean("setting_cpu_lagging_reminder", false);
	}

	/**
	 * The caller supplies the key. It must be the same string later passed to
	 * setKillBlackListOnlyEnable, and it defaults to false.
	 */
	public static boolean enableKillBlackListOnly(Context context, String key) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean(key, false);
	}

	public static void setKillBlackListOnlyEnable(Context context,
			boolean enable, String action) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(action, enable).commit();
	}

	/**
	 * Stored as a String and parsed to 1 or 2. The default "1" is BUTTON_POSITION_TOP.
	 */
	public static int getButtonPosition(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return Integer.parseInt(sp.getString("setting_button_position", "1"));
	}

	public static boolean enableExitCompletely(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean("setting_exit_completely", false);
	}

	/**
	 * Parsed from a String preference and defaults to 0. A value that is not a number throws
	 * NumberFormatException.
	 */
	public static int getAutoKillDelayTime(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return Integer.parseInt(sp.getString("setting_auto_kill_delay_time",
				"0"));
	}

	public static int getAutoKillOnStartupDelayTime(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return Integer.parseInt(sp.getString(
				"setting_auto_kill_on_startup_delay_time", "3"));
	}

	/**
	 * The stored number is multiplied by 60 before it is returned, so the default "60" yields
	 * 3600.
	 */
	public static int getRegularKillFrequency(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return Integer.parseInt(sp.getString("setting_regular_kill_frequency",
				"60")) * 60;
	}

	/**
	 * Defaults to 1 when no version code has been saved.
	 */
	public static int getLastVersionCode(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getInt(KEY_LAST_VERSION_CODE, 1);
	}
	
	public static void setLastVersionCode(Context context,int versionCode) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putInt(KEY_LAST_VERSION_CODE, versionCode).commit();
	}

	public static boolean isRegularKillRunning(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean(KEY_IS_AUTO_KILL_RUNNING, false);
	}

	public static void setRegularKillRunningStatus(Context context,
			boolean running) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(KEY_IS_AUTO_KILL_RUNNING, running).commit();
	}

	public static void setDefaultSortType(Context context, int sortType) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putInt("setting_default_sort_type", sortType).commit();
	}

	public static int getDefaultSortType(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getInt("setting_default_sort_type", 0);
	}

	/**
	 * Returns the count from before the increment. The first call returns 0 and leaves 1 stored.
	 */
	public static int getAndIncreaseStartupTimes(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		int times = sp.getInt("startup_times", 0);
		sp.edit().putInt("startup_times", times + 1).commit();
		return times;
	}

	public static boolean useOldIcon(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean("setting_use_old_icon", false);
	}

	public static boolean useOldUI(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean("setting_use_old_ui_layout", false);
	}

	/**
	 * Returns commit's result, which is true when the write reached storage.
	 */
	public static boolean setOldUI(Context context, boolean isUseOld) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.edit().putBoolean("setting_use_old_ui_layout", isUseOld)
				.commit();
	}

	/**
	 * Reads the "setting_ask_use_old_ui_layout" key and defaults to true. setAskUseNewUI writes
	 * the same key.
	 */
	public static boolean askUseNewUI(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean("setting_ask_use_old_ui_layout", true);
	}

	public static boolean setAskUseNewUI(Context context, boolean ask) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.edit().putBoolean("setting_ask_use_old_ui_layout", ask)
				.commit();
	}

	public static boolean shouldExitAfterKill(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean("setting_exit_after_kill", false);
	}

	/**
	 * Returns an empty string when the key is unset.
	 */
	public static String getPromotionCode(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getString("setting_app_of_the_day", "");
	}

	public static boolean isAppTurboEnabled(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean("appturbo_enabled", false);
	}

	public static void setAppTurboEnabled(Context context, boolean enable) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putBoolean("appturbo_enabled", enable).commit();
	}

	public static boolean isRootLogSent(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getBoolean("root_log_sent", false);
	}

	public static void setRootLogSent(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putBoolean("root_log_sent", true).commit();
	}

	public static String getLanguage(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getString("setting_language", "auto");
	}

	public static void setLanguage(Context context, String language) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putString("setting_language", language).commit();
	}

	public static void setAVScanFlag(Context context, int val) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		sp.edit().putInt(KEY_AV_SCAN_FLAG, val).commit();
	}

	/**
	 * Any positive stored value enables the scan, and zero or a negative value disables it. The
	 * default of 1 means the scan is on before setAVScanFlag is ever called.
	 */
	public static boolean isAVScanEnabled(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		int val = sp.getInt(KEY_AV_SCAN_FLAG, 1);
		return val > 0 ? true : false;
	}

	/**
	 * Message codes that hasUpdate and noUpdateNotification send to mHandler.
	 */
	static final int MSG_UPDATER_UPDATE_AVAILABLE = 257;
	static final int MSG_UPDATER_NO_UPDATE = 259;

	/**
	 * A Handler built with no Looper argument is bound to the thread that constructs this
	 * activity, so the update dialogs run on that thread, wherever the checker callbacks come
	 * from.
	 */
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATER_UPDATE_AVAILABLE:
				// The whole message is passed on, and its obj field carries the update JSON set in
				// hasUpdate.
				Utils.bringUserToUpdate(SettingActivity.this, msg);
				break;
			case MSG_UPDATER_NO_UPDATE:
				Utils.noticeNoUpdate(SettingActivity.this);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	@Override
	public void hasUpdate(JSONObject updateJsonObject) {
		// The JSON is attached before sendToTarget, so the handler gets it in msg.obj.
		Message msg = mHandler.obtainMessage(MSG_UPDATER_UPDATE_AVAILABLE);
		msg.obj = updateJsonObject;
		msg.sendToTarget();
	}

	@Override
	public void noUpdateNotification() {
		mHandler.obtainMessage(MSG_UPDATER_NO_UPDATE).sendToTarget();
	}

	@Override
	public void onFetchedData(JSONObject json) {

	}

	@Override
	public void onPkgUpdateNotifcation(List<String> promotePkgList) {

	}

	@Override
	public void onFetchedRecommendApp(RecommendApp recommendApp) {

	}

	@Override
	public void onSavedRecommendAppData(List<RecommendApp> recommendApps) {

	}



	/**
	 * The title uses the pro app name when Utils.isProVersion is set. The neutral button starts a
	 * CheckUpdateTask with this activity as its listener, so results come back through hasUpdate
	 * or noUpdateNotification. The OK button's listener is empty, so the dialog just closes.
	 */
	public void showAbout() {
		int appName = R.string.app_name;
		if (Utils.isProVersion) {
			appName = R.string.app_name_pro;
		}
		AlertDialog.Builder aboutDialog = new AlertDialog.Builder(mContext);

		aboutDialog
				.setTitle(R.string.menu_info)
				.setMessage(
						mContext.getString(R.string.info_content,
								mContext.getString(appName),
								Utils.getCurrentVersionName(mContext)))
				.setNeutralButton(mContext.getString(R.string.menu_update),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								CheckUpdateTask uTask = new CheckUpdateTask(
										mContext, SettingActivity.this,
										getString(R.string.wait_title),
										getString(R.string.wait_msg));
								uTask.execute();
							}
						})
				.setNegativeButton(mContext.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

}
