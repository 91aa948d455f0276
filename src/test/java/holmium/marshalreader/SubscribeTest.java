/*
 * Tests three ways of subscribing: pasting URLs into the new-user quick-add dialog, selecting
 * every entry in the feed market's action mode, and importing an OPML file picked from the feed
 * list. Each test starts from an empty install, subscribes one feed in advance so that duplicates
 * can be checked, and drives the screens under Robolectric. It then reads the saved feeds back
 * through feedsByUrl and checks the toast or report text and the parser key stored for each feed.
 */
package holmium.marshalreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {
    @Before
    public void setUp() throws Exception {
        TestApp.freshInstall();
    }

    /**
     * Reloads the list from storage first, so feeds saved by the screens are seen; if two feeds
     * shared a URL, only the last one would be kept.
     */
    private static Map<String, Storage.Feed> feedsByUrl() {
        FeedListAdapter.loadFeeds();
        Map<String, Storage.Feed> byUrl = new HashMap<>();
        for (Storage.Feed feed : FeedListAdapter.feeds)
            byUrl.put(feed.getString(null, Storage.Feed.URL_KEY), feed);
        return byUrl;
    }

    @Test
    public void quickAddSkipsInvalidAndSubscribedUrls() {
        FeedListAdapter.feedStore.addFeed("http://localhost/old.xml", "Old");
        ActivityNewUser newUser = Robolectric.buildActivity(ActivityNewUser.class).setup().get();
        newUser.addManually(null);
        // Lets the main looper run so the dialog opened by addManually exists before it is fetched
        // as the latest dialog.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text)).setText(
                "http://localhost/a.xml\r\nnot a url\nhttp://localhost/old.xml\nhttps://localhost/b.xml");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Of the four pasted lines, a.xml (still accepted despite its trailing \r) and b.xml are
        // new, "not a url" is invalid and old.xml is already subscribed: 2 are added, for 3 feeds
        // with Old.
        assertEquals("2 feed(s) added", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        Map<String, Storage.Feed> feeds = feedsByUrl();
        assertEquals(3, feeds.size());
        // A URL added by hand gets the auto-detecting parser.
        assertEquals("INTERNAL:AUTO", feeds.get("https://localhost/b.xml").getString(null, Storage.Feed.PARSER_KEY));
    }

    @Test
    public void marketSelectAllSubscribesEachUnsubscribedEntryOnce() throws Exception {
        // Subscribing to the first market entry in advance should leave its row disabled and
        // exclude it from the bulk add.
        FeedListAdapter.feedStore.addFeed(FeedSource.FEEDS.get(0).url, FeedSource.FEEDS.get(0).title);
        ActivityFeedMarket market = Robolectric.buildActivity(ActivityFeedMarket.class).setup().get();
        RecyclerView list = market.findViewById(R.id.hot_list);
        assertFalse(list.getChildAt(0).isEnabled());
        assertTrue(list.getChildAt(1).isEnabled());

        // Clicking a row starts the action mode, which the adapter keeps in a private field, so it
        // is read by reflection.
        list.getChildAt(1).performClick();
        Field field = FeedMarketAdapter.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(list.getAdapter());
        mode.getMenu().performIdentifierAction(R.id.menu_select_all, 0);
        mode.getMenu().performIdentifierAction(R.id.menu_add, 0);

        // Select all and add should skip the one entry already subscribed; with 5 market entries
        // the toast would read "4 feed(s) added".
        int count = FeedSource.FEEDS.size() - 1;
        assertEquals(count + " feed(s) added", ShadowToast.getTextOfLatestToast());
        assertEquals(FeedSource.FEEDS.size(), feedsByUrl().size());
        // Rows rebind only after the looper runs, and then the newly added row shows as disabled.
        ShadowLooper.idleMainLooper();
        assertFalse(list.getChildAt(1).isEnabled());
    }

    @Test
    public void opmlImportAssignsParsersAndReports() {
        FeedListAdapter.feedStore.addFeed("http://localhost/old.xml", "Old");
        // The feeds sit inside a folder outline; types rss and atom should map to matching
        // parsers, a missing type to auto-detect, and titles come from the title or text
        // attribute.
        String opml = "<opml version=\"1.0\"><body><outline text=\"Folder\">"
                + "<outline type=\"rss\" title=\"R\" xmlUrl=\"http://localhost/r.xml\"/>"
                + "<outline type=\"atom\" text=\"A\" xmlUrl=\"http://localhost/a.xml\"/>"
                + "<outline text=\"U\" xmlUrl=\"http://localhost/u.xml\"/>"
                + "<outline type=\"rss\" xmlUrl=\"http://localhost/old.xml\"/>"
                + "</outline></body></opml>";
        Uri uri = Uri.parse("content://files/subscriptions.opml");
        // The content resolver returns these OPML bytes when the picked URI is opened.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(opml.getBytes()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);

        // With parameter 2, the feed list is expected to open a GET_CONTENT file picker at once.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ActivityFeedList.class).putExtra("parameter", 2);
        ActivityFeedList feedList = Robolectric.buildActivity(ActivityFeedList.class, start).setup().get();
        Intent picker = shadowOf(feedList).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(feedList).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));

        Map<String, Storage.Feed> feeds = feedsByUrl();
        // Three imported feeds plus Old make 4; the duplicate old.xml is not added again.
        assertEquals(4, feeds.size());
        assertEquals("INTERNAL:rss", feeds.get("http://localhost/r.xml").getString(null, Storage.Feed.PARSER_KEY));
        assertEquals("R", feeds.get("http://localhost/r.xml").getString(null, Storage.Feed.TITLE_KEY));
        assertEquals("INTERNAL:atom", feeds.get("http://localhost/a.xml").getString(null, Storage.Feed.PARSER_KEY));
        assertEquals("A", feeds.get("http://localhost/a.xml").getString(null, Storage.Feed.TITLE_KEY));
        assertEquals("INTERNAL:AUTO", feeds.get("http://localhost/u.xml").getString(null, Storage.Feed.PARSER_KEY));

        Dialog report = ShadowDialog.getLatestDialog();
        String message = ((TextView) report.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("http://localhost/old.xml\nAlready subscribed."));
        assertTrue(message, message.contains("No type given: the parser will be detected."));
        assertTrue(message, message.trim().endsWith("Imported in all: 3 feed(s)"));
        ((AlertDialog) report).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The report's OK button is expected to close the feed list once the looper runs.
        ShadowLooper.idleMainLooper();
        assertTrue(feedList.isFinishing());
    }
}
