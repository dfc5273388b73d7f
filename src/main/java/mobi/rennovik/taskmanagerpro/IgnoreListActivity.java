/*
 * Shows the ignore list as rows of app icon and label, each looked up in the package manager when
 * its row is drawn. The rows come from a copy of the stored list taken in onCreate. A tap removes
 * that package from both the copy and the stored CachedList, which saves itself, then refreshes
 * the adapter. Changes made elsewhere to the ignore list while this screen is open do not show
 * until it is created again.
 */
package mobi.rennovik.taskmanagerpro;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the apps in the ignore list. Tapping one takes it out of the list, so the running list
 * shows it again.
 */
public class IgnoreListActivity extends ActionBarActivity {

	private CachedList mIgnoreList;
	private List<String> mPkgList;
	private IgnoreListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		setContentView(R.layout.ignore_list_layout);

		// The list object comes from the Application, so a removal here is seen by every other
		// holder of it, such as TaskManager.
		mIgnoreList = ((TaskManagerApplication) getApplication()).getIgnoreList();
		// A copy, so the shown rows and the stored list are changed apart.
		mPkgList = new ArrayList<String>(mIgnoreList.getCachedList());

		ListView listView = (ListView) findViewById(R.id.ignore_list);
		listView.setEmptyView(findViewById(R.id.ignore_list_empty));
		mAdapter = new IgnoreListAdapter();
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The click position indexes mPkgList, the same list the adapter reads; for rows
				// a, b, c, tapping position 1 removes b and leaves a, c.
				String pkg = mPkgList.remove(position);
				mIgnoreList.remove(pkg);
				Utils.log("removed from ignore list: " + pkg);
				// Must follow the removal, so getCount returns the shorter size and the rows are
				// drawn again.
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class IgnoreListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mPkgList.size();
		}

		@Override
		public Object getItem(int position) {
			return mPkgList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they shift after a removal.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused; a new one is inflated only when none is given.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.ignore_list_item, parent, false);
			}
			ImageView icon = (ImageView) convertView
					.findViewById(R.id.ignore_item_icon);
			TextView name = (TextView) convertView
					.findViewById(R.id.ignore_item_name);
			String pkg = mPkgList.get(position);
			PackageManager pm = getPackageManager();
			try {
				// Looked up on every getView call; nothing is cached between rows.
				ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
				icon.setImageDrawable(pm.getApplicationIcon(ai));
				name.setText(pm.getApplicationLabel(ai));
			} catch (PackageManager.NameNotFoundException e) {
				// The app is gone: its package name stands in.
				icon.setImageDrawable(pm.getDefaultActivityIcon());
				name.setText(pkg);
			}
			return convertView;
		}
	}
}
