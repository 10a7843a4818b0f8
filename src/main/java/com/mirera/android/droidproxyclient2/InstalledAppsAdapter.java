/*
 * Lists installed apps for picking and keeps at most one of them selected. AppsManager scans the
 * package manager into the static myApps list and presets each app's selection from
 * DroidProxyActivity's saved uid labels or its select-all flag. It then sorts the list by name.
 * The adapter binds rows from the list it was given and toggles selection on icon taps, tracking a
 * count in selected and the shared PickAppsActivity.sizeCheck flag. The filter rebuilds the shown
 * rows from a snapshot taken at construction, and clear_all_ClickListener sets or clears every
 * entry in myApps.
 */
package com.mirera.android.droidproxyclient2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InstalledAppsAdapter extends RecyclerView.Adapter<InstalledAppsAdapter.ViewHolder>
                                 implements Filterable {

	/**
	 * Shared by AppsManager, which replaces it in its constructor and fills it in loadApps, and by
	 * clear_all_ClickListener, which walks it to set or clear every selection.
	 */
	public  static ArrayList<AppInfo> myApps;
	private Context                   mContext;
	private ArrayList<AppInfo>        mDataSet;
	/**
	 * Copy of the list taken at construction; every filter pass starts from it, so apps added to
	 * the caller's list later never appear in filtered results.
	 */
	private ArrayList<AppInfo>        mDataSetfull;
	/**
	 * Count of apps selected by taps in this adapter; it starts at 0 even when loadApps
	 * preselected apps, and clear_all_ClickListener resets it to 0.
	 */
	private int selected = 0;
	public InstalledAppsAdapter(Context context,
	                            ArrayList<AppInfo> data)   {
		this.mContext = context;
		this.mDataSet = data;
		this.mDataSetfull = new ArrayList<>(mDataSet);

	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)    {

		View view=LayoutInflater.from(mContext).inflate(R.layout.pick_apps_adapter, parent, false);
		ViewHolder holder=new ViewHolder(view);

		return holder;
	}

	public static class ViewHolder extends RecyclerView.ViewHolder    {

		public TextView                    mTextViewLabel;
		public TextView                    mTextViewPackage;
		public ImageView                   mImageViewIcon;
		public RelativeLayout              mItem;

		public ViewHolder(View v)    {

			super(v);
			mTextViewLabel   = v.findViewById(R.id.Apk_Name);
			mImageViewIcon   = v.findViewById(R.id.packageImage);
			mItem        = v.findViewById(R.id.item);


		}



	}


	@Override
	public void onBindViewHolder(final InstalledAppsAdapter.ViewHolder holder, final int position)    {

		mDataSet.get(position).getAppPackage();
		Drawable packageImage   = mDataSet.get(position).getAppIcon();
		String packageLabel   = mDataSet.get(position).getAppName();

		holder.mTextViewLabel.setText(packageLabel);
		holder.mImageViewIcon.setImageDrawable(packageImage);
		holder.mImageViewIcon.setSelected(mDataSet.get(position).isSelected());
		if(mDataSet.get(position).isSelected)
		{
			holder.mItem.setBackgroundResource(R.drawable.dotted_border_red);
		}
		// Marks the holder as not recyclable, so RecyclerView does not hand it to another
		// position.
		holder.setIsRecyclable(false);

		holder.mImageViewIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)    {
				// Here the tapped app always ends unselected, and sizeCheck returns to 0.
				if(PickAppsActivity.sizeCheck == 1)
				{
					Toast.makeText(mContext,"Only one application can be selected, please uncheck the previous selection",Toast.LENGTH_SHORT).show();
					mDataSet.get(position).setSelected(!mDataSet.get(position).isSelected());
					if(mDataSet.get(position).isSelected)
					{
						mDataSet.get(position).setSelected(!mDataSet.get(position).isSelected());
					}
					PickAppsActivity.sizeCheck = 0;
					notifyDataSetChanged();
				}

				else
				{
					// Toggle, then count: selecting adds one and deselecting subtracts one.
					// Example: with selected at 1, tapping a second app selects it and raises the
					// count to 2, so the check below shows the toast, flips that app back and
					// returns the count to 1.
					mDataSet.get(position).setSelected(!mDataSet.get(position).isSelected());
					if(mDataSet.get(position).isSelected)
					{
						selected++;
					}
					else
					{
						selected--;
					}
					if(selected > 1)
					{
						Toast.makeText(mContext,"Only one application can be selected",Toast.LENGTH_SHORT).show();
						mDataSet.get(position).setSelected(!mDataSet.get(position).isSelected());
						selected--;
					}

					// Redraws every row, so icon selection state and backgrounds follow the
					// flipped flags.
					notifyDataSetChanged();
				}

			}

			});


	}

	@Override
	public int getItemCount()    {

		return mDataSet.size();
	}

	/**
	 * Matches on a case-insensitive substring of the app name; performFiltering builds a new list
	 * from mDataSetfull, and publishResults copies it into mDataSet.
	 */
	private Filter appFilter = new Filter() {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			ArrayList<AppInfo> filteredList = new ArrayList<>();

			// A null or empty query restores the full snapshot. A query of only spaces passes this
			// test but trims to an empty pattern, which every name contains, so it also shows all
			// apps.
			if(constraint == null || constraint.length() == 0)
			{
				filteredList.addAll(mDataSetfull);
			}
			else
			{
				// Example: the query " CAM " becomes "cam", which matches names such as "Camera"
				// and "Webcam".
				String filterPattern =constraint.toString().toLowerCase().trim();

				for(AppInfo item : mDataSetfull)
				{
					if(item.getAppName().toLowerCase().contains(filterPattern))
					{
						filteredList.add(item);
					}
				}
		   }

		FilterResults results = new FilterResults();
		results.values = filteredList;
		return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// mDataSet is the same list object handed to the constructor, so clearing and
			// refilling it here also changes the caller's list.
			mDataSet.clear();
			mDataSet.addAll((ArrayList)results.values);
			notifyDataSetChanged();
		}
	};

	@Override
	public Filter getFilter()      {

		return appFilter;
	}

	public static class AppsManager {

		private Context       mContext;
		private AppInfo       appInfo;

		/**
		 * Replaces the static myApps with a new empty list, so each new AppsManager discards the
		 * previous scan.
		 */
		public AppsManager(Context context)    {

			mContext = context;
			myApps = new ArrayList<AppInfo>();
		}


		/**
		 * Each call appends another scan to myApps; calling it twice on one instance lists every
		 * app twice.
		 */
		public ArrayList<AppInfo> getApps()    {

			loadApps();
			return myApps;
		}

		private void loadApps()    {
			String packageName = "";

			// Keeps only apps outside the suite list that hold the INTERNET permission and have a
			// launch intent, then decides each app's initial selection.
			PackageManager pm = mContext.getPackageManager();
			List<ApplicationInfo> appsList = pm.getInstalledApplications(0);

			for (ApplicationInfo packageInfo : appsList) {
				packageName = packageInfo.packageName;
				// skip over the suite's own packages
				if (Arrays.asList(VPNOnOffActivity.adaraSuiteList).contains(packageName))
					continue;
				// skip over packages with android.permission.INTERNET not set
				if (pm.checkPermission("android.permission.INTERNET",packageName) != PackageManager.PERMISSION_GRANTED)
					continue;
				// skip over packages that can't be launched
				Intent testint = pm.getLaunchIntentForPackage(packageName);
				if (testint == null)
					continue;

				// now collect info on this app
				AppInfo app = new AppInfo();
				app.setAppName(getApplicationLabelByPackageName(packageName));
				app.setAppPackage(packageName);
				app.setAppUID(getUIDByPackageName(packageName));
				app.setAppIcon(getAppIconByPackageName(packageName));

				// With saved uid labels, an app whose uid has a label is kept only when that label
				// matches its name ignoring case, and it is then marked selected. An app whose
				// label does not match is left out of the list entirely. Apps whose uid has no
				// label are added unselected.
				if(!DroidProxyActivity.selected_uid_list.isEmpty()) {
					String label = DroidProxyActivity.selected_uid_list.get(packageInfo.uid);
					if (label != null) {
						if (label.equalsIgnoreCase(app.getAppName())) {
							app.isSelected = true;
							myApps.add(app);
						}
						continue;
					}
					myApps.add(app);
					continue;
				}

				// With no saved labels, the select-all flag decides whether every listed app
				// starts selected.
				if(DroidProxyActivity.selected_all) app.isSelected = true;
				myApps.add(app);
			}
			// sort myApps alphabetically by app name
			Collections.sort(myApps, new Comparator<InstalledAppsAdapter.AppInfo>() {
				@Override
				public int compare(InstalledAppsAdapter.AppInfo o1, InstalledAppsAdapter.AppInfo o2)    {
					// Apps whose label could not be read sort under "Unknown".
					return(o1.getAppName().compareToIgnoreCase(o2.getAppName()));
				}
			});
		}


		public Drawable getAppIconByPackageName(String pname)     {

			Drawable d;
			try    {
				d = mContext.getPackageManager().getApplicationIcon(pname);
			}
			catch (PackageManager.NameNotFoundException e)    {
				e.printStackTrace();
				// A missing package falls back to the launcher background drawable, so the row
				// still has an icon.
				d = ContextCompat.getDrawable(mContext,R.drawable.ic_launcher_background);
			}

			return d;
		}


		String getApplicationLabelByPackageName(String packagename)    {

			// Returned when the package is not found.
			String app_name="Unknown";
			PackageManager pkg_manager = mContext.getPackageManager();
			try    {
				ApplicationInfo appInfo = pkg_manager.getApplicationInfo(packagename, 0);
				if (appInfo != null)
					app_name = pkg_manager.getApplicationLabel(appInfo).toString();

			}
			catch (PackageManager.NameNotFoundException e)    {
				e.printStackTrace();
			}
			return app_name;
		}


		public int getUIDByPackageName(String packagename)     {
			PackageManager pkg_manager = mContext.getPackageManager();
			ApplicationInfo appInfo = null;
			// Stays 0 when the package is not found, so such apps carry uid 0.
			int uid = 0;
			try    {
				appInfo = pkg_manager.getApplicationInfo(packagename, 0);
				if (appInfo != null)
					uid = pkg_manager.getPackageUid(packagename, 0);
			}
			catch (PackageManager.NameNotFoundException e)    {
				e.printStackTrace();
			}

			return uid;
		}
	}

	public static class AppInfo {

		public String        appName;
		public String        appPackage;
		public Drawable      appIcon;
		public int           uid;
		public boolean       isSelected;
		ApplicationInfo      applicationInfo;

		public String getAppPackage()    {

			return appPackage;
		}

		public void setAppPackage(String _appPackage)    {

			appPackage = _appPackage;
		}

		public Drawable getAppIcon()    {

			return appIcon;
		}

		public void setAppIcon(Drawable _appIcon)    {

			appIcon = _appIcon;
		}

		public boolean isSelected() {

			return isSelected;
		}

		public void setSelected(boolean selected) {

			isSelected = selected;
		}


		public String getAppName()    {

			return appName;
		}

		public void setAppName(String _appName)    {

			appName = _appName;
		}

		public int getAppUID() {
			return uid;
		}

		public void setAppUID(int _appUID) {
			uid = _appUID;
		}



	}

	public static class clear_all_ClickListener implements View.OnClickListener {
		/**
		 * When true, a click clears every selection; when false, it selects every app.
		 */
		boolean clear_all;

		public clear_all_ClickListener(boolean clear_all) {
			this.clear_all = clear_all;
		}

		@Override
		public void onClick(View v) {
			if(LogCtl.UI_TRACE_PRINT) {
				Log.w("Constraints", "in clear_all_btm onClick, clear_all="+clear_all);
			}
			if (clear_all) {
				for (InstalledAppsAdapter.AppInfo app : InstalledAppsAdapter.myApps) {
					app.isSelected = false;
				}
				// Resets both counters so the next tap in the adapter starts from no selection;
				// the private field is reachable because this listener is nested in
				// InstalledAppsAdapter.
				PickAppsActivity.adapter.selected = 0;
				PickAppsActivity.sizeCheck = 0;
			}
			else {
				// Selecting all leaves the adapter's selected count and sizeCheck unchanged.
				for (InstalledAppsAdapter.AppInfo app : InstalledAppsAdapter.myApps) {
					app.isSelected = true;
				}
			}
			// Both branches change myApps, not the adapter's filtered list, and then redraw the
			// adapter held by PickAppsActivity.
			PickAppsActivity.adapter.notifyDataSetChanged();
		}
	}
}
