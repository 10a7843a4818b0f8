/*
 * Shows the news categories in a list and loads the entries of whichever category is chosen.
 * Binding the first row starts one LoadRSSEntryItems task for it, and clicking a row starts a task
 * for that row's URL and moves the highlight. Each task fetches and parses JSON off the UI thread,
 * then on the UI thread refills VPNOnOffActivity.rssEntriesList and sets a new
 * RSSEntriesListAdapter on VPNOnOffActivity.rssEntriesRecyclerView. That adapter is kept in the
 * static rssEntriesListAdapter so later clicks can notify it. Rows and the row count are both read
 * from VPNOnOffActivity.rssCategoriesList.
 */
package com.mirera.android.droidproxyclient2.RSS;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirera.android.droidproxyclient2.R;
import com.mirera.android.droidproxyclient2.VPNOnOffActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RSSCategoriesListAdapter extends
        RecyclerView.Adapter<RSSCategoriesListAdapter.ViewHolder> {
    private static final String TAG = "RSSCategoriesListAdapter";
    static String globalURL = "https://feed.example/news/";

    private Context mContext;
    /**
     * Static, so each constructor call replaces it for every instance.
     */
    public static ArrayList<RSSCategoryInfo> rssCategoryInfosListItems;
    /**
     * Static, so the highlighted index is shared by all instances and kept when the adapter is
     * recreated. It starts at 0, so the first row is highlighted and auto-loaded.
     */
    public static int selectedPos = 0;
    boolean justOpened = true;
    /**
     * Cleared after the first auto-load, so rebinding row 0 later (for example after scrolling
     * back) does not fetch again. It is per instance, so a new adapter loads once more.
     */
    private boolean onLaunchSelection = true;
    /**
     * Set by LoadRSSEntryItems.onPostExecute and null until the first task finishes, hence the
     * null check in onClick.
     */
    public static RSSEntriesListAdapter rssEntriesListAdapter;
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mRSSEntryViewTitle;

        public ViewHolder(View itemView) {
            super(itemView);
            mRSSEntryViewTitle = itemView.findViewById(R.id.rss_entry_title);
        }
    }

    public RSSCategoriesListAdapter(Context context, ArrayList<RSSCategoryInfo> rssCategoryInfos) {
        mContext = context;
        rssCategoryInfosListItems = rssCategoryInfos;
    }

    @Override
    public RSSCategoriesListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row's layout params apply.
        View v = inflater.inflate(R.layout.rss_category_item_list_row, parent, false);
        RSSCategoriesListAdapter.ViewHolder vh = new RSSCategoriesListAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final RSSCategoriesListAdapter.ViewHolder holder, final int position) {
        if ((position > 0) || (position <= getItemCount())) {
            // Set on every bind because holders are recycled; a reused holder would otherwise keep
            // the highlight of its earlier row.
            holder.mRSSEntryViewTitle.setSelected(selectedPos==position);
            String rssEntryTitle = VPNOnOffActivity.rssCategoriesList.get(position).getRssEntryTitle();
            String url = VPNOnOffActivity.rssCategoriesList.get(position).getRssEntryURL();
            // On first display, load the entries of the first category once
            if ((selectedPos == 0) && (rssEntryTitle == VPNOnOffActivity.rssCategoriesList.get(0).getRssEntryTitle())
                    && onLaunchSelection) {
                // Cleared before the fetch starts; onPostExecute clears the list again and adds
                // the fetched entries.
                VPNOnOffActivity.rssEntriesList.clear();
                LoadRSSEntryItems loadRSSEntryItems = new LoadRSSEntryItems(mContext);
                loadRSSEntryItems.execute(url);
                onLaunchSelection = false;
            }

            holder.mRSSEntryViewTitle.setText(rssEntryTitle);
            // Each bind replaces the holder's listener, and url and position are captured from
            // this bind, so a click acts on the row currently shown.
            holder.mRSSEntryViewTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The list shown is cleared at once (and the entries list told); the task
                    // fills it with this category's entries when it finishes.
                    VPNOnOffActivity.rssEntriesList.clear();
                    if (rssEntriesListAdapter != null) {
                        rssEntriesListAdapter.notifyDataSetChanged();
                    }
                    LoadRSSEntryItems loadRSSEntryItems = new LoadRSSEntryItems(mContext);
                    loadRSSEntryItems.execute(url);
                    // The old row is notified before selectedPos changes and the new row after, so
                    // both rebind. With 0 selected, clicking row 2 rebinds row 0 unhighlighted and
                    // row 2 highlighted.
                    notifyItemChanged(selectedPos);
                    selectedPos = position;
                    notifyItemChanged(selectedPos);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Counts the same shared list that onBindViewHolder reads.
        return VPNOnOffActivity.rssCategoriesList.size();
    }

    /**
     * One category: its title and the full URL of its entries JSON, filled by
     * RSSCategoryHttpThread.
     */
    public static class RSSCategoryInfo {
        public String getRssEntryTitle() {
            return rssEntryTitle;
        }

        public void setRssEntryTitle(String rssEntryTitle) {
            this.rssEntryTitle = rssEntryTitle;
        }

        public String rssEntryTitle;

        public String getRssEntryURL() {
            return rssEntryURL;
        }

        public void setRssEntryURL(String rssEntryURL) {
            this.rssEntryURL = rssEntryURL;
        }

        public String rssEntryURL;
    }

    /**
     * Fetches a JSON array of {"title", "list"} objects. Each object becomes an entry whose URL is
     * globalURL + list, collected off the UI thread; onPostExecute puts them in place of
     * VPNOnOffActivity.rssEntriesList on the UI thread. Any exception is printed and stops
     * parsing, and items already collected stay. onPostExecute still runs because doInBackground
     * returns normally.
     */
    public static class LoadRSSEntryItems extends AsyncTask<String, String, String> {
        Context context;
        /**
         * Written only in doInBackground and read in onPostExecute, which runs after it. A new
         * task is built for each fetch because an AsyncTask instance can execute only once.
         */
        private final ArrayList<RSSEntriesListAdapter.RSSEntryInfo> entries = new ArrayList<>();
        public LoadRSSEntryItems (Context current) {
            context = current;
        }

        @Override
        protected String doInBackground(String... params) {
            // Only the first argument is used; callers pass a single URL to execute.
            String url = params[0];
            HttpURLConnection urlConnection = null;
            try {
                URL temporalUrl = new URL(url);
                urlConnection = (HttpURLConnection) temporalUrl.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json;");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setDoInput(true);

                int responseCode = urlConnection.getResponseCode();
                Log.i(TAG, String.valueOf(responseCode) );
                String responseMessage = urlConnection.getResponseMessage();
                Log.i(TAG, responseMessage );
                // A non-OK code is only logged. Reading goes on, and any failure from reading or
                // parsing ends in the catch.
                if (responseCode!=HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "RSS HTTP Error");
                }  else {
                    Log.w(TAG, "RSS HTTP response OK");
                }

                // Lines are joined without their breaks, which JSON does not need between tokens.
                BufferedReader br = new BufferedReader( new InputStreamReader( urlConnection.getInputStream() ) );
                StringBuilder sb = new StringBuilder();
                String line;
                while( ( line = br.readLine() ) != null ) {
                    sb.append( line );
                }
                String response = sb.toString();
                // The body must be a top-level array; anything else throws JSONException, and no
                // entries are added.
                JSONArray listOfItems = new JSONArray(response);

                for(int i=0;i<listOfItems.length();i++){
                    JSONObject jsonObj = listOfItems.getJSONObject(i);
                    RSSEntriesListAdapter.RSSEntryInfo rssEntryInfo = new RSSEntriesListAdapter.RSSEntryInfo();
                    String tempTitle = jsonObj.getString("title");
                    String tempURL = jsonObj.getString("list");
                    rssEntryInfo.setRssEntryTitle(tempTitle);
                    rssEntryInfo.setRssEntryURL(globalURL + tempURL);
                    entries.add(rssEntryInfo);
                }
                Log.w(TAG, "RSS entries size = " + entries.size());
                urlConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Also runs on the exception path, where the disconnect inside try was skipped.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // onPostExecute ignores this result and reads entries instead.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Clearing and refilling keeps the list object that the activity and the adapters
            // share.
            VPNOnOffActivity.rssEntriesList.clear();
            VPNOnOffActivity.rssEntriesList.addAll(entries);
            // A fresh adapter each time, stored in the static field so row clicks can notify it
            // before the next fetch completes.
            rssEntriesListAdapter = new RSSEntriesListAdapter(context, VPNOnOffActivity.rssEntriesList);
            rssEntriesListAdapter.notifyDataSetChanged();
            VPNOnOffActivity.rssEntriesRecyclerView.setAdapter(rssEntriesListAdapter);
        }
    }
}
