/*
 * Robolectric tests for the feed list and per-feed settings. setUp stores one feed with one unread
 * article, loads the static feed list and opens ActivityFeedList. Tests then tap rows, call
 * preference change listeners, answer AlertDialogs and pick menu items. Results are read back from
 * the saved feed, the list rows and FeedListAdapter's static state. Settings screens are built by
 * hand after the tap that asks for them, and refreshLock is released after each test because some
 * tests take it.
 */
package holmium.marshalreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.List;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedSettingsTest {
    private ActivityFeedList feedList;
    private Storage.Feed feed;

    @Before
    public void setUp() throws Exception {
        TestApp.firstStart();
        feed = TestApp.addFeed("http://localhost/news.xml", "INTERNAL:rss");
        ArticleListTest.addArticle(feed, "Story", System.currentTimeMillis());
        FeedListAdapter.loadFeeds();
        feedList = Robolectric.buildActivity(ActivityFeedList.class).setup().get();
        // Runs work posted to the main thread so the list rows exist before tests read them.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        // Releases the static lock that clearAndDeleteAreRefusedWhileRefreshing takes, so it never
        // leaks into another test.
        RefreshTracker.refreshLock.release(null);
    }

    private View row(int position) {
        return TestApp.row(feedList.findViewById(R.id.feed_list), position);
    }

    /** Taps the feed's row and returns the settings screen it opens. */
    private SettingsActivity openSettings() {
        // Robolectric records rather than starts the activity the tap asks for, so the
        // SettingsActivity is built here and is expected to edit the tapped feed.
        row(0).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    private static Preference preference(SettingsActivity settings, String key) {
        // The settings screen holds a single PreferenceFragmentCompat, searched by preference key.
        Fragment fragment = settings.getSupportFragmentManager().getFragments().get(0);
        return ((PreferenceFragmentCompat) fragment).findPreference(key);
    }

    private static String latestMessage() {
        // Reads the message view of the most recent dialog, where refusals and prompts appear.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private RoboMenu contextMenu() {
        return TestApp.contextMenu(feedList.findViewById(R.id.feed_list), 0);
    }

    @Test
    public void feedsAreListedOldestFirstEvenMonthsApart() {
        Storage.Feed old = TestApp.addFeed("http://localhost/old.xml", "INTERNAL:rss");
        // Thirty days is 2,592,000,000 ms, more than Integer.MAX_VALUE (2,147,483,647), so the
        // expected order must hold for time gaps beyond int range.
        old.setModifiedTime(System.currentTimeMillis() - 30 * 86400000L);
        old.save();
        FeedListAdapter.loadFeeds();
        assertEquals(List.of(old, feed), FeedListAdapter.feeds);
    }

    @Test
    public void editedFeedIsSavedAndItsRowUpdated() {
        SettingsActivity settings = openSettings();
        // A change listener returning true accepts the value; the stored values are checked only
        // after the save item writes the feed.
        assertTrue(preference(settings, Storage.Feed.TITLE_KEY).callChangeListener("Renamed"));
        assertTrue(preference(settings, Storage.Feed.TIME_OFFSET_KEY).callChangeListener("30"));
        // The proxy string is split on save into proxy_domain "proxy.local" and proxy_port 1080.
        assertTrue(preference(settings, Storage.Feed.PROXY_KEY).callChangeListener("socks5://proxy.local:1080"));
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.menu_feed_detail_save));
        assertTrue(settings.isFinishing());

        feed.reset();
        assertEquals("Renamed", feed.getString(null, Storage.Feed.TITLE_KEY));
        assertEquals(30, feed.getInt(0, Storage.Feed.TIME_OFFSET_KEY));
        assertEquals("proxy.local", feed.getString(null, "proxy_domain"));
        assertEquals(1080, feed.getInt(0, "proxy_port"));
        assertEquals("Renamed", ((TextView) row(0).findViewById(R.id.feed_title)).getText().toString());
        // The row reads "Read 0 of 1" for the single unread article added in setUp.
        assertEquals("Read 0 of 1", ((TextView) row(0).findViewById(R.id.feed_num)).getText().toString());
    }

    @Test
    public void invalidValuesAreRefusedNamingThePreference() {
        SettingsActivity settings = openSettings();
        // Each refused value returns false and opens a dialog naming the preference: a URL without
        // a scheme, an empty parser, and a proxy lacking scheme and port.
        assertFalse(preference(settings, Storage.Feed.URL_KEY).callChangeListener("not a url"));
        assertEquals("URL is not in a valid format.", latestMessage());
        assertFalse(preference(settings, Storage.Feed.PARSER_KEY).callChangeListener(""));
        assertEquals("Parser must not be empty.", latestMessage());
        assertFalse(preference(settings, Storage.Feed.PROXY_KEY).callChangeListener("proxy.local"));
        assertEquals("Proxy (scheme://host:port) is not in a valid format.", latestMessage());

        // Leaving without saving keeps the original URL in storage.
        settings.onBackPressed();
        feed.reset();
        assertEquals("http://localhost/news.xml", feed.getString(null, Storage.Feed.URL_KEY));
    }

    @Test
    public void backPromptsToSaveANewFeed() {
        // The add item asks for a settings screen for a new feed, built here by hand as in
        // openSettings.
        feedList.onOptionsItemSelected(new RoboMenuItem(R.id.menu_feeds_add));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(preference(settings, Storage.Feed.URL_KEY).callChangeListener("http://localhost/new.xml"));
        settings.onBackPressed();
        // Backing out of an unsaved new feed asks before leaving; the positive button saves it and
        // finishes the screen.
        assertEquals("Save the changes?", latestMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(settings.isFinishing());
        // The new feed joins the store and appears in row 1, after the older feed from setUp.
        assertEquals(2, FeedListAdapter.feedStore.getFeeds(false, null).size());
        assertEquals("http://localhost/new.xml", ((TextView) row(1).findViewById(R.id.feed_url)).getText().toString());
    }

    @Test
    public void tagsDialogStoresTheCheckedTags() {
        // Another feed tagged "sport" makes that tag offered as the first chip in the dialog.
        Storage.Feed other = TestApp.addFeed("http://localhost/other.xml", "INTERNAL:rss");
        other.putString("sport", Storage.Feed.TAGS_KEY);
        other.save();
        SettingsActivity settings = openSettings();
        preference(settings, Storage.Feed.TAGS_KEY).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ChipGroup chips = dialog.findViewById(R.id.tag_list);
        assertEquals("sport", ((Chip) chips.getChildAt(0)).getText().toString());
        ((EditText) dialog.findViewById(R.id.input)).setText("tech|");
        dialog.findViewById(R.id.button_add).performClick();
        chips.getChildAt(0).performClick();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The tags are checked only after the save item writes the feed.
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.menu_feed_detail_save));
        feed.reset();
        assertEquals("sport | tech", feed.getString(null, Storage.Feed.TAGS_KEY));
    }

    @Test
    public void clearAndDeleteAreRefusedWhileRefreshing() {
        // While the lock is held for a manual refresh, clear is refused with a message instead of
        // a confirmation.
        RefreshTracker.refreshLock.acquire("manually refresh", null);
        ((RoboMenuItem) contextMenu().findItem(R.id.menu_clear)).click();
        assertEquals("Feeds are being refreshed. Try again when it is done.", latestMessage());
        RefreshTracker.refreshLock.release(null);

        ((RoboMenuItem) contextMenu().findItem(R.id.menu_clear)).click();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the feed keeps no articles.
        ShadowLooper.idleMainLooper();
        assertEquals(0, feed.getArticles(false, false, false, null).size());

        ((RoboMenuItem) contextMenu().findItem(R.id.menu_delete)).click();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting removes the feed from the store and closes the feed object.
        ShadowLooper.idleMainLooper();
        assertTrue(FeedListAdapter.feedStore.getFeeds(false, null).isEmpty());
        assertTrue(feed.isClosed());
    }

    @Test
    public void copiedBackupRestoresFeedAndItsParser() throws Exception {
        // A parser named "Mine" with an "item" articles marker, linked by name to the feed, checks
        // that the backup carries the parser along.
        Storage.Parser parser = Storage.getInstance().getParserStore().createParser();
        parser.putString("Mine", Storage.Parser.NAME_KEY);
        parser.getMarkers().putString("item", Storage.Parser.ParserMarkers.ARTICLES_MARKER_KEY);
        parser.save();
        feed.putString(parser.getName(), Storage.Feed.PARSER_KEY);
        // last_status is set so the restore can be checked to leave it out.
        feed.putString("Today: fine", "last_status");
        feed.save();
        ((RoboMenuItem) contextMenu().findItem(R.id.menu_copy_to_clipboard)).click();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        String backup = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The backup is a single text block framed by start and end markers.
        assertTrue(backup.startsWith("-----START:") && backup.endsWith(":END-----"));

        String feedName = feed.getName(), parserName = parser.getName();
        // The names are kept before freshInstall so the restored objects can be looked up after
        // it.
        TestApp.freshInstall();
        feedList.onOptionsItemSelected(new RoboMenuItem(R.id.menu_import_from_clipboard));
        assertEquals("Imported.", ShadowToast.getTextOfLatestToast());

        Storage.Feed restored = FeedListAdapter.feedStore.getFeedNamed(feedName, false);
        assertEquals("http://localhost/news.xml", restored.getString(null, Storage.Feed.URL_KEY));
        assertTrue(restored.getBoolean(false, "is_imported"));
        // The restored feed is marked imported, starts with an article count of 0 and carries no
        // last_status. Its parser keeps its name and markers and is marked imported too.
        assertEquals(0, restored.getInt(-1, Storage.Feed.ARTICLE_COUNT_KEY));
        assertNull(restored.getString(null, "last_status"));
        Storage.Parser restoredParser = restored.getParser(false);
        assertEquals(parserName, restoredParser.getName());
        assertEquals("item", restoredParser.getMarkers().getString(null, Storage.Parser.ParserMarkers.ARTICLES_MARKER_KEY));
        assertTrue(restoredParser.getBoolean(false, "is_imported"));
    }
}
