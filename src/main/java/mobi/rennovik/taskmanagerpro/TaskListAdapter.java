/*
 * Backs a list view with the AppInfo list handed to the constructor, which is kept by reference,
 * so removals, inserts and sorts change the caller's list too. Each row inflates the layout
 * resource id. getView fills it with one of two layouts, chosen once in the constructor from the
 * activity type passed as context. add merges entries by package name. sort reorders in place by
 * one of six name, size or date orders and then notifies the view, while add does not notify.
 * getList hands out a copy for callers that iterate while the adapter changes.
 */
package mobi.rennovik.taskmanagerpro;

import android.app.ActivityManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.rennovik.common.app.AppInfo;

public class TaskListAdapter extends BaseAdapter {

    public static final String TAG = "TaskListAdapter";

    public static final int SORT_BY_NAME_ASC = 0;
    public static final int SORT_BY_NAME_DESC = 1;
    public static final int SORT_BY_SIZE_ASC = 2;
    public static final int SORT_BY_SIZE_DESC = 3;
    public static final int SORT_BY_DATE_ASC = 4;
    public static final int SORT_BY_DATE_DESC = 5;

    Context context;
    /**
     * The caller's own list, not a copy; a null list makes getCount and the other accessors throw.
     */
    List<AppInfo> itemList = null;
    ActivityManager activityManager;
    /**
     * Layout resource inflated for every new row in getView.
     */
    int id;
    private LayoutInflater inflater = null;

    /**
     * Stays 3 when the context is neither TaskManagerActivityV1 nor TaskManagerActivityV3, so any
     * other host gets the newer row layout.
     */
    private int version = 3;

    /**
     * SORT_BY_NAME_ASC = 0;
     * SORT_BY_NAME_DESC = 1;
     * SORT_BY_SIZE_ASC = 2;
     * SORT_BY_SIZE_DESC = 3;
     * SORT_BY_DATE_ASC = 4;
     * SORT_BY_DATE_DESC = 5;
     */
    private int mCurrentSortType = SORT_BY_NAME_ASC;
    private long mRamLastUpdateTime = 0L;
    private long mRamUpdateInterval = 3000L;
    public List<View> viewList = new ArrayList<View>();

    public TaskListAdapter(Context context, List<AppInfo> itemList, int id) {
        super();

        this.itemList = itemList;
        this.id = id;
        this.context = context;
        activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (context instanceof TaskManagerActivityV1) {
            version = 1;
        } else if (context instanceof TaskManagerActivityV3) {
            version = 3;
        }
    }

    public void remove(AppInfo info) {
        itemList.remove(info);
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public synchronized int getCount() {
        return itemList.size();
    }

    public synchronized AppInfo getItem(int position) {
        return itemList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Only the upper bound is checked: a position at or past the end is ignored and nothing is
     * notified.
     */
    public synchronized void remove(int position) {
        if (position < itemList.size()) {
            itemList.remove(position);
            notifyDataSetChanged();
        }
    }

    public synchronized void removeApps(List<AppInfo> apps) {
        // removeAll drops every element equal to any of apps, so duplicates go too.
        itemList.removeAll(apps);
        notifyDataSetChanged();
    }

    public synchronized void clear() {
        itemList.clear();
        notifyDataSetChanged();
    }

    public void add(AppInfo appInfo) {
        // Passing -1 makes the two-argument add append at the end.
        add(appInfo, -1);
    }

    // If the package is already listed, only merge a single new pid; otherwise insert at location (or append).
    public void add(AppInfo appInfo, int location) {
        // Package names are compared ignoring case, so "com.Foo" matches "com.foo". On a match,
        // the existing entry gains the new pid only if the incoming one carries exactly one pid.
        // With a null list, an empty list or two or more pids, the incoming entry is dropped.
        // Either way nothing is inserted.
        for (int i=0; i<getCount();i++) {
            AppInfo liveAppInfo =  getItem(i);
            if ( liveAppInfo.getPackageName().equalsIgnoreCase(appInfo.getPackageName()) ) {
                ArrayList<Integer> addNewPids = appInfo.getPidList();
                if ( (addNewPids != null) && (addNewPids.size() == 1) ) {
                    liveAppInfo.addPid(addNewPids.get(0));
                }
                return;
            }
        }

        // An out-of-range location, for example 5 in a list of 3, throws and the catch appends
        // instead. Neither branch calls notifyDataSetChanged, so callers must do it.
        if (location>=0) {
            try {
                itemList.add(location, appInfo);
            } catch (Exception e) {
                itemList.add(appInfo);
            }
        } else {
            itemList.add(appInfo);
        }
    }

    public int getCurrentSortType() {
        return mCurrentSortType;
    }

    /**
     * Records the type without reordering. A later sort(type) with the same type then does
     * nothing, because sort only acts when the type changes.
     */
    public void setSortType(int type) {
        mCurrentSortType = type;
    }

    public void sort(int sortType) {
        // Re-sorting and notifying happen only on a change of type; calling it again with the
        // current type leaves new additions unsorted.
        if (mCurrentSortType != sortType) {
            mCurrentSortType = sortType;
            sort();
            notifyDataSetChanged();
        }
    }

    /**
     * Bubble sort the itemList based on sort type
     */
    protected void sort() {
        // A negative type skips sorting. Types above 5 pass this check, but compare then always
        // returns false, so nothing moves.
        if ((itemList == null) || (mCurrentSortType <= -1)) return;

        // Each pass walks from the end down to i, swapping adjacent pairs whenever compare says
        // the earlier one belongs later. This carries the first item of the order to position i,
        // for n²/2 comparisons in all.
        for (int i=0;i<itemList.size()-1;i++) {
            for(int j=itemList.size()-2;j>=i;j--) {
                if (compare(itemList.get(j), itemList.get(j+1))) {
                    swap(itemList, j, j+1);
                }
            }
        }
    }

    /**
     * Returns true when appInfo1 must come after appInfo2. Ascending by name, "b" versus "a" gives
     * compareToIgnoreCase > 0, which is true, so they swap. Descending inverts that to false, so
     * they stay. Inversion also makes equal keys return true under descending types, so equal
     * neighbours are swapped rather than kept in order.
     */
    private boolean compare(AppInfo appInfo1, AppInfo appInfo2) {

        boolean result = false;

        if (mCurrentSortType == SORT_BY_NAME_ASC
                ||mCurrentSortType == SORT_BY_NAME_DESC) {
            String name1 = appInfo1.getAppName();
            String name2 = appInfo2.getAppName();
            int cmpValue = name1.compareToIgnoreCase(name2);
            result = (cmpValue > 0);
            // A descending type inverts the result.
            if (mCurrentSortType == SORT_BY_NAME_DESC) result = !result;
        } else if (mCurrentSortType == SORT_BY_SIZE_ASC
                ||mCurrentSortType == SORT_BY_SIZE_DESC) {
            long size1 = appInfo1.getAppSize();
            long size2 = appInfo2.getAppSize();
            result = (size1 > size2);
            if (mCurrentSortType == SORT_BY_SIZE_DESC) result = !result;
        } else if (mCurrentSortType == SORT_BY_DATE_ASC
                || mCurrentSortType == SORT_BY_DATE_DESC) {
            long date1 = appInfo1.getAppLastModified();
            long date2 = appInfo2.getAppLastModified();
            result = (date1 > date2);
            if (mCurrentSortType == SORT_BY_DATE_DESC) result = !result;
        }


        return result;
    }

    /**
     * Uses a raw List so it can swap any element type through get and set.
     */
    private void swap(List list, int idx1, int idx2) {
        Object obj1 = list.get(idx1);
        list.set(idx1, list.get(idx2));
        list.set(idx2, obj1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflates without a parent, and only when no recycled row is offered; recycled rows
            // are fully rebound below.
            view = inflater.inflate(id, null);
        }
        final AppInfo info = getItem(position);
        if (position < itemList.size()) {
            // Old layout: the title turns orange-red when getHighCpuUsageTime is positive,
            // otherwise white, and the checkbox mirrors isSelected.
            if (version == 1) {
                TextView taskTitleTextView = (TextView)view.findViewById(R.id.task_title);
                ImageView taskIconImageView = (ImageView)view.findViewById(R.id.task_icon);
                CheckBox taskSelectCheckBox = (CheckBox)view.findViewById(R.id.task_select);

                taskTitleTextView.setText(info.getAppName());
                taskIconImageView.setImageBitmap(info.getAppIcon());
                taskSelectCheckBox.setChecked(info.isSelected());

                if (info.getHighCpuUsageTime() > 0) {
                    taskTitleTextView.setTextColor(0xFFFF3300);

                }else {
                    taskTitleTextView.setTextColor(0xFFFFFFFF);
                }
            } else {
                TextView taskTitleTextView = (TextView)view.findViewById(R.id.task_title);
                ImageView taskIconImageView = (ImageView)view.findViewById(R.id.task_icon);
                ImageView taskSelectImage = (ImageView)view.findViewById(R.id.task_select_image);
                TextView taskRamTextView = (TextView)view.findViewById(R.id.app_manager_text_ram);
                TextView highCpuUsageView = (TextView) view.findViewById(R.id.high_cpu_usage);

                taskTitleTextView.setText(info.getAppName());
                taskIconImageView.setImageBitmap(info.getAppIcon());


                    // The app's own package shows the "running" string instead of a size.
                    if (info.getPackageName().equals(context.getPackageName())) {
                        taskRamTextView.setText(R.string.running);
                    }else{
                        // getRamSize is multiplied by 1024 before formatting, so a value of 2048
                        // becomes 2097152.
                        taskRamTextView.setText(Utils.formatSize(info.getRamSize() * 1024));
                    }


                boolean isChecked = info.isSelected();
                LinearLayout selectedBarLayout = (LinearLayout)view.findViewById(R.id.selectedBar);

                if (info.getHighCpuUsageTime() > 0) {
                    // The high-CPU time is passed as the format argument of the high_cpu_usage
                    // string.
                    highCpuUsageView.setText(context.getResources().getString(R.string.high_cpu_usage, info.getHighCpuUsageTime()));
                    highCpuUsageView.setVisibility(View.VISIBLE);
                }else{
                    highCpuUsageView.setVisibility(View.GONE);
                }

                // Selected rows show an opaque title (alpha 0xFF) and a visible bar. Unselected
                // rows use alpha 0x80 for a half-transparent title and an INVISIBLE bar, which
                // still keeps its space so row height does not change.
                if(isChecked){
                    taskSelectImage.setImageResource(R.drawable.app_manager_selected);
                    selectedBarLayout.setVisibility(View.VISIBLE);

                    if (info.getHighCpuUsageTime() > 0) {
                        taskTitleTextView.setTextColor(0xFFFF3300);

                    }else {
                        taskTitleTextView.setTextColor(0xFFFFFFFF);
                    }
                    

                } else{
                    taskSelectImage.setImageResource(R.drawable.app_manager_unselected);
                    selectedBarLayout.setVisibility(View.INVISIBLE);

                    if (info.getHighCpuUsageTime() > 0 ) {
                        taskTitleTextView.setTextColor(0x80FF3300);

                    }else {
                        taskTitleTextView.setTextColor(0x80FFFFFE);
                    }

                }



            }
        }
        return view;
    }

    public boolean isAllItemsSelected() {
        // Starts true, so an empty list counts as all selected.
        boolean flag = true;
        for (int i=0; i<getCount();i++) {
            AppInfo appInfo = getItem(i);
            if(!appInfo.isSelected()) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    public boolean hasItemSelected() {
        // Returns at the first selected item; an empty list gives false.
        for (int i=0; i<getCount();i++) {
            AppInfo appInfo = getItem(i);
            if(appInfo.isSelected()) {
                return true;
            }
        }
        return false;
    }

    public List<AppInfo> getList() {
        // A shallow copy: the list can be changed safely, but the AppInfo objects are shared with
        // the adapter.
        return new ArrayList<AppInfo>(itemList);
    }

    public boolean isInclude(AppInfo appInfo) {
        if (itemList == null) {
            return false;
        }

        // Membership uses AppInfo.equals, unlike add, which matches on package name.
        return itemList.contains(appInfo);
    }



}
