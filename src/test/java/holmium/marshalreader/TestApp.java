package holmium.marshalreader;

import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers: a fresh install for each test, and waiting for the app's background tasks. */
final class TestApp {
    private TestApp() {
    }

    /** Empties the app's files and cache folders and the in-memory lists read from them. */
    static void freshInstall() throws Exception {
        FileUtils.deleteDirectory(new File(AppUtils.filesPath));
        FileUtils.deleteDirectory(new File(AppUtils.cachePath));
        Storage.settings.reset();
        FeedListAdapter.loadFeeds();
        ParserListAdapter.loadParsers();
        ArticleListAdapter.articles = new ArrayList<>();
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** A fresh install started from the launcher, with the built-in parsers and no image pre-cache. */
    static ActivityArticleList firstStart() throws Exception {
        freshInstall();
        ActivityArticleList home = Robolectric.buildActivity(ActivityArticleList.class).setup().get();
        Storage.settings.putString("never", Storage.Settings.IMAGE_PRE_CACHE_STRATEGY_KEY);
        Storage.settings.save();
        return home;
    }

    /** Subscribes to a URL with the given parser. */
    static Storage.Feed addFeed(String url, String parser) {
        Storage.Feed feed = FeedListAdapter.feedStore.addFeed(url, null);
        feed.putString(parser, Storage.Feed.PARSER_KEY);
        feed.save();
        return feed;
    }

    /** Refreshes the feeds as the app's refresh task does, and waits for it to finish. */
    static void refresh(Storage.Feed... feeds) throws InterruptedException {
        RefreshTracker task = new RefreshTracker(true, null, List.of(feeds));
        task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        waitUntil(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    /** A web server on loopback answering each path with its page; other paths get 404. */
    static final class Site extends Dispatcher {
        final MockWebServer server = new MockWebServer();
        final Map<String, MockResponse> pages = new HashMap<>();

        Site() {
            server.setDispatcher(this);
        }

        String put(String path, String body) {
            pages.put(path, new MockResponse().setBody(body));
            return url(path);
        }

        String url(String path) {
            return server.url(path).toString();
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            MockResponse page = pages.get(request.getPath());
            return page != null ? page : new MockResponse().setResponseCode(404);
        }
    }
}
