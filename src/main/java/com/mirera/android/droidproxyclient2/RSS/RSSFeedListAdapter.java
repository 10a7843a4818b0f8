/*
 * Shows the feed items of the chosen entry; tapping an item opens its URL with an ACTION_VIEW
 * intent. Rows are read from VPNOnOffActivity.rssFeedList and the count from rssFeedInfoItems.
 * LoadRSSFeedItems builds this adapter with that same list, so the two match. Nothing here
 * highlights or fetches.
 */
package com.mirera.android.droidproxyclient2.RSS;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirera.android.droidproxyclient2.R;
import com.mirera.android.droidproxyclient2.VPNOnOffActivity;

import java.util.ArrayList;

public class RSSFeedListAdapter extends
        RecyclerView.Adapter<RSSFeedListAdapter.ViewHolder> {
    private static final String TAG = "RSSFeedAdapter";

    private Context mContext;
    /**
     * Static, so the latest constructor call sets it for every instance.
     */
    public static ArrayList<RSSFeedInfo> rssFeedInfoItems;
    private int selectedPos = 0;
    private boolean onLaunchSelection = true;


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mRSSFeedViewTitle;

        public ViewHolder(View itemView) {
            super(itemView);
            mRSSFeedViewTitle = itemView.findViewById(R.id.rss_feed_title);
        }
    }

    public RSSFeedListAdapter(Context context, ArrayList<RSSFeedInfo> rssFeedInfos) {
        mContext = context;
        rssFeedInfoItems = rssFeedInfos;
    }

    @Override
    public RSSFeedListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // attachToRoot is false; RecyclerView adds the row to the parent itself.
        View v = inflater.inflate(R.layout.rss_item_list_row, parent, false);
        RSSFeedListAdapter.ViewHolder vh = new RSSFeedListAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final RSSFeedListAdapter.ViewHolder holder, final int position) {
        if ((position > 0) || (position <= getItemCount())) {
            String rssFeedTitle = VPNOnOffActivity.rssFeedList.get(position).getRssFeedTitle();
            String url = VPNOnOffActivity.rssFeedList.get(position).getRssFeedURL();

            holder.mRSSFeedViewTitle.setText(rssFeedTitle);
            // The listener captures this bind's url, so recycled holders open the item they
            // currently show.
            holder.mRSSFeedViewTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The system picks an app that can view the URI. mContext is the context
                    // LoadRSSFeedItems passed in, the same one the entries adapter received.
                    Uri uriUrl = Uri.parse(url);
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                    mContext.startActivity(launchBrowser);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return rssFeedInfoItems.size();
    }


    /**
     * One feed item: its title and link URL, filled from the "title" and "url" keys.
     */
    public static class RSSFeedInfo {
        public String getRssFeedTitle() {
            return rssFeedTitle;
        }

        public void setRssFeedTitle(String rssFeedTitle) {
            this.rssFeedTitle = rssFeedTitle;
        }

        public String rssFeedTitle;

        public String getRssFeedURL() {
            return rssFeedURL;
        }

        public void setRssFeedURL(String rssFeedURL) {
            this.rssFeedURL = rssFeedURL;
        }

        public String rssFeedURL;
    }
}
