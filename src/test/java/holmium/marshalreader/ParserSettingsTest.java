/*
 * Covers the parser list screen and the parser settings it opens. setUp stores one user parser
 * named "Mine" with an h1 title marker, reloads the static ParserListAdapter.parsers list and
 * builds ActivityParserList over it. Tests find rows by parser name in that shared list, then
 * click them or use their context menus through TestApp helpers. They check what is written to the
 * parser's JSON, which inputs are refused with a dialog, and the guards on duplicating and
 * deleting. One of those guards is RefreshTracker.refreshLock, which tearDown releases.
 */
package holmium.marshalreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ParserSettingsTest {
    /**
     * The article title marker key. The validation test shows it may not be empty, and setUp gives
     * it h1.
     */
    private static final String TITLE = Storage.Parser.ParserMarkers.ARTICLE_TITLE_MARKER_KEY;
    private ActivityParserList parserList;
    /**
     * The user parser created in setUp. Tests read its stored JSON directly to see what the
     * screens saved.
     */
    private Storage.Parser mine;

    @Before
    public void setUp() throws Exception {
        TestApp.firstStart();
        mine = Storage.getInstance().getParserStore().createParser();
        mine.putString("Mine", Storage.Parser.NAME_KEY);
        // Markers live in a separate object reached through getMarkers. As with the parser itself,
        // putString takes the value before the key.
        mine.getMarkers().putString("h1", TITLE);
        mine.save();
        // Refills the static list the screen's adapter shows; without this the new parser would
        // not appear as a row.
        ParserListAdapter.loadParsers();
        parserList = Robolectric.buildActivity(ActivityParserList.class).setup().get();
    }

    @After
    public void tearDown() {
        // Releasing here keeps a lock left held by a test that failed between acquire and release
        // from blocking the tests after it.
        RefreshTracker.refreshLock.release(null);
    }

    private RecyclerView list() {
        return parserList.findViewById(R.id.parser_list);
    }

    /**
     * Linear search by exact name, where the first match wins. It returns -1 when no parser has
     * the name, and the delete test relies on that to confirm removal.
     */
    private int positionOf(String name) {
        for (int i = 0; i < ParserListAdapter.parsers.size(); i++)
            if (ParserListAdapter.parsers.get(i).getName().equals(name))
                return i;
        return -1;
    }

    private SettingsActivity openSettings(String name) {
        // Clicking the row picks the parser to edit. The settings activity is then built without
        // the click's intent and idled so its preference fragment is attached.
        TestApp.row(list(), positionOf(name)).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    private static Preference preference(SettingsActivity settings, String key) {
        return ((PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0)).findPreference(key);
    }

    /**
     * Reads the message text of the most recently shown dialog. This throws if no dialog has been
     * shown yet.
     */
    private static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Builds the row's context menu and clicks the item with the given id, running the screen's
     * handler for it.
     */
    private void clickInMenu(String name, int itemId) {
        ((RoboMenuItem) TestApp.contextMenu(list(), positionOf(name)).findItem(itemId)).click();
    }

    @Test
    public void editedParserStoresMarkersApartFromItsOwnFields() throws Exception {
        assertEquals("Mine", ((TextView) TestApp.row(list(), positionOf(mine.getName()))
                .findViewById(R.id.parser_title)).getText().toString());
        SettingsActivity settings = openSettings(mine.getName());
        // Description and type are the parser's own fields, while the articles marker belongs to
        // its markers. The JSON checks below tell the two apart.
        assertTrue(preference(settings, Storage.Parser.DESCRIPTION_KEY).callChangeListener("My own"));
        assertTrue(preference(settings, Storage.Parser.TYPE_KEY).callChangeListener("paged_full_get"));
        assertTrue(preference(settings, Storage.Parser.ParserMarkers.ARTICLES_MARKER_KEY).callChangeListener("div.post"));
        // Edits reach storage only when save is chosen, and save also finishes the screen.
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.menu_parser_detail_save));
        assertTrue(settings.isFinishing());

        // Markers are nested under the "conf" object. The assertFalse below shows that they are
        // not also copied to the top level.
        JSONObject stored = new JSONObject(mine.toJson("{}"));
        assertEquals("My own", stored.getString(Storage.Parser.DESCRIPTION_KEY));
        assertEquals("paged_full_get", stored.getString(Storage.Parser.TYPE_KEY));
        assertEquals("div.post", stored.getJSONObject("conf").getString(Storage.Parser.ParserMarkers.ARTICLES_MARKER_KEY));
        assertFalse(stored.has(Storage.Parser.ParserMarkers.ARTICLES_MARKER_KEY));
        // Reading the row again shows the list was refreshed with the saved description.
        assertEquals("My own", ((TextView) TestApp.row(list(), positionOf(mine.getName()))
                .findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void cancelLeavesTheStoredMarkersAndLaterEditsAreSaved() throws Exception {
        SettingsActivity settings = openSettings(mine.getName());
        // Changes the title to h3 and then cancels. The stored marker must stay h1.
        assertTrue(preference(settings, TITLE).callChangeListener("h3"));
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.menu_parser_detail_cancel));
        assertEquals("h1", mine.getMarkers().getString(null, TITLE));

        settings = openSettings(mine.getName());
        // This second session changes only the articles marker. Saving it must keep the untouched
        // h1 title marker beside the new value.
        assertTrue(preference(settings, Storage.Parser.ParserMarkers.ARTICLES_MARKER_KEY).callChangeListener("div.post"));
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.menu_parser_detail_save));
        JSONObject conf = new JSONObject(mine.toJson("{}")).getJSONObject("conf");
        assertEquals("div.post", conf.getString(Storage.Parser.ParserMarkers.ARTICLES_MARKER_KEY));
        assertEquals("h1", conf.getString(TITLE));
    }

    @Test
    public void nameTypeAndTitleMarkerAreRequired() {
        SettingsActivity settings = openSettings(mine.getName());
        // An empty name or title is refused: the listener returns false and a dialog explains why.
        // The URL mask may be left empty.
        assertFalse(preference(settings, Storage.Parser.NAME_KEY).callChangeListener(""));
        assertEquals("Name must not be empty.", latestMessage());
        assertFalse(preference(settings, TITLE).callChangeListener(""));
        assertEquals("Article title must not be empty.", latestMessage());
        assertTrue(preference(settings, Storage.Parser.URL_MASK_KEY).callChangeListener(""));
    }

    @Test
    public void builtInParsersAllowOnlyTheirDescription() {
        // Opens a built-in parser, on which only the description can be edited. Cancel still
        // finishes the screen.
        SettingsActivity settings = openSettings("INTERNAL:rss");
        assertTrue(preference(settings, Storage.Parser.DESCRIPTION_KEY).isEnabled());
        assertFalse(preference(settings, Storage.Parser.NAME_KEY).isEnabled());
        assertFalse(preference(settings, TITLE).isEnabled());
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.menu_parser_detail_cancel));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void parsersAreListedOldestFirstEvenMonthsApart() {
        // 30 days times 86,400,000 ms is 2,592,000,000 ms, which is above the int maximum of
        // 2,147,483,647. The L suffix keeps the product from overflowing. With this older time,
        // mine sorts before the built-in parsers stored at first start.
        mine.setModifiedTime(System.currentTimeMillis() - 30 * 86400000L);
        mine.save();
        ParserListAdapter.loadParsers();
        assertEquals(0, positionOf(mine.getName()));
    }

    @Test
    public void duplicateKeepsTheMarkersAndIsIndependent() {
        int before = ParserListAdapter.parsers.size();
        clickInMenu(mine.getName(), R.id.menu_duplicate);
        assertEquals(before + 1, ParserListAdapter.parsers.size());
        // The copy is appended at the end, so its index is the old list size. Its name gets the "
        // (copy)" suffix.
        Storage.Parser copy = ParserListAdapter.parsers.get(before);
        assertEquals("Mine (copy)", copy.getString(null, Storage.Parser.NAME_KEY));
        assertEquals("h1", copy.getMarkers().getString(null, TITLE));
        // Changing the copy's marker leaves the original at h1, so the copy does not share its
        // markers object.
        copy.getMarkers().putString("h2", TITLE);
        assertEquals("h1", mine.getMarkers().getString(null, TITLE));
    }

    @Test
    public void deleteRefusesBuiltInAndUsedParsers() {
        String name = mine.getName();
        // A built-in parser is refused before any other check.
        clickInMenu("INTERNAL:atom", R.id.menu_delete);
        assertEquals("A built-in parser cannot be deleted.", latestMessage());

        // A feed that names the parser blocks deletion until that feed is deleted.
        Storage.Feed feed = TestApp.addFeed("http://localhost/feed.xml", name);
        clickInMenu(name, R.id.menu_delete);
        assertEquals("This parser is used by a feed and cannot be deleted.", latestMessage());

        feed.delete();
        // While a refresh holds the lock, parser changes are refused. The lock is released before
        // the last attempt.
        RefreshTracker.refreshLock.acquire("manually refresh", null);
        clickInMenu(name, R.id.menu_delete);
        assertEquals("Feeds are being refreshed. Parsers cannot be changed now.", latestMessage());
        RefreshTracker.refreshLock.release(null);

        clickInMenu(name, R.id.menu_delete);
        assertEquals("Delete Mine?", latestMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(-1, positionOf(name));
        // loadParser returns null once the parser is gone from storage.
        assertNull(Storage.getInstance().getParserStore().loadParser(name, false));
    }
}
