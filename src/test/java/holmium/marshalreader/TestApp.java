package holmium.marshalreader;

import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.fakes.RoboMenu;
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

    /** The bound row at a position, laid out on a screen-sized list. */
    static View row(RecyclerView list, int position) {
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The context menu that a long press on the row builds; its items are clicked directly. */
    static RoboMenu contextMenu(RecyclerView list, int position) {
        class Menu extends RoboMenu implements ContextMenu {
            Menu(Context context) { super(context); }
            public ContextMenu setHeaderTitle(int titleRes) { return this; }
            public ContextMenu setHeaderTitle(CharSequence title) { return this; }
            public ContextMenu setHeaderIcon(int iconRes) { return this; }
            public ContextMenu setHeaderIcon(Drawable icon) { return this; }
            public ContextMenu setHeaderView(View view) { return this; }
            public void clearHeader() { }
        }
        Menu menu = new Menu(list.getContext());
        View row = row(list, position);
        ((View.OnCreateContextMenuListener) list.getChildViewHolder(row)).onCreateContextMenu(menu, row, null);
        return menu;
    }
}
