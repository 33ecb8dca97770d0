/*
 * Feeds the AppInfo list from the loader into the grid, drawing each item's icon and label and
 * dimming not-installed apps to 40% opacity. It also exposes the per-position lookups and the
 * usage increment that the activity's click handler relies on.
 */
package sk.fenrilix.videocalls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterActivityItems extends BaseAdapter {

    private ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
    private LayoutInflater layoutInflater;
    private final float alpha = 0.4f;

    public AdapterActivityItems(Context context) {
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list itself, so increments made through this adapter and the save in
     * onStop act on the same AppInfo objects.
     */
    public void setData(ArrayList<AppInfo> apps) {
        this.apps = apps;
        notifyDataSetChanged();
    }

    public ArrayList<AppInfo> getData() {
        return apps;
    }

    public int getTypeInfoOfItem(int position) {
        return apps.get(position).getType();
    }

    public void incrementUsageOfItem(int position) {
        apps.get(position).incrementNumberOfUsage();
    }

    public String getPackageNameOfItem(int position) {
        return apps.get(position).getPackageName();
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int i) {
        return apps.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // Reuses the recycled view when the grid gives one, which is why every field, alpha
        // included, is set again for both types below.
        View v = (convertView == null) ? layoutInflater.inflate(R.layout.grid_item, null) : convertView;
        ImageView icon = v.findViewById(R.id.icon);
        TextView textName = v.findViewById(R.id.text_name);
        AppInfo appInfo = apps.get(i);
        icon.setImageDrawable(appInfo.getIcon());
        textName.setText(appInfo.getName());
        if (appInfo.getType() == AppInfo.TYPE_INSTALLED) {
            setAlpha(1.0f, icon);
            setAlpha(1.0f, textName);
        } else if (appInfo.getType() == AppInfo.TYPE_NOT_INSTALLED) {
            setAlpha(alpha, icon);
            setAlpha(alpha, textName);
        }
        return v;
    }

    /**
     * A zero-length AlphaAnimation with fillAfter leaves the view at the given alpha after it
     * ends, e.g. 0.4 for dimmed items and 1.0 to undo that on a recycled view.
     */
    private void setAlpha(float alpha, View v) {
        AlphaAnimation alphaIcon = new AlphaAnimation(alpha, alpha);
        alphaIcon.setDuration(0);
        alphaIcon.setFillAfter(true);
        v.startAnimation(alphaIcon);
    }
}
