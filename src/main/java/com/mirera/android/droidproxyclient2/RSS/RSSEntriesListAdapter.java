/*
 * Shows the entries of the chosen category and loads the feed items of whichever entry is chosen,
 * following the same pattern as the category adapter. Binding the first row starts one
 * LoadRSSFeedItems task. A click clears VPNOnOffActivity.rssFeedList, notifies rssFeedListAdapter
 * if it is set, starts a task for the row's URL and moves the highlight. The task parses a JSON
 * array of title/url objects, refills rssFeedList and sets a new RSSFeedListAdapter on
 * VPNOnOffActivity.rssFeedRecyclerView. Here selectedPos is per instance, and the count comes from
 * the list handed to the constructor.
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

public class RSSEntriesListAdapter extends
        RecyclerView.Adapter<RSSEntriesListAdapter.ViewHolder> {
    private static final String TAG = "RSSEntriesListAdapter";

    private Context mContext;
    /**
     * Static, so each constructor replaces it for every instance. getItemCount reads it while
     * onBindViewHolder reads VPNOnOffActivity.rssEntriesList; LoadRSSEntryItems passes that same
     * list in.
     */
    public static ArrayList<RSSEntryInfo> rssEntryInfoItems;
    /**
     * Per instance, so each adapter built after a category click starts with row 0 highlighted and
     * auto-loaded.
     */
    private int selectedPos = 0;
    /**
     * Stops rebinds of row 0 from starting another fetch for this adapter.
     */
    private boolean onLaunchSelection = true;
    /**
     * Set by LoadRSSFeedItems.onPostExecute and null before the first task finishes.
     */
    public static RSSFeedListAdapter rssFeedListAdapter;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mRSSEntryViewTitle;

        public ViewHolder(View itemView) {
            super(itemView);
            mRSSEntryViewTitle = itemView.findViewById(R.id.rss_entry_title);
        }
    }

    public RSSEntriesListAdapter(Context context, ArrayList<RSSEntryInfo> rssEntryInfos) {
        mContext = context;
        rssEntryInfoItems = rssEntryInfos;
    }

    @Override
    public RSSEntriesListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.rss_entry_item_list_row, parent, false);
        RSSEntriesListAdapter.ViewHolder vh = new RSSEntriesListAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final RSSEntriesListAdapter.ViewHolder holder, final int position) {

        if ((position > 0) || (position <= getItemCount())) {
            // Set on every bind because a recycled holder would otherwise keep an earlier row's
            // highlight.
            holder.mRSSEntryViewTitle.setSelected(selectedPos==position);
            String rssEntryTitle = VPNOnOffActivity.rssEntriesList.get(position).getRssEntryTitle();
            String url = VPNOnOffActivity.rssEntriesList.get(position).getRssEntryURL();
            // On first display, load the feed items of the first entry once
            if ((selectedPos == 0) && (rssEntryTitle == VPNOnOffActivity.rssEntriesList.get(0).getRssEntryTitle())
                    && onLaunchSelection) {
                // Cleared before the fetch; onPostExecute clears the list again and adds the
                // fetched items.
                VPNOnOffActivity.rssFeedList.clear();
                LoadRSSFeedItems loadRSSFeedItems = new LoadRSSFeedItems(mContext);
                loadRSSFeedItems.execute(url);
                onLaunchSelection = false;
            }

            holder.mRSSEntryViewTitle.setText(rssEntryTitle);
            // url and position are captured from this bind, so a click acts on the row currently
            // shown.
            holder.mRSSEntryViewTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The list shown is cleared at once (and the feed list told); the task fills
                    // it with this entry's items when it finishes.
                    VPNOnOffActivity.rssFeedList.clear();
                    if (rssFeedListAdapter != null) {
                        rssFeedListAdapter.notifyDataSetChanged();
                    }
                    LoadRSSFeedItems loadRSSFeedItems = new LoadRSSFeedItems(mContext);
                    loadRSSFeedItems.execute(url);
                    // Notify the old row, update the index, then notify the new row, so the
                    // highlight moves in one step.
                    notifyItemChanged(selectedPos);
                    selectedPos = position;
                    notifyItemChanged(selectedPos);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return rssEntryInfoItems.size();
    }

    /**
     * One entry: its title and the full URL of its items JSON, built by LoadRSSEntryItems with the
     * globalURL prefix.
     */
    public static class RSSEntryInfo {
        public String getRssEntryTitle() {
            return rssEntryTitle;
        }

        public void setRssEntryTitle(String rssFeedTitle) {
            this.rssEntryTitle = rssFeedTitle;
        }

        public String rssEntryTitle;

        public String getRssEntryURL() {
            return rssEntryURL;
        }

        public void setRssEntryURL(String rssFeedURL) {
            this.rssEntryURL = rssFeedURL;
        }

        public String rssEntryURL;
    }


    /**
     * Fetches a JSON array of {"title", "url"} objects, collected off the UI thread; onPostExecute
     * puts them in place of VPNOnOffActivity.rssFeedList on the UI thread. A missing key or any
     * other exception stops parsing, and items already collected stay.
     */
    public static class LoadRSSFeedItems extends AsyncTask<String, String, String> {
        Context context;
        /**
         * Filled in doInBackground and copied into the shared list only in onPostExecute.
         */
        private final ArrayList<RSSFeedListAdapter.RSSFeedInfo> items = new ArrayList<>();
        public LoadRSSFeedItems (Context current) {
            context = current;
        }

        @Override
        protected String doInBackground(String... params) {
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
                // Only logged; reading continues, and any failure goes to the catch.
                if (responseCode!=HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "RSS HTTP Error");

                }  else {
                    Log.w(TAG, "RSS HTTP response OK");

                }

                BufferedReader br = new BufferedReader( new InputStreamReader( urlConnection.getInputStream() ) );
                StringBuilder sb = new StringBuilder();
                String line;
                while( ( line = br.readLine() ) != null ) {
                    sb.append( line );
                }
                String response = sb.toString();
                // The body must be a top-level JSON array, or JSONException ends the task with no
                // items.
                JSONArray listOfItems = new JSONArray(response);

                for(int i=0;i<listOfItems.length();i++){
                    JSONObject jsonObj = listOfItems.getJSONObject(i);

                    RSSFeedListAdapter.RSSFeedInfo rssFeedInfo = new RSSFeedListAdapter.RSSFeedInfo();
                    rssFeedInfo.setRssFeedTitle(jsonObj.getString("title"));
                    // The "url" value is stored with no prefix, unlike entry URLs, and is later
                    // opened as the link.
                    rssFeedInfo.setRssFeedURL(jsonObj.getString("url"));
                    items.add(rssFeedInfo);
                }
                urlConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // onPostExecute ignores this result.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Refills the same list object the feed adapter reads from, rather than replacing it.
            VPNOnOffActivity.rssFeedList.clear();
            VPNOnOffActivity.rssFeedList.addAll(items);
            Log.w("TAG", "in onPostExecute, rssFeedList " + VPNOnOffActivity.rssFeedList.size());
            // New adapter stored statically so entry clicks can notify it before the next fetch
            // finishes.
            rssFeedListAdapter = new RSSFeedListAdapter(context, VPNOnOffActivity.rssFeedList);
            rssFeedListAdapter.notifyDataSetChanged();
            VPNOnOffActivity.rssFeedRecyclerView.setAdapter(rssFeedListAdapter);
        }
    }

}
