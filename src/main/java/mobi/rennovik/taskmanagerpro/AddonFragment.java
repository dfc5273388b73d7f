/*
 * Shows the add-on list as a fragment, with its data coming from an AddonManager created in
 * onCreate with this fragment as its change listener. The adapter built in onCreateView wraps the
 * manager's add-on list. Package events and manager callbacks both end in notifyDataSetChanged so
 * the rows are redrawn. A tap on an add-on opens the market when it is not installed, asks first
 * when it has an update, and otherwise toggles its switch or launches its activity. A long press
 * opens an action mode with a Remove item. While the fragment's options menu exists, the action
 * bar shows an up arrow and the add-ons title, and menu group 0 is hidden.
 */
package mobi.rennovik.taskmanagerpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import mobi.rennovik.common.app.AppManager;
import mobi.rennovik.taskmanager.addon.Addon;
import mobi.rennovik.taskmanager.addon.AddonManager;

public class AddonFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, 
																AdapterView.OnItemLongClickListener, AddonManager.AddonChangedListener{
	
	public static final String TAG = "AddonFragment";
	
	private AddonListAdapter mAddonListAdapter;
	
	private ActionMode mMode;
	private LinearLayout mCloseHandler;
	private ListView mAddonListView;
	
	private Menu mMenu;
	
	private AddonManager mAddonManager;
	/**
	 * Taken from the application in onCreate; its cached string array is sent to each launched
	 * add-on as the "ignore_list" extra.
	 */
	private CachedList mIgnoreList;
	/**
	 * One callback is reused for every action mode, and each long press replaces its add-on before
	 * the mode starts.
	 */
	private AddonEditActions mAddonEditActions = new AddonEditActions();
	
	private OnFragmentClosedListener onFragmentClosedListener;
	
	public static AddonFragment newInstance() {
		return new AddonFragment();
	}
	
	/**
	 * Does nothing before onCreate has created the manager; the adapter is null until
	 * onCreateView, so only the manager is updated then.
	 */
	public void onPackageAdded(String pkg) {
		if (mAddonManager != null) {
			mAddonManager.onPackageAdded(pkg);			
			if (mAddonListAdapter != null)
				mAddonListAdapter.notifyDataSetChanged();	
		}
	}
	
	public void onPackageRemoved(String pkg) {
		if (mAddonManager != null) {
			mAddonManager.onPackageRemoved(pkg);
			if (mAddonListAdapter != null)
				mAddonListAdapter.notifyDataSetChanged();	
		}		
	}
	
	public void onPackageReplaced(String pkg) {
		if (mAddonManager != null) {
			mAddonManager.onPackageReplaced(pkg);
			if (mAddonListAdapter != null)
				mAddonListAdapter.notifyDataSetChanged();	
		}		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu,
			MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		initAddonTitle();
		mMenu = menu;
		// Hides group 0 while this fragment shows; onDestroyOptionsMenu makes it visible again
		// through the menu saved on the line above.
		menu.setGroupVisible(0, false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Utils.log("onOptionsItemSelected");
		switch (item.getItemId()) {
		// The up arrow toggles the add-on panel through the host activity, as the close handler
		// does; every item, matched or not, is reported as handled.
		case android.R.id.home:
			Utils.log("onOptionsItemSelected in AddonFragment");	
			((TaskManagerActivityV3)getActivity()).toogleAddOn();
			break;	
		}
		return true;
	}
	
	@Override
	public void onDestroyOptionsMenu() {
		Utils.log("onDestroyOptionsMenu");
		destroyAddonTitle();
		mMenu.setGroupVisible(0, true);
		super.onDestroyOptionsMenu();
	}
	
	public void setOnFragmentClosedListener(OnFragmentClosedListener l) {
		onFragmentClosedListener = l;
	}
	
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		Utils.log("onOptionsMenuClosed");
		super.onOptionsMenuClosed(menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.addons_fragment, null);
		// Root clicks reach onClick but match no case, so they do nothing.
		view.setOnClickListener(this);
		
		mCloseHandler = (LinearLayout) view.findViewById(R.id.close_handler);
		mAddonListView = (ListView) view.findViewById(R.id.addons_list);
		// Needs mAddonManager from onCreate, which the fragment lifecycle runs before
		// onCreateView.
		mAddonListAdapter = new AddonListAdapter(getActivity(), mAddonManager.getAddonList());

		mAddonListView.setAdapter(mAddonListAdapter);
		mAddonListView.setOnItemClickListener(this);
		mAddonListView.setOnItemLongClickListener(this);
		mCloseHandler.setOnClickListener(this);
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// The manager's services are unbound in onDestroy.
		mAddonManager = AddonManager.newInstance(getActivity(), this);		
		
		TaskManagerApplication app = (TaskManagerApplication)getActivity().getApplication();
		mIgnoreList = app.getIgnoreList();
		
		Utils.log("onCreate");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mAddonManager != null) {
			mAddonManager.unbindServices();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Utils.log("onAttach");
	}

	/**
	 * Switches the action bar to an up arrow and the add-ons title, and turns the drawer toggle
	 * off; destroyAddonTitle undoes this. Both do nothing when detached or when there is no
	 * support action bar.
	 */
	private void initAddonTitle() {
		TaskManagerActivityV3 activity = ((TaskManagerActivityV3)getActivity());
		if (activity != null) {
			ActionBar actionBar = activity.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayShowHomeEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setTitle(R.string.addons);
				
				if (onFragmentClosedListener != null) {
					onFragmentClosedListener.setDrawerToggleStatus(false);
				}
			}
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		Utils.log("onDetach");
		// The title may already have been restored by onDestroyOptionsMenu; these calls only set
		// state, so a second run applies the same values again.
		destroyAddonTitle();
	}
	
	private void destroyAddonTitle() {
		TaskManagerActivityV3 activity = ((TaskManagerActivityV3)getActivity());
		if (activity != null) {
			ActionBar actionBar = activity.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setHomeButtonEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayShowHomeEnabled(true);
				// Picks the Pro app name when Utils.isProVersion is set, else the plain name.
				actionBar.setTitle(Utils.isProVersion ? R.string.app_name_pro : R.string.app_name);	
				
				if (onFragmentClosedListener != null) {
					onFragmentClosedListener.setDrawerToggleStatus(true);
				}
			}
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		Utils.log("onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ends any open Remove action mode so it does not outlive the visible screen.
		if (mMode != null) {
			mMode.finish();
		}
		Utils.log("onPause");
	}

	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.close_handler:
			Utils.log("onclick in AddonFragment");
			((TaskManagerActivityV3)getActivity()).toogleAddOn();
			break;
		}		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		if (mAddonListAdapter != null) {
			final Addon addon = (Addon)mAddonListAdapter.getItem(position);
			// Order of cases: not installed goes to the market; installed with an update asks,
			// with Yes going to the market and No acting as a normal click; otherwise
			// clickInstalledAddon runs at once.
			if (!AppManager.isAppInstalled(getActivity(), addon.getPackageName())) {
				Utils.gotoMarket(getActivity(), addon.getPackageName(), "addon");
				return;
			}
			
			if (addon.hasUpdate()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.addon_update_confirm);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {						
						Utils.gotoMarket(getActivity(), addon.getPackageName(), "addon");
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clickInstalledAddon(addon);					
					}
				});
				builder.show();
			}
			else {
				clickInstalledAddon(addon);				
			}
		}
	}
	
	private void clickInstalledAddon(Addon addon) {
		// Add-ons with a switch are toggled in place and redrawn without leaving the app. Others
		// are started through an explicit component built from the add-on's package and activity
		// name.
		if (addon.getSwitch() != null) {
			addon.getSwitch().toogleSwitch();
			mAddonListAdapter.notifyDataSetChanged();
			return;
		}
		Intent intent = new Intent();
		intent.setClassName(addon.getPackageName(), addon.getActivity());
		intent.putExtra("referer", getActivity().getPackageName());
		intent.putExtra("ignore_list", mIgnoreList.getCachedStringArray());
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos,
			long id) {
		// The chosen add-on is stored before the mode starts so onPrepareActionMode can read it;
		// mMode is kept so onPause and onActionItemClicked can finish it.
		Addon addon = (Addon)mAddonListAdapter.getItem(pos);
		if (addon != null) {
			mAddonEditActions.setAddon(addon);
			mMode = ((AppCompatActivity) getActivity()).startSupportActionMode(
					mAddonEditActions);
		}
		return true;
	}
	
	private final class AddonEditActions implements ActionMode.Callback{
		
		private Addon mAddon;
		
		public void setAddon(Addon addon) {
			mAddon = addon;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Adds item id 1 in group 0, always shown as an action; onActionItemClicked matches on
			// that id.
			menu
					.add(0, 1, 1, "Remove")
					.setIcon(R.drawable.addon_remove)
					.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			MenuItem item = menu.getItem(0);
			// Remove is shown only for an installed add-on; with no add-on set it is hidden.
			if (mAddon != null && mAddon.isInstalled()) {
				item.setVisible(true);
			}
			else {
				item.setVisible(false);
			}
			return false;
		}
		

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case 1:								
				if (mAddon != null) {
					// Hands the uninstall request to AppManager; after any item the mode is
					// finished.
					AppManager.uninstallPackage(getActivity(), mAddon.getPackageName());
				}
				break;
			}
			mMode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}
	}
	
	/**
	 * Serves rows from the list given at construction, and item ids are the positions.
	 */
	class AddonListAdapter extends BaseAdapter{
		private Context mContext;
		private List<Addon> mAddonList;
		private LayoutInflater mInflater;
		
		public AddonListAdapter(Context context, List<Addon> addonList) {
			mContext = context;
			mAddonList = addonList;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
		}

		@Override
		public int getCount() {
			return mAddonList.size();
		}

		@Override
		public Object getItem(int position) {
			return mAddonList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Recycled rows keep their old contents, so every field below is set on each call,
			// including the alpha and visibility states.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.addon_list_item, null);
			}
			
			Addon addon = (Addon)getItem(position);
			ImageView icon = (ImageView)convertView.findViewById(R.id.addon_icon);
			TextView title = (TextView)convertView.findViewById(R.id.addon_title);
			ImageView statusIcon = (ImageView)convertView.findViewById(R.id.addon_status);
			TextView onOffSwitch = (TextView)convertView.findViewById(R.id.on_off_switch);
		
			title.setText(addon.getTitle());
			icon.setImageDrawable(addon.getIcon());
			
			// Alpha runs from 0 to 255, so 76 is about 30% opacity. It dims add-ons that are not
			// installed or have an update, which also get an install or update badge. Installed,
			// current add-ons are fully opaque with the badge GONE.
			if (addon.isInstalled()) {
				if (addon.hasUpdate()) {
					icon.setAlpha(76);					
					statusIcon.setImageResource(R.drawable.addon_update);
					statusIcon.setVisibility(View.VISIBLE);
					title.setTextColor(mContext.getResources().getColor(R.color.addon_installed));
				}
				else {
					icon.setAlpha(255);
					statusIcon.setVisibility(View.GONE);
					title.setTextColor(mContext.getResources().getColor(R.color.addon_installed));
				}
			}
			else {
				icon.setAlpha(76);
				statusIcon.setImageResource(R.drawable.addon_install);
				statusIcon.setVisibility(View.VISIBLE);
				title.setTextColor(mContext.getResources().getColor(R.color.addon_not_installed));
			}
			
			// Addons with a switch show its on/off state
			if (addon.getSwitch() != null) {
				onOffSwitch.setVisibility(View.VISIBLE);
				if (addon.getSwitch().isSwitchOn()) {
					onOffSwitch.setText(R.string.switch_on);
					// 0xFFFFFFFF is opaque white for "on" and 0xFFA7A7A7 is opaque grey for "off".
					onOffSwitch.setTextColor(0xFFFFFFFF);
					onOffSwitch.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.switch_on);
				}
				else{
					onOffSwitch.setText(R.string.switch_off);
					onOffSwitch.setTextColor(0xFFA7A7A7);
					onOffSwitch.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.switch_off);
				}
					
			}
			else {
				onOffSwitch.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
	}
	
	@Override
	public void onAddonChanged() {
		// The refresh is posted to the main thread. It is skipped when the view is not built or
		// the fragment is detached.
		FragmentActivity activity = getActivity();
		if (mAddonListAdapter != null && activity != null) {			
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mAddonListAdapter.notifyDataSetChanged();					
				}
			});			
		}		
	}
	
	/**
	 * Implemented by the host to turn the drawer toggle off while the add-on title shows, and back
	 * on when the title is restored.
	 */
	interface OnFragmentClosedListener {
		public void setDrawerToggleStatus(boolean newStatus);
	}

}
