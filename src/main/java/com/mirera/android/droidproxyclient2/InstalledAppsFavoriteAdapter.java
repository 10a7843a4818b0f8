package com.mirera.android.droidproxyclient2;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * InstalledAppsAdapter for the favourite apps: keeps the whole list in allInstalledApps and the
 * number of selected favourites in FavoriteAppsActivity.sizeCheckFavApps.
 */
public class InstalledAppsFavoriteAdapter extends InstalledAppsAdapter {

	public static ArrayList<AppInfo> allInstalledApps;

	public InstalledAppsFavoriteAdapter(Context context, ArrayList<AppInfo> data) {
		super(context, data);
		allInstalledApps = new ArrayList<>(data);
		// every selection change ends in notifyDataSetChanged
		registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				int selected = 0;
				for (AppInfo app : allInstalledApps) {
					if (app.isSelected) {
						selected++;
					}
				}
				FavoriteAppsActivity.sizeCheckFavApps = selected;
			}
		});
	}
}
