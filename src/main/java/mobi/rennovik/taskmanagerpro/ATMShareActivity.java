/*
 * Shows a grid of installed apps that accept a plain-text ACTION_SEND, and sends the share text
 * with the short link to the one the user taps. onCreate finds the views, calls
 * checkListByWhiteArr and then binder, which attaches the adapter. checkListByWhiteArr splits the
 * send-capable packages into those listed in a string-array resource and the rest, and builds the
 * title/icon rows plus the parallel gridResInfo list. If any listed package is installed, only
 * those rows show at first, and a click on the more-share layout appends the rest. Touching the
 * overlay layout closes the activity.
 */
package mobi.rennovik.taskmanagerpro;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ATMShareActivity extends Activity {
	private GridView mGridView;
	private static final String KEY_TITLE = "title";
	private static final String KEY_ICON = "img";
	private GridAdapter mAdapter;
	private LinearLayout mMoreShareLayout;
	private LinearLayout mOverLinearLayout;
	/**
	 * Rows of the grid, each a map from KEY_TITLE to a label String and from KEY_ICON to a
	 * Drawable. The adapter holds this same list, so rows added through the adapter appear in the
	 * grid.
	 */
	private ArrayList<HashMap<String, Object>> mArrayList = new ArrayList<HashMap<String, Object>>();
	private List<String> mPkgList = new ArrayList<String>();
	/**
	 * Send-capable package names in sorted TreeSet order. After checkListByWhiteArr it no longer
	 * contains the preferred packages.
	 */
	private Set<String> mPkgSet;
	private List<ResolveInfo> resInfo;
	/**
	 * Runs parallel to the grid rows: the entry at a row's position is the activity launched for
	 * that row, so the two lists must stay in the same order.
	 */
	private List<ResolveInfo> gridResInfo = new ArrayList<ResolveInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_weather_share);
		mGridView = (GridView) findViewById(R.id.gv1);
		mMoreShareLayout = (LinearLayout) findViewById(R.id.share_more_layout);
		mOverLinearLayout = (LinearLayout) findViewById(R.id.overLinearLayout);
		// init data
		checkListByWhiteArr();
		// set view and listeners
		binder();
		// Any touch on the overlay finishes the activity. Returning false leaves the event for
		// other handlers.
		mOverLinearLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				finish();
				return false;
			}
		});

		mMoreShareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (mPkgSet != null)
				{
					// After checkListByWhiteArr, mPkgSet holds only packages not in the preferred
					// list. A package whose label or icon lookup fails is left out of the grid.
					for (String pkg : mPkgSet)
					{
						HashMap<String, Object> map = new HashMap<String, Object>();
						try
						{
							map.put(KEY_TITLE, getNameByPkgName(pkg));
							map.put(KEY_ICON, getIconByPkgName(pkg));
							mAdapter.add(map);
						} catch (PackageManager.NameNotFoundException e)
						{

						}
					}
				}
				// Hiding the layout after one click keeps the remaining packages from being
				// appended a second time.
				mMoreShareLayout.setVisibility(View.GONE);
			}
		});

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				// The position indexes gridResInfo, which holds preferred packages first and then the
				// remaining ones in set order, the same order rows are added.
				ResolveInfo r = gridResInfo.get(position);
				// Targeting the exact component delivers the send straight to that app instead of
				// showing the system chooser.
				ComponentName name = new ComponentName(r.activityInfo.applicationInfo.packageName, r.activityInfo.name);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, Utils.sShortShareLink));
				intent.setComponent(name);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Linear search that returns the first resolved activity for the package. A package with
	 * several send activities therefore maps to the first one queryIntentActivities listed.
	 * Returns null when nothing matches or resInfo is unset.
	 */
	private ResolveInfo getResInfo(String pkg){
		if (resInfo==null)
			return null;
		for(ResolveInfo rf:resInfo){
			if(pkg.equals(rf.activityInfo.packageName)){
				return rf;
			}
		}
		return null;
	}

	private void setSide()
	{
		Display display = getWindowManager().getDefaultDisplay();
		int displayWidth = display.getWidth();

		int width = this.getResources().getDimensionPixelSize(R.dimen.grid_item_width);
		int padding = this.getResources().getDimensionPixelSize(R.dimen.send_activity_gap);

		int num = (displayWidth - 2 * padding) / width;

		mGridView.setNumColumns(num);
	}

	private void checkListByWhiteArr()
	{
		// Example: the preferred list is [a, c, x] and the installed senders are {a, b, c, d}.
		// mPkgList becomes [a, c], mPkgSet becomes {b, d} and gridResInfo becomes [a, c, b, d]. x
		// is skipped because it is not installed, and the grid first shows a and c.
		List<String> intersections = getMyArrApps();
		mPkgSet = getPkgNames();

		for (String in : intersections)
		{
			if (mPkgSet.contains(in))
			{
				mPkgList.add(in);
				mPkgSet.remove(in);
				gridResInfo.add(this.getResInfo(in));
			}
		}
		// The remaining packages are appended in sorted order, the same order in which the
		// more-share click later adds their rows.
		for (String in : mPkgSet){
			gridResInfo.add(this.getResInfo(in));
		}
		//show more applications
		if (mPkgList.size() != 0)
		{
			for (String pkg : mPkgList)
			{
				try
				{
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put(KEY_TITLE, getNameByPkgName(pkg));
					map.put(KEY_ICON, getIconByPkgName(pkg));
					mArrayList.add(map);
				} catch (PackageManager.NameNotFoundException e)
				{
					// A preferred package whose label or icon cannot be read gets no row, so its
					// ResolveInfo is dropped to keep positions aligned.
					gridResInfo.remove(getResInfo(pkg));
				}
			}
			if(mMoreShareLayout != null){
				mMoreShareLayout.setVisibility(View.VISIBLE);
			}
		} else
		{
			// With no preferred package installed, every send-capable package is shown at once in
			// sorted order, and the more-share layout is not made visible here.
			for (String pkg : mPkgSet)
			{
				try
				{
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put(KEY_TITLE, getNameByPkgName(pkg));
					map.put(KEY_ICON, getIconByPkgName(pkg));
					mArrayList.add(map);
				} catch (PackageManager.NameNotFoundException e)
				{
					gridResInfo.remove(getResInfo(pkg));
				}
			}
		}
	}

	private void binder()
	{
		mAdapter = new GridAdapter(mArrayList, this);
		mGridView.setAdapter(mAdapter);
	}

	private Set<String> getPkgNames()
	{
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		// queryIntentActivities lists each activity that can take a text/plain send. resInfo keeps
		// the full list for later getResInfo lookups.
		resInfo = getPackageManager().queryIntentActivities(i, 0);
		// The TreeSet collapses the duplicate package names of apps that have several send
		// activities, and keeps the names sorted.
		Set<String> packageNames = new TreeSet<String>();

		if (!resInfo.isEmpty())
		{
			for (ResolveInfo info : resInfo)
			{
				String pkg = info.activityInfo.packageName;
				packageNames.add(pkg);
			}
			return packageNames;
		}
		return packageNames;
	}

	private List<String> getMyArrApps()
	{
		String[] weatherApps = this.getResources().getStringArray(R.array.app_share_list_for_weather);
		List<String> pkg = new ArrayList<String>();
		for (String s : weatherApps)
		{
			pkg.add(s);
		}
		return pkg;
	}

	private Drawable getIconByPkgName(String pkg) throws PackageManager.NameNotFoundException
	{
		PackageManager pm = getPackageManager();
		// Throws NameNotFoundException when the package is not installed. Callers use that
		// exception to leave the package out of the grid.
		PackageInfo pInfo = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
		return pm.getApplicationIcon(pInfo.applicationInfo);
	}

	private String getNameByPkgName(String pkg) throws PackageManager.NameNotFoundException
	{
		PackageManager pm = getPackageManager();
		PackageInfo pInfo = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
		return pm.getApplicationLabel(pInfo.applicationInfo).toString();
	}

	// ////////////////// INNER CLASS //////////////////////

	public class GridAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater = null;
		private ArrayList<HashMap<String, Object>> list;

		public GridAdapter(ArrayList<HashMap<String, Object>> list, Context context)
		{
			this.list = list;
			mInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup)
		{
			Holder holder;
			// Reuses a recycled view's Holder, so findViewById runs only when a new cell is
			// inflated.
			if (view == null)
			{
				holder = new Holder();
				view = mInflater.inflate(R.layout.app_grid_item, null);
				holder.icon = (ImageView) view.findViewById(R.id.send_img);
				holder.title = (TextView) view.findViewById(R.id.send_title);
				view.setTag(holder);
			} else
			{
				holder = (Holder) view.getTag();
			}
			holder.icon.setImageDrawable((Drawable) list.get(i).get(KEY_ICON));
			holder.title.setText(list.get(i).get(KEY_TITLE).toString());
			return view;
		}

		public void add(HashMap<String, Object> map)
		{
			// notifyDataSetChanged makes the GridView redraw with the new row at the end.
			if (list != null)
			{
				list.add(map);
				notifyDataSetChanged();
			}
		}

		@Override
		public final int getCount()
		{
			return list == null ? 0 : list.size();
		}

		@Override
		public final Object getItem(int position)
		{
			return list == null ? null : list.get(position);
		}

		@Override
		public final long getItemId(int position)
		{
			// The row position serves as the item id.
			return position;
		}
	}

	class Holder
	{
		ImageView icon;
		TextView title;
	}
}
