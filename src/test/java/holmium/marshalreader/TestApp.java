package holmium.marshalreader;

import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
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
}
