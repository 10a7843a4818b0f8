/*
 * Fetches the category directory JSON from a fixed HTTPS URL and adds one RSSCategoryInfo per
 * array element to VPNOnOffActivity.rssCategoriesList. When the whole array has been parsed, it
 * sends R.string.setupRSSFeed as the message code to VPNOnOffActivity.mhandler. run does blocking
 * network I/O, so it needs a worker thread; Android throws NetworkOnMainThreadException for
 * network calls on the main thread.
 */
package com.mirera.android.droidproxyclient2.RSS;

import android.content.Context;
import android.util.Log;

import com.mirera.android.droidproxyclient2.R;
import com.mirera.android.droidproxyclient2.VPNOnOffActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class RSSCategoryHttpThread implements Runnable {
    private static final String TAG = "RSSCategoryHttpThread";

    private Context context;
    public RSSCategoryHttpThread(Context current) {
        context = current;
    }

    @Override
    public void run() {
        Log.w(TAG, "RSS in http thread");
        HttpsURLConnection urlConnection = null;

        try {
            URL url = new URL("https://feed.example/news/feed_dir.json");
            // The cast holds because the URL uses https.
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json;");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setDoInput(true);

            int responseCode = urlConnection.getResponseCode();
            Log.i(TAG, String.valueOf(responseCode) );
            String responseMessage = urlConnection.getResponseMessage();
            Log.i(TAG, responseMessage );
            // Only logged; a failing read below lands in the catch.
            if (responseCode!=HttpsURLConnection.HTTP_OK) {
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
            JSONArray listOfItems = new JSONArray(response);

            // Each element needs string keys "title" and "list". getString throws on a missing
            // key, which leaves earlier categories added and sends no message.
            for(int i=0;i<listOfItems.length();i++){
                JSONObject jsonObj = listOfItems.getJSONObject(i);

                RSSCategoriesListAdapter.RSSCategoryInfo rssCategoryInfo = new RSSCategoriesListAdapter.RSSCategoryInfo();
                String tempTitle = jsonObj.getString("title");
                String tempURL = jsonObj.getString("list");
                rssCategoryInfo.setRssEntryTitle(tempTitle);
                // Same prefix as RSSCategoriesListAdapter.globalURL.
                rssCategoryInfo.setRssEntryURL("https://feed.example/news/" + tempURL);
                // Appends without clearing, so running this twice lists each category twice.
                VPNOnOffActivity.rssCategoriesList.add(rssCategoryInfo);
            }
            // Reached only when fetching and parsing all succeed, so the handler hears only of a
            // complete list.
            VPNOnOffActivity.mhandler.sendEmptyMessage(R.string.setupRSSFeed);

            urlConnection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
