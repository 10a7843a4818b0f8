/*
 * Feeds a horizontal tray of selected apps, each row showing an app's icon and name, to a
 * RecyclerView. Null entries in the list render as a loading row with a spinning progress bar. The
 * app whose package matches VPNOnOffActivity.designatedApp is framed with a yellow dotted border.
 * The selection lives in a static list, so each new adapter or setLoaded call replaces what every
 * holder of that field sees. setLoaded then reports the new selection to PickAppsActivity.
 */
package com.mirera.android.droidproxyclient2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class SelectionAppTrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Static, so it is shared across adapter instances and readable without one; the constructor
     * replaces it with a fresh list.
     */
    public static  ArrayList<InstalledAppsAdapter.AppInfo> currentSelectionAppList;
    public static  ArrayList<InstalledAppsAdapter.AppInfo> myApps;
    private  ArrayList<InstalledAppsAdapter.AppInfo> mDataSetfull;
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private RecyclerView recyclerView;
    private Context mContext;

    public SelectionAppTrayAdapter(RecyclerView recyclerView,Context context, ArrayList<InstalledAppsAdapter.AppInfo> inputlist)
    {
        mContext = context;
        currentSelectionAppList = new ArrayList<>();
        currentSelectionAppList.clear();
        // Copies the entries, so later changes to the caller's list don't change the tray.
        for (InstalledAppsAdapter.AppInfo data : inputlist) {
            currentSelectionAppList.add(data);
        }
        // Snapshot of the selection as first passed in.
        mDataSetfull = new ArrayList<>(currentSelectionAppList);
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemViewType(int position) {
        if(position <= 0 && position > this.getItemCount()) {
            return 2;
        }
        // A null entry is the placeholder for a loading row; any other entry is an app row.
        return currentSelectionAppList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.app_tray_adapter, parent, false);
            return new UserViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.app_tray_loading, parent, false);
            return new LoadingViewHolder(view);
        }
        // Only the two view types above have a layout; any other type gets no holder.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof UserViewHolder) {
            if(position <= 0 && position > this.getItemCount()) {
                return;
            } else {
                Drawable drawableIcon = currentSelectionAppList.get(position).getAppIcon();
                String nameString = currentSelectionAppList.get(position).getAppName();
                UserViewHolder userViewHolder = (UserViewHolder) holder;
                userViewHolder.mTextViewLabel.setText(nameString);
                userViewHolder.mImageViewIcon.setImageDrawable(drawableIcon);
                // The app matching VPNOnOffActivity.designatedApp gets a yellow dotted border, any
                // other app none (the row may have shown the designated app before).
                if (currentSelectionAppList.get(position).getAppPackage().equals(VPNOnOffActivity.designatedApp)) {
                    userViewHolder.mLinearLayout.setBackgroundResource(R.drawable.dotted_border_yellow);
                } else {
                    userViewHolder.mLinearLayout.setBackgroundResource(0);
                }
            }
        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 when no selection list exists yet.
        return currentSelectionAppList == null ? 0 : currentSelectionAppList.size();
    }

    private class UserViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImageViewIcon;
        public TextView mTextViewLabel;
        private LinearLayout mLinearLayout;

        public UserViewHolder(View view) {
            super(view);
            mTextViewLabel = view.findViewById(R.id.Apk_NameAT);
            mImageViewIcon = view.findViewById(R.id.packageImageAT);
            mLinearLayout = view.findViewById(R.id.app_tray);
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar1);
        }
    }


    // The current app selection is maintained by the adapter.
    // Replaces it with the selected apps of the given list and passes it on to PickAppsActivity.
    public void setLoaded(ArrayList<InstalledAppsAdapter.AppInfo> inputList) {
        // Keeps only apps with isSelected set, in input order. An input of five apps with the
        // second and fourth selected leaves a tray of those two. Filtering into a separate list
        // before clear() still works when inputList is currentSelectionAppList itself.
        ArrayList<InstalledAppsAdapter.AppInfo> updatedApps = new ArrayList<>();
        for (InstalledAppsAdapter.AppInfo app : inputList) {
            if(app.isSelected) {
                updatedApps.add(app);
            }
        }
        currentSelectionAppList.clear();
        for (InstalledAppsAdapter.AppInfo data : updatedApps) {
            if(data.isSelected)
                currentSelectionAppList.add(data);
        }
        // The tray redraws from the refilled list before PickAppsActivity is told about the new
        // selection.
        notifyDataSetChanged();
        PickAppsActivity.getInstance().setCurrentAppSelection(mContext);
    }
}
