/*
 * Feeds a RecyclerView with app tiles, each showing an icon and a name. A null entry in the list
 * is drawn as an indeterminate loading spinner instead of a tile. The list passed to the
 * constructor is kept by reference and read on every bind, so the caller's later changes to it
 * appear once the adapter is notified. mDataSetfull is a separate copy taken at construction. The
 * tile whose package equals VPNOnOffActivity.designatedApp gets a yellow dotted border, and every
 * other tile has its background cleared.
 */
package com.mirera.android.droidproxyclient2;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class FavAppTrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context mContext;
        private Activity activity;
        private ArrayList<InstalledAppsFavoriteAdapter.AppInfo> mDataSet;
        private ArrayList<InstalledAppsFavoriteAdapter.AppInfo> mDataSetfull;
        private boolean isLoading;
        private int visibleThreshold = 10;
        private int lastVisibleItem, totalItemCount;

        private OnLoadMoreListener onLoadMoreListener;

        public FavAppTrayAdapter(RecyclerView recyclerView, Context context, ArrayList<InstalledAppsFavoriteAdapter.AppInfo> dataset){
            this.mContext = context;
            this.mDataSet = dataset;
            mDataSetfull = new ArrayList<>(mDataSet);



            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        }

        private final int VIEW_TYPE_ITEM  = 0;
        private final int VIEW_TYPE_LOADING = 1;

        @Override
        public int getItemViewType(int position) {
            if(position <=0  && position > getItemCount()){
                return 2;
            }
            // A null entry gives the loading type (1), and any other entry gives the item type
            // (0).
            return mDataSet.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder viewHolder = null;
            LayoutInflater inflater = LayoutInflater.from(mContext);

            // Only the two view types that getItemViewType returns are inflated.
            if (viewType == VIEW_TYPE_ITEM){
                View view = inflater.inflate(R.layout.app_tray_adapter,parent,false);
                viewHolder = new UserViewHolder(view);
            }

            else if (viewType == VIEW_TYPE_LOADING){
                View view = inflater.inflate(R.layout.app_tray_loading,parent,false);
                viewHolder = new LoadingViewHolder(view);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof UserViewHolder){
                if(position <= 0  && position > getItemCount()){
                    return;
                }

                String Apk_NameAT;
                Drawable appIcon =  mDataSet.get(position).getAppIcon();
                Apk_NameAT = mDataSet.get(position).getAppName();
                UserViewHolder userViewHolder = (UserViewHolder) holder;
                // one word of the app name per line
                String[] strLabel =  Apk_NameAT.split("\\s+");    Apk_NameAT="";
                // For example, "My Notes App" becomes "My\nNotes\nApp\n", with every word followed
                // by a newline, including the last.
                for(String ss : strLabel)
                {   Apk_NameAT += ss+"\n";
                }
                userViewHolder.mTextViewLabel.setText(Apk_NameAT);
                userViewHolder.mImageViewIcon.setImageDrawable(appIcon);


                // A null designatedApp matches no tile, because String.equals(null) is false.
                if (mDataSet.get(position).getAppPackage().equals(VPNOnOffActivity.designatedApp)) {
                    userViewHolder.mLinearLayout.setBackgroundResource(R.drawable.dotted_border_yellow);
                } else {
                    // Holders are recycled, so the background must be cleared here. Otherwise a
                    // reused tile would keep the border from an earlier position.
                    userViewHolder.mLinearLayout.setBackgroundResource(0);
                }

            }
            else if(holder instanceof LoadingViewHolder){
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                loadingViewHolder.progressBar.setIndeterminate(true);
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return (mDataSet == null) ? 0 : mDataSet.size();
        }

        /**
         * The listener is only stored, and nothing in this adapter calls it.
         */
        public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener){
            this.onLoadMoreListener = onLoadMoreListener;
        }

        private class UserViewHolder extends RecyclerView.ViewHolder{
            public TextView mTextViewLabel;
            public ImageView mImageViewIcon;
            private LinearLayout mLinearLayout;

            public UserViewHolder(View itemView) {
                super(itemView);
                mTextViewLabel = itemView.findViewById(R.id.Apk_NameAT);
                mImageViewIcon = itemView.findViewById(R.id.packageImageAT);
                mLinearLayout = itemView.findViewById(R.id.app_tray);
            }
        }

        private class LoadingViewHolder extends RecyclerView.ViewHolder{
            public ProgressBar progressBar;

            public LoadingViewHolder(View itemView) {
                super(itemView);
                progressBar = itemView.findViewById(R.id.progressBar1);
            }
        }



}
