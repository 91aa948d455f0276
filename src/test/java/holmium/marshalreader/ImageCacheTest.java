/*
 * Tests image pre-caching for articles. setUp serves a placeholder PNG at /a.png and an RSS item
 * p1 whose description embeds that image, then registers the feed. Tests refresh it or run
 * ImageCacheTask on the thread pool and wait for it to finish. They then check the cached file and
 * its MIME type, the rewritten content and head image, and what LocalCacheDownloader answers.
 */
package holmium.marshalreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import java.io.File;
import java.time.Duration;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
    private final TestApp.Site site = new TestApp.Site();
    private byte[] png;
    private Storage.Feed feed;
    private String rss;

    @Before
    public void setUp() throws Exception {
        TestApp.firstStart();
        png = RuntimeEnvironment.getApplication().getAssets().open("placeholder.png").readAllBytes();
        site.pages.put("/a.png", new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png)));
        // One item with guid p1, which the tests use to look the article up, and a single img
        // pointing at the local site.
        rss = "<rss><channel><title>Pictures</title><item><title>Pictured</title><link>http://localhost/pictured</link><guid>p1</guid>"
                + "<description><![CDATA[<p>Look</p><img src=\"" + site.url("/a.png") + "\">]]></description>"
                + "</item></channel></rss>";
        feed = TestApp.addFeed(site.put("/rss.xml", rss), "INTERNAL:rss");
    }

    @After
    public void tearDown() throws Exception {
        site.server.shutdown();
    }

    @Test
    public void refreshPreCachesImagesAndASecondPassFetchesNothing() throws Exception {
        Storage.settings.putString("always", Storage.Settings.IMAGE_PRE_CACHE_STRATEGY_KEY);
        // With pre-caching set to "always", the refresh itself is expected to cache the image; the
        // test waits until the article reports it cached.
        TestApp.refresh(feed);
        Storage.Article article = feed.getArticle("p1");
        TestApp.waitUntil(article::isCached);

        File image = article.getImageFile(site.url("/a.png"));
        assertEquals(png.length, image.length());
        assertEquals("image/png", article.getMimeType(image));
        assertTrue(article.getContent().contains("data-src=\"file://" + image.getAbsolutePath() + "\""));
        assertEquals("file://" + image.getAbsolutePath(), article.getHeadImage(null, true));
        int requests = site.server.getRequestCount();

        // A second pass over already cached articles makes no request, as the unchanged count
        // shows.
        ImageCacheTask again = new ImageCacheTask();
        again.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        TestApp.waitUntil(() -> again.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(requests, site.server.getRequestCount());
    }

    @Test
    public void cachedImageKeepsItsHeadSlotWhenTheNextRefreshMeetsABrokenOne() throws Exception {
        // The second img points at /gone.png, which is never put among the site's pages.
        site.put("/rss.xml", rss.replace("\">]]>", "\"><img src=\"" + site.url("/gone.png") + "\">]]>"));
        TestApp.refresh(feed);
        Storage.settings.putString("always", Storage.Settings.IMAGE_PRE_CACHE_STRATEGY_KEY);
        ImageCacheTask cache = new ImageCacheTask();
        cache.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        TestApp.waitUntil(() -> cache.getStatus() == AsyncTask.Status.FINISHED);
        // The next refresh runs with pre-caching off, so the head image kept must come from the
        // earlier caching pass.
        Storage.settings.putString("never", Storage.Settings.IMAGE_PRE_CACHE_STRATEGY_KEY);
        TestApp.refresh(feed);

        Storage.Article article = feed.getArticle("p1");
        assertEquals("file://" + article.getImageFile(site.url("/a.png")).getAbsolutePath(), article.getHeadImage(null, true));
    }

    @Test
    public void imageServedWithoutAContentTypeIsStillCached() throws Exception {
        // Same bytes as before, but with no Content-Type header.
        site.pages.put("/a.png", new MockResponse().setBody(new Buffer().write(png)));
        TestApp.refresh(feed);
        Storage.Article article = feed.getArticle("p1");
        File image = article.fetchImageFile(article.getHeadImage(null, false));
        assertEquals(png.length, image.length());
    }

    /** Caching that outlasts the wake lock's ten minutes ends without an error on the main thread. */
    @Test
    public void cachingThatOutlastsTheWakeLockEndsCleanly() throws Exception {
        ImageCacheTask cache = new ImageCacheTask();
        cache.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Moves the clock past the ten-minute wake lock while the task may still be running; the
        // test only requires that it reaches FINISHED.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        TestApp.waitUntil(() -> cache.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void localCacheDownloaderServesOnlyCachedImages() throws Exception {
        TestApp.refresh(feed);
        Storage.Article article = feed.getArticle("p1");
        assertFalse(article.isCached());
        String marked = article.getHeadImage(null, false);
        Request request = new Request.Builder().url(marked).build();
        // Before caching, the downloader answers the marked URL with 403 instead of fetching it.
        assertEquals(403, new LocalCacheDownloader().load(request).code());

        // fetchImageFile stores the image, after which the same request gets 200 with the PNG
        // bytes and type.
        article.fetchImageFile(marked);
        Response response = new LocalCacheDownloader().load(request);
        assertEquals(200, response.code());
        assertEquals("image/png", response.body().contentType().toString());
        assertEquals(png.length, response.body().bytes().length);
    }
}
