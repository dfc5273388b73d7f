/*
 * Robolectric tests for the addon panel that TaskManagerActivityV3.toogleAddOn puts over the task
 * list. Each test installs fake addon packages with chosen version codes through the shadow
 * package manager and opens the panel. It then reads rows straight from the list adapter and
 * drives taps, long presses, dialogs and package broadcasts. The expected intents and bindings are
 * read back from the shadow application. The battery saver's switch service is a local binder stub
 * mapped in setUp, so toggles and failures can be forced without another process.
 */
package mobi.rennovik.taskmanagerpro;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.rennovik.taskmanager.addon.ISwitch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The addon panel (AddonFragment over TaskManagerActivityV3) and its catalogue res/xml/addons.xml. */
@RunWith(RobolectricTestRunner.class)
public class AddonTest {
	static final String SAVER = "mobi.rennovik.taskmanager.addon.batterysaver";
	static final String STARTUP = "mobi.rennovik.taskmanager.addon.startup";
	static final String CLEANER = "mobi.rennovik.taskmanager.addon.cachecleaner";
	/**
	 * This is the component bound for the battery saver's switch: setUp maps it to saverSwitch,
	 * and install registers it as a service of that package.
	 */
	static final ComponentName SAVER_SERVICE = new ComponentName(SAVER, SAVER + ".SwitchService");

	/** The switch service of the battery saver addon. */
	static class TestSwitch extends ISwitch.Stub {
		/**
		 * on is the state reported to the panel; broken makes both calls throw RemoteException, as
		 * a dead remote side would.
		 */
		boolean on, broken;

		public boolean isSwitchOn() throws RemoteException {
			if (broken) throw new RemoteException("dead");
			return on;
		}

		public void toogleSwitch() throws RemoteException {
			if (broken) throw new RemoteException("dead");
			on = !on;
		}
	}

	Application app;
	TestSwitch saverSwitch = new TestSwitch();
	TaskManagerActivityV3 activity;
	ListView list;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Any bindService to SAVER_SERVICE during a test is handed saverSwitch as its binder.
		shadowOf(app).setComponentNameAndServiceForBindService(SAVER_SERVICE, saverSwitch);
	}

	void install(String pkg, int versionCode) {
		PackageInfo pi = TestApps.install(pkg, pkg, 10, false);
		// The version code is set after TestApps.install, so the panel's check sees the one chosen
		// here. In these tests SAVER at 2 reads as update and at 3 as installed, STARTUP at 1 and
		// CLEANER at 0 read as update, and SAVER at 3 as installed.
		pi.versionCode = versionCode;
		shadowOf(app.getPackageManager()).installPackage(pi);
		if (pkg.equals(SAVER)) {
			shadowOf(app.getPackageManager()).addServiceIfNotPresent(SAVER_SERVICE);
		}
	}

	static void idle() {
		// Runs main-looper work posted up to 500 ms ahead, so fragment commits, dialogs and
		// broadcasts are done before the next assertion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	void openPanel() {
		// The activity is built only when a test has not built it already, so a test that builds
		// it first keeps that same activity and its action bar.
		if (activity == null) activity = Robolectric.buildActivity(TaskManagerActivityV3.class).setup().get();
		activity.toogleAddOn();
		idle();
		list = (ListView) activity.findViewById(R.id.addons_list);
	}

	View row(int i) {
		// Each call asks the adapter for a new view, so the row reflects the adapter's current
		// data rather than a recycled row.
		return list.getAdapter().getView(i, null, list);
	}

	/** "installed", "update" or "missing", as the row shows it. */
	String state(int i) {
		ImageView status = (ImageView) row(i).findViewById(R.id.addon_status);
		// A hidden status icon means up to date; otherwise the drawable's resource id tells update
		// from install, and "?" marks any other image.
		if (status.getVisibility() == View.GONE) return "installed";
		int res = shadowOf(status.getDrawable()).getCreatedFromResId();
		return res == R.drawable.addon_update ? "update" : res == R.drawable.addon_install ? "missing" : "?";
	}

	/** The row's switch text, or null when it shows none. */
	String switchText(int i) {
		TextView t = (TextView) row(i).findViewById(R.id.on_off_switch);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}

	void tap(int i) {
		// With a null view, the click goes straight to the list's item click listener, with
		// position and id both i.
		list.performItemClick(null, i, i);
		idle();
	}

	Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	static void assertStore(Intent intent, String pkg) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The trailing & requires further query parameters after the id, so only this prefix is
		// compared.
		assertTrue(intent.getDataString(), intent.getDataString().startsWith("market://details?id=" + pkg + "&"));
	}

	@Test
	public void panelListsCatalogueWithInstallStates() {
		install(SAVER, 3);
		install(STARTUP, 1);
		openPanel();

		// The rows follow the catalogue, not what is installed: three entries even though only two
		// addons are installed here.
		assertEquals(3, list.getAdapter().getCount());
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			titles.add(((TextView) row(i).findViewById(R.id.addon_title)).getText().toString());
		}
		assertEquals(Arrays.asList("Battery Saver", "Startup Manager", "Cache Cleaner"), titles);
		assertEquals(Arrays.asList("installed", "update", "missing"), Arrays.asList(state(0), state(1), state(2)));
		// An installed addon's icon is fully opaque (255), while a missing one is dimmed to 76.
		assertEquals(255, ((ImageView) row(0).findViewById(R.id.addon_icon)).getImageAlpha());
		assertEquals(76, ((ImageView) row(2).findViewById(R.id.addon_icon)).getImageAlpha());
		assertEquals(null, switchText(1));
	}

	@Test
	public void tapOnMissingAddonOpensItsStoreListing() {
		openPanel();
		tap(0);
		assertStore(started(), SAVER);
	}

	@Test
	public void tapOnOutdatedAddonAsksThenOpensStoreOrAddon() {
		install(CLEANER, 0);
		openPanel();
		assertEquals("update", state(2));

		// The first tap answers the update prompt with the positive button, which goes to the
		// store. The second tap answers with the negative button, which still starts the
		// installed, outdated addon's activity.
		tap(2);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.addon_update_confirm), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertStore(started(), CLEANER);

		tap(2);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(new ComponentName(CLEANER, CLEANER + ".CacheCleanerActivity"), started().getComponent());
	}

	@Test
	public void tapOnSwitchAddonTogglesItOverTheBinder() {
		install(SAVER, 3);
		openPanel();
		assertEquals(app.getString(R.string.switch_off), switchText(0));

		// The tap flips the stub over the binder and the row reads it back, so the text goes from
		// off to on and no activity is started.
		tap(0);
		assertTrue(saverSwitch.on);
		assertEquals(app.getString(R.string.switch_on), switchText(0));
		assertNull("a switch addon is toggled, not started", started());
	}

	@Test
	public void tapOnAddonStartsItWithRefererAndIgnoreList() {
		((TaskManagerApplication) app).getIgnoreList().add("com.example.kept");
		install(STARTUP, 2);
		openPanel();

		tap(1);
		Intent intent = started();
		assertEquals(new ComponentName(STARTUP, STARTUP + ".StartupManagerActivity"), intent.getComponent());
		assertEquals(app.getPackageName(), intent.getStringExtra("referer"));
		assertTrue(Arrays.asList(intent.getStringArrayExtra("ignore_list")).contains("com.example.kept"));
	}

	/** The visible Remove button of the action mode, or null. */
	View removeButton(View v) {
		// Item id 1 is taken as the action mode's Remove entry. Only a shown view counts, so an
		// ended action mode gives null.
		if (v instanceof ActionMenuItemView && ((ActionMenuItemView) v).getItemData().getItemId() == 1) {
			return v.isShown() ? v : null;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = removeButton(((ViewGroup) v).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	void longPress(int i) {
		// The long-click listener is called directly, since the test holds no row view to press.
		list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
		idle();
	}

	@Test
	public void longPressOffersRemoveWhichOpensUninstallScreen() {
		install(STARTUP, 2);
		openPanel();

		// A long press on the missing cache cleaner row must offer no Remove button.
		longPress(2);
		assertNull("nothing to remove for a missing addon", removeButton(activity.getWindow().getDecorView()));

		longPress(1);
		removeButton(activity.getWindow().getDecorView()).performClick();
		idle();
		Intent intent = started();
		// Remove sends ACTION_DELETE with a package: URI for the addon, then ends the action mode.
		assertEquals(Intent.ACTION_DELETE, intent.getAction());
		assertEquals(Uri.parse("package:" + STARTUP), intent.getData());
		assertNull("the action mode is finished", removeButton(activity.getWindow().getDecorView()));
	}

	@Test
	public void addonInstalledOrRemovedWhileShownChangesItsRow() {
		openPanel();
		assertEquals("missing", state(0));

		install(SAVER, 2);
		// install alone leaves the shown row as it was. The row changes only once the package
		// broadcast reaches the receiver the activity registered for the panel.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + SAVER)));
		idle();
		assertEquals("update", state(0));
		assertEquals(app.getString(R.string.switch_off), switchText(0));

		install(SAVER, 3);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + SAVER)));
		idle();
		assertEquals("installed", state(0));
		assertEquals(app.getString(R.string.switch_off), switchText(0));

		shadowOf(app.getPackageManager()).removePackage(SAVER);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + SAVER)));
		idle();
		assertEquals("missing", state(0));
		assertNull(switchText(0));
		// Removing the switch addon also ends its service binding.
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void closingPanelRestoresTitleAndDrawerToggle() {
		activity = Robolectric.buildActivity(TaskManagerActivityV3.class).setup().get();
		ActionBar bar = activity.getSupportActionBar();
		// The display options are saved before opening, so the test can check that closing
		// restores exactly them.
		int options = bar.getDisplayOptions();
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.v3_drawer_layout);
		openPanel();
		assertEquals(app.getString(R.string.addons), bar.getTitle().toString());
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));

		// close_handler is the panel's own close control. After it, the panel's list is gone and
		// the drawer is unlocked again.
		activity.findViewById(R.id.close_handler).performClick();
		idle();
		assertNull(activity.findViewById(R.id.addons_list));
		assertEquals("the title is hidden again", options, bar.getDisplayOptions());
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
	}

	@Test
	public void switchThatFailsOrDisconnectsReadsOffAndBindingsEndWithThePanel() {
		install(SAVER, 3);
		openPanel();

		saverSwitch.broken = true;
		// A RemoteException during the toggle leaves the row reading off instead of failing.
		tap(0);
		assertEquals("a failing switch reads as off", app.getString(R.string.switch_off), switchText(0));

		List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
		assertEquals(1, bound.size());
		// The single binding is made to report a disconnect, after which the row shows no switch
		// text at all.
		bound.get(0).onServiceDisconnected(SAVER_SERVICE);
		idle();
		assertNull(switchText(0));

		// A second toogleAddOn removes the panel, and the connection must be unbound along with
		// it.
		activity.toogleAddOn();
		idle();
		assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}
}
