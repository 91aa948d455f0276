/*
 * Checks the app's first and later starts, beginning each test from the fresh install made in
 * setUp. The first home start opens the new-user screen and writes default settings, the built-in
 * parsers and an example parser. The new-user screen returns to home with a refresh request that
 * depends on whether any feed exists, and stores the start-up refresh setting and last_version.
 * Once last_version is set, home opens a splash screen instead, which finishes on its own timer.
 */
package holmium.marshalreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        TestApp.freshInstall();
    }

    @Test
    public void firstStartOpensNewUserScreenAndStoresDefaultsAndParsers() throws Exception {
        // With nothing stored yet, the home screen starts the new-user screen.
        ActivityArticleList home = Robolectric.buildActivity(ActivityArticleList.class).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityNewUser.class.getName(), next.getComponent().getClassName());

        // Reads the settings file named "setting" from filesPath and parses it as JSON to check
        // the defaults written at first start.
        JSONObject stored = new JSONObject(AppUtils.readFileText(new java.io.File(AppUtils.filesPath, "setting")));
        assertEquals(5, stored.getInt(Storage.Settings.ARTICLE_EXPIRE_DAYS_KEY));
        assertEquals("smart", stored.getString(Storage.Settings.IMAGE_LOAD_STRATEGY_KEY));
        assertEquals(120, stored.getInt(Storage.Settings.BACKGROUND_REFRESH_INTERVAL_KEY));
        assertTrue(stored.getBoolean(Storage.Settings.USE_SIDE_BROWSER_KEY));
        // The network watcher outlives the screen that started it, so it holds the application.
        assertFalse(WifiConnectivityReceiver.getInstance(null).context instanceof Activity);

        Storage.Parser rss = Storage.getInstance().getParserStore().loadParser("INTERNAL:rss", false);
        assertEquals("xml_single_page", rss.getString(null, Storage.Parser.TYPE_KEY));
        assertEquals("channel item", rss.getMarkers().getString(null, Storage.Parser.ParserMarkers.ARTICLES_MARKER_KEY));
        Storage.Parser atom = Storage.getInstance().getParserStore().loadParser("INTERNAL:atom", false);
        assertEquals("feed entry", atom.getMarkers().getString(null, Storage.Parser.ParserMarkers.ARTICLES_MARKER_KEY));
        // The example parser is stored under this fixed id.
        Storage.Parser example = Storage.getInstance().getParserStore()
                .loadParser("36471059-6809-4553-81bd-52527c2ab461", false);
        assertEquals("paged_list_get", example.getString(null, Storage.Parser.TYPE_KEY));
        assertEquals("(https|http)://www.theverge.com/*", example.getString(null, Storage.Parser.URL_MASK_KEY));

        // The home screen behind it prompts to add feeds.
        TestApp.waitUntil(() -> home.findViewById(R.id.controls).getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.article_when_empty_no_feed),
                ((TextView) home.findViewById(R.id.text_prompt)).getText().toString());
    }

    @Test
    public void goToHomeAsksForAFullRefreshOnlyWhenFeedsExist() {
        ActivityNewUser newUser = Robolectric.buildActivity(ActivityNewUser.class).setup().get();
        // With no feeds, the refresh control is hidden. The result then asks for refresh_feeds and
        // stores the start-up refresh setting as false.
        assertEquals(View.INVISIBLE, newUser.findViewById(R.id.to_refresh).getVisibility());
        newUser.goToHome(null);
        assertTrue(shadowOf(newUser).getResultIntent().getBooleanExtra("refresh_feeds", false));
        assertFalse(Storage.settings.getBoolean(true, Storage.Settings.REFRESH_AT_STARTUP_KEY));
        // goToHome stores last_version, the same value the splash test stores to mark an earlier
        // start.
        assertEquals(18, Storage.settings.getInt(0, "last_version"));

        // Once a feed exists, a new screen shows the refresh control. Going home then returns
        // RESULT_OK with refresh_fully and turns start-up refresh on.
        FeedListAdapter.feedStore.addFeed("http://127.0.0.1/feed.xml", null);
        newUser = Robolectric.buildActivity(ActivityNewUser.class).setup().get();
        assertEquals(View.VISIBLE, newUser.findViewById(R.id.to_refresh).getVisibility());
        newUser.goToHome(null);
        assertEquals(Activity.RESULT_OK, shadowOf(newUser).getResultCode());
        assertTrue(shadowOf(newUser).getResultIntent().getBooleanExtra("refresh_fully", false));
        assertTrue(Storage.settings.getBoolean(false, Storage.Settings.REFRESH_AT_STARTUP_KEY));
        assertTrue(newUser.isFinishing());
    }

    @Test
    public void laterStartShowsSplashThatClosesOnItsTimer() {
        // A stored last_version marks the app as already started, so home opens the splash instead
        // of the new-user screen.
        Storage.settings.putInt(18, "last_version");
        ActivityArticleList home = Robolectric.buildActivity(ActivityArticleList.class).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivitySplash.class.getName(), next.getComponent().getClassName());

        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, next).setup().get();
        // The splash is still open at 2900 ms and finishing by 3100 ms, so its timer falls within
        // that span.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertFalse(splash.isFinishing());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(splash.isFinishing());
    }
}
