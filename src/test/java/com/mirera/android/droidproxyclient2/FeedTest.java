/*
 * Checks the three-level RSS feed on the main screen: categories at level 0, entries at level 1
 * and feed items at level 2, all read from static lists on VPNOnOffActivity. Each test opens the
 * main screen and waits in feedShows until the entry and item lists match the expected first
 * titles. It then taps rows to move down a level and waits again. The @Before step puts the static
 * selected category position back to 0, because a tap in one test moves it and it would otherwise
 * carry into the next test.
 */
package com.mirera.android.droidproxyclient2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mirera.android.droidproxyclient2.RSS.RSSCategoriesListAdapter;
import com.mirera.android.droidproxyclient2.RSS.RSSEntriesListAdapter;
import com.mirera.android.droidproxyclient2.RSS.RSSFeedListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedTest extends AppTestSupport {

    /**
     * Picks a list by level: 0 reads the category list, 1 the entry list, and any other value the
     * feed list, which is read with getRssFeedTitle instead of getRssEntryTitle; for example
     * title(2, 0) is the first feed item's title.
     */
    private static String title(int level, int position) {
        return level == 0 ? VPNOnOffActivity.rssCategoriesList.get(position).getRssEntryTitle()
                : level == 1 ? VPNOnOffActivity.rssEntriesList.get(position).getRssEntryTitle()
                : VPNOnOffActivity.rssFeedList.get(position).getRssFeedTitle();
    }

    @org.junit.Before
    public void firstCategorySelected() {
        RSSCategoriesListAdapter.selectedPos = 0;
    }

    /**
     * Both list sizes are fixed at 2, so this only fits data where every chosen category and entry
     * yields two rows; the adapter null check comes before getItemCount so the poll does not throw
     * while the item list is still being set up.
     */
    private boolean feedShows(String entry, String item) {
        return system.runUntil(() -> VPNOnOffActivity.rssEntriesList.size() == 2 && VPNOnOffActivity.rssFeedList.size() == 2
                && title(1, 0).equals(entry) && title(2, 0).equals(item)
                && VPNOnOffActivity.rssFeedRecyclerView.getAdapter() != null
                && VPNOnOffActivity.rssFeedRecyclerView.getAdapter().getItemCount() == 2, 10000);
    }

    /**
     * Tapping category 1 switches both lower levels and sets selectedPos to 1. Tapping entry 1
     * keeps the first entry title but changes the item list. Tapping feed item 1 starts an
     * ACTION_VIEW intent carrying that item's link.
     */
    @Test
    public void theThreeLevelsLoadAndTappingOpensTheNextOne() {
        VPNOnOffActivity main = openMainScreen();
        assertTrue(feedShows("5G", "Standalone 5G reaches more cities"));
        assertEquals(2, VPNOnOffActivity.rssCategoriesList.size());
        assertEquals("Networks", title(0, 0));

        tap(VPNOnOffActivity.rssCategoriesRecyclerView, 1, R.id.rss_entry_title);
        assertTrue(feedShows("Games", "Cloud gaming on the train"));
        assertEquals(1, RSSCategoriesListAdapter.selectedPos);

        tap(VPNOnOffActivity.rssEntriesRecyclerView, 1, R.id.rss_entry_title);
        assertTrue(feedShows("Games", "Adaptive streaming explained"));

        tap(VPNOnOffActivity.rssFeedRecyclerView, 1, R.id.rss_feed_title);
        // getNextStartedActivity consumes the recorded intent, so it is read once and checked for
        // both action and data.
        Intent link = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://feed.example/articles/apps_video-2.html", link.getDataString());
    }

    /**
     * Clicks the title at once without waiting, so the second click lands while the first click's
     * load may still run; a view holder must already exist at that position, or
     * findViewHolderForAdapterPosition returns null and this throws.
     */
    private static void tapAgainAtOnce(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rss_entry_title).performClick();
    }

    /**
     * Category 1 and then at once category 0 must end on category 0's data, and the same holds for
     * two quick entry taps, so the later choice wins over the earlier load.
     */
    @Test
    public void aSecondTapWhileTheFirstStillLoadsShowsOnlyTheSecondChoice() {
        openMainScreen();
        assertTrue(feedShows("5G", "Standalone 5G reaches more cities"));

        tap(VPNOnOffActivity.rssCategoriesRecyclerView, 1, R.id.rss_entry_title);
        tapAgainAtOnce(VPNOnOffActivity.rssCategoriesRecyclerView, 0);
        assertTrue(feedShows("5G", "Standalone 5G reaches more cities"));

        tap(VPNOnOffActivity.rssEntriesRecyclerView, 1, R.id.rss_entry_title);
        tapAgainAtOnce(VPNOnOffActivity.rssEntriesRecyclerView, 0);
        assertTrue(feedShows("5G", "Standalone 5G reaches more cities"));
    }

    @Test
    public void aCategoryWhoseListIsMissingAddsNothing() {
        openMainScreen();
        assertTrue(feedShows("5G", "Standalone 5G reaches more cities"));
        // Clearing the entry list first means any rows found afterwards can only come from the
        // load started here.
        VPNOnOffActivity.rssEntriesList.clear();
        // Starts the entry loader directly with a list address that the feed does not serve,
        // instead of going through a tap.
        new RSSCategoriesListAdapter.LoadRSSEntryItems(VPNOnOffActivity.getInstance()).execute("https://feed.example/news/missing.json");
        // Waits until the entries list uses the adapter held in RSSCategoriesListAdapter and that
        // adapter's static item list is empty; the category list staying at two shows the failed
        // load leaves the top level alone.
        assertTrue(system.runUntil(() -> VPNOnOffActivity.rssEntriesRecyclerView.getAdapter() == RSSCategoriesListAdapter.rssEntriesListAdapter
                && RSSEntriesListAdapter.rssEntryInfoItems.isEmpty(), 10000));
        assertEquals(0, VPNOnOffActivity.rssEntriesRecyclerView.getAdapter().getItemCount());
        assertEquals(2, VPNOnOffActivity.rssCategoriesList.size());
    }
}
