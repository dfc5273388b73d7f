/*
 * Fills app rows for a list built on AppListBaseAdapter. Each row shows the item's icon, its name
 * with version, its last-modified text and its size. A selected item shows a checked icon and a
 * visible highlight bar.
 */
package mobi.rennovik.taskmanagerpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import mobi.rennovik.common.app.AppInfo;
import mobi.rennovik.common.app.AppListBaseAdapter;

public class AppListAdapter extends AppListBaseAdapter {

	private int resource;
	private LayoutInflater inflater;

	/**
	 * resource is the row layout to inflate; it must contain every view id looked up in getView.
	 */
	public AppListAdapter(Context context, List<AppInfo> list, int resource) {
		super(context, list);
		this.resource = resource;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		if (v == null) {
			// A new row is inflated only when none is offered for reuse; recycled rows are fully
			// rebound below.
			v = inflater.inflate(resource, null);
		}
		AppInfo app = (AppInfo) super.getItem(position);
		if (app == null) {
			// A null item yields a null view instead of a row.
			v = null;
		} else {

			LinearLayout selectedBar = (LinearLayout) v
					.findViewById(R.id.app_selected_bar);
			ImageView iconImageView = (ImageView) v.findViewById(R.id.app_icon);
			TextView titleTextView = (TextView) v.findViewById(R.id.app_title);
			TextView lastModifiedTextView = (TextView) v
					.findViewById(R.id.app_last_modified);
			TextView appSizeTextView = (TextView) v
					.findViewById(R.id.app_size);
			ImageView checkBox = (ImageView) v.findViewById(R.id.app_select);

			iconImageView.setImageBitmap(app.getAppIcon());
			titleTextView.setText(app.getAppNameWithVersion());
			lastModifiedTextView.setText(app.getAppLastModifiedStr());
			appSizeTextView.setText(app.getAppSizeStr());		

			checkBox.setImageResource(app.isSelected() ? 
					R.drawable.app_manager_selected : R.drawable.app_manager_unselected);
			// INVISIBLE rather than GONE keeps the bar's space, so the row layout does not shift
			// when selection changes.
			selectedBar.setVisibility(app.isSelected() ? View.VISIBLE
					: View.INVISIBLE);
		}
		return v;
	}
	

}
