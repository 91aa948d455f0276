/*
 * Robolectric tests for the single-article screen. setUp stores three linked stories by the same
 * author a minute apart, so the list holds Story 1, 2 and 3 at indexes 0, 1 and 2. Each test opens
 * ActivityArticle with an article_index extra. The article WebView is the first child of the wvc
 * container. Its JavaScript bridge, registered as "View", is driven by reflection through call(),
 * and its WebViewClient is fed page-finished and resource-request events directly. A local mock
 * site serves images and is shut down after each test.
 */
package holmium.marshalreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SeekBar;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {
    /**
     * Local HTTP server for image responses; tearDown shuts it down.
     */
    private final TestApp.Site site = new TestApp.Site();
    private ActivityArticleList home;

    @Before
    public void setUp() throws Exception {
        home = TestApp.firstStart();
        Storage.Feed feed = TestApp.addFeed("http://localhost/news.xml", "INTERNAL:rss");
        feed.putString("News", Storage.Feed.TITLE_KEY);
        feed.save();
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 3; i++) {
            // Story i is i minutes old, so Story 1 is the newest and sits at index 0.
            Storage.Article article = ArticleListTest.addArticle(feed, "Story " + i, now - i * 60000L);
            article.putString("http://localhost/story" + i, "link");
            article.putString("Ann", "author");
            article.save();
        }
        home.loadNewArticles(null);
        TestApp.waitUntil(() -> ArticleListAdapter.articles.size() == 3);
    }

    @After
    public void tearDown() throws Exception {
        site.server.shutdown();
    }

    /**
     * Builds the activity and runs it to the resumed state through Robolectric's setup(); index
     * picks the entry of ArticleListAdapter.articles to show.
     */
    private static ActivityArticle open(int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityArticle.class)
                .putExtra("article_index", index);
        return Robolectric.buildActivity(ActivityArticle.class, intent).setup().get();
    }

    private static WebView articleView(ActivityArticle activity) {
        return (WebView) ((ViewGroup) activity.findViewById(R.id.wvc)).getChildAt(0);
    }

    /**
     * Invokes the first public method with this name, ignoring parameter types. With overloads,
     * the winner depends on the order getMethods returns, which is not fixed.
     */
    private static Object call(Object bridge, String name, Object... args) throws Exception {
        for (Method method : bridge.getClass().getMethods())
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void openedArticleIsShownThroughTheBridgeAndMarkedRead() throws Exception {
        ActivityArticle activity = open(0);
        WebView view = articleView(activity);
        // The article is loaded as HTML data whose base URL is the article link, and that HTML
        // must contain the loadArticle script function.
        assertEquals("http://localhost/story1", shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("function loadArticle()"));
        Object bridge = shadowOf(view).getJavascriptInterface("View");
        assertEquals("Story 1", call(bridge, "getTitle"));
        assertEquals("News", call(bridge, "getFeed"));
        assertEquals("Ann", call(bridge, "getAuthor"));
        // A field never set comes back from the bridge as an empty string, not null.
        assertEquals("", call(bridge, "getCopyright"));
        assertEquals("http://localhost/story1", call(bridge, "getLink"));
        assertTrue(((String) call(bridge, "getContent")).contains("Story 1 text"));
        // Opening the article stores lastStatus true, the flag the list treats as read.
        assertTrue(ArticleListAdapter.articles.get(0).getBoolean(false, "lastStatus"));
    }

    @Test
    public void nextAndPreviousWrapAroundTheList() throws Exception {
        ActivityArticle activity = open(2);
        Object bridge = shadowOf(articleView(activity)).getJavascriptInterface("View");
        // From the last index, next wraps to index 0, and previous then wraps back to 2. Each move
        // writes a scroll_to extra into the result intent telling the list which row to show.
        call(bridge, "moveToNext");
        assertEquals("Story 1", call(bridge, "getTitle"));
        assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("scroll_to", -1));
        call(bridge, "moveToPrevious");
        assertEquals("Story 3", call(bridge, "getTitle"));
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("scroll_to", -1));
    }

    @Test
    public void openLinkUsesTheSideBrowserOrElseTheSystemBrowser() {
        ActivityArticle activity = open(0);
        // No setting is changed first, and the link opens in the side WebView inside webc instead
        // of leaving the app.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_article_open_link));
        WebView side = (WebView) ((ViewGroup) activity.findViewById(R.id.webc)).getChildAt(0);
        assertEquals(android.view.View.VISIBLE, side.getVisibility());
        assertEquals("http://localhost/story1", shadowOf(side).getLastLoadedUrl());
        // The switch item hides the side browser again.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_switch_side_browser));
        assertEquals(android.view.View.GONE, side.getVisibility());

        // With the side browser off, the same item starts an ACTION_VIEW intent for the link,
        // which Robolectric records instead of launching.
        Storage.settings.putBoolean(false, Storage.Settings.USE_SIDE_BROWSER_KEY);
        activity = open(1);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_article_open_link));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost/story2", browser.getDataString());
    }

    @Test
    public void fontSizeDialogStoresTheZoom() {
        ActivityArticle activity = open(0);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_article_adjust_font_size));
        // The dialog is shown through the main looper, so the looper is idled before the latest
        // dialog is read.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar seekBar = dialog.findViewById(R.id.progress);
        // Progress 15 is expected to become a zoom of 150, stored as article_font_size and applied
        // to the WebView. The value is written when tracking stops, so that callback is invoked by
        // hand.
        seekBar.setProgress(15);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(150, Storage.settings.getInt(0, "article_font_size"));
        assertEquals(150, articleView(activity).getSettings().getTextZoom());
    }

    @Test
    public void visitedPagesAreKeptOnceEachAndCapped() throws Exception {
        ActivityArticle activity = open(0);
        WebView view = articleView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Finishing 250 distinct pages and then revisiting page100 fills and trims the side
        // browser's history.
        for (int i = 0; i < 250; i++)
            client.onPageFinished(view, "http://localhost/page" + i);
        client.onPageFinished(view, "http://localhost/page100");

        // A new History over the same side_history file reads back what was written, as after a
        // restart; its constructor is reached through reflection.
        Constructor<Storage.History> constructor = Storage.History.class.getDeclaredConstructor(File.class);
        constructor.setAccessible(true);
        Storage.History restarted = constructor.newInstance(new File(AppUtils.filesPath, "side_history"));
        // The newest 201 pages stay; the revisit drops one more old page and its own older entry.
        assertEquals(200, restarted.load());
        assertEquals(-1, restarted.indexOfUrl("http://localhost/page49"));
        assertEquals(0, restarted.indexOfUrl("http://localhost/page50"));
        assertEquals(199, restarted.indexOfUrl("http://localhost/page100"));
        assertEquals("http://localhost/page249", restarted.getHistoryEntry(198).url);
    }

    @Test
    public void markedImagesFollowTheImageLoadStrategy() throws Exception {
        // The app's placeholder asset doubles as the served image, so sizes can be compared byte
        // for byte.
        byte[] png = RuntimeEnvironment.getApplication().getAssets().open("placeholder.png").readAllBytes();
        site.pages.put("/picture.png", new MockResponse().setHeader("Content-Type", "image/png")
                .setBody(new Buffer().write(png)));
        ActivityArticle activity = open(0);
        WebView view = articleView(activity);
        // withMarker tags the URL so the client handles it as an image of this article; the
        // unmarked URL at the end is left alone.
        String marked = ArticleListAdapter.articles.get(0).withMarker(site.url("/picture.png"));

        Storage.settings.putString("never", Storage.Settings.IMAGE_LOAD_STRATEGY_KEY);
        // With "never", the marked request is answered with a PNG placeholder and the server
        // receives no request.
        WebResourceResponse placeholder = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, get(marked));
        assertEquals("image/png", placeholder.getMimeType());
        assertEquals(0, site.server.getRequestCount());

        Storage.settings.putString("always", Storage.Settings.IMAGE_LOAD_STRATEGY_KEY);
        // With "always", the image is fetched from the site, returned with status 200 and its full
        // bytes, and kept in the article's cache.
        WebResourceResponse local = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, get(marked));
        assertEquals(200, local.getStatusCode());
        assertEquals("image/png", local.getMimeType());
        assertEquals(png.length, local.getData().readAllBytes().length);
        assertTrue(ArticleListAdapter.articles.get(0).hasCachedImage(marked));
        // A null response lets the WebView load the unmarked URL itself.
        assertNull(shadowOf(view).getWebViewClient().shouldInterceptRequest(view, get("http://localhost/other.png")));
    }

    /**
     * Minimal GET request for a sub-frame resource, with no headers, gesture or redirect.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
