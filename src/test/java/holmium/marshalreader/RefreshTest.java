/*
 * Runs feed refreshes end to end against a local mock web server held by TestApp.Site. Each test
 * serves pages, adds a feed bound to a built-in or custom parser, and refreshes it through
 * TestApp.refresh or the toolbar item. It then checks the stored articles, the feed fields and the
 * status line. The RSS and ATOM constants are small feeds that several tests reuse, or edit with
 * replace. Custom parsers come from parser() with marker key and value pairs; they cover list
 * pages linking to articles, XML lists in a declared charset, numbered page ranges, fallback time
 * formats and automatic parser detection.
 */
package holmium.marshalreader;

import static holmium.marshalreader.Storage.Parser.ParserMarkers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import java.util.List;

import okio.Buffer;
import okhttp3.mockwebserver.MockResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own server, which
     * tearDown shuts down.
     */
    private final TestApp.Site site = new TestApp.Site();
    private ActivityArticleList home;

    /**
     * Two items with guids g1 and g2. The first description is CDATA HTML and the second is
     * entity-escaped HTML; the checks expect the same markup from both forms.
     */
    static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Loop News</title>"
            + "<description>Local news</description><copyright>Loop</copyright>"
            + "<item><title>First</title><link>http://localhost/first</link><guid>g1</guid>"
            + "<description><![CDATA[<p>One body</p>]]></description>"
            + "<pubDate>Mon, 01 Dec 2025 10:00:00 +0000</pubDate></item>"
            + "<item><title>Second</title><link>http://localhost/second</link><guid>g2</guid>"
            + "<description>&lt;p&gt;Two body&lt;/p&gt;</description>"
            + "<pubDate>Tue, 02 Dec 2025 10:00:00 +0000</pubDate></item></channel></rss>";

    /**
     * One entry with id a3, a summary and an author name.
     */
    static final String ATOM = "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">"
            + "<title>Loop Atom</title><entry><title>Third</title><link href=\"http://localhost/third\"/>"
            + "<id>a3</id><summary>Three summary</summary><updated>2025-12-03T10:00:00Z</updated>"
            + "<author><name>Ann</name></author></entry></feed>";

    @Before
    public void setUp() throws Exception {
        home = TestApp.firstStart();
    }

    @After
    public void tearDown() throws Exception {
        site.server.shutdown();
    }

    /** A parser of the given type, with marker keys and values in pairs. */
    private static Storage.Parser parser(String type, String... markers) {
        Storage.Parser parser = Storage.getInstance().getParserStore().createParser();
        parser.putString(type, Storage.Parser.TYPE_KEY);
        // Even indexes hold keys and odd ones hold values. putString takes the value first, hence
        // the swapped indexes. An odd count makes markers[i + 1] run past the end and throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < markers.length; i += 2)
            parser.getMarkers().putString(markers[i + 1], markers[i]);
        // Saved so that a feed can name it through parser.getName().
        parser.save();
        return parser;
    }

    private static String status(Storage.Feed feed) {
        // Resets the feed before reading last_status. Tests match the status with endsWith or
        // contains rather than comparing the whole text.
        feed.reset();
        return feed.getString(null, "last_status");
    }

    @Test
    public void refreshItemRefreshesRssAndAtomFeedsIntoTheList() throws Exception {
        Storage.Feed rss = TestApp.addFeed(site.put("/rss.xml", RSS), "INTERNAL:rss");
        TestApp.addFeed(site.put("/atom.xml", ATOM), "INTERNAL:atom");
        // Idles so the added feeds settle before the toolbar item is used.
        ShadowLooper.idleMainLooper();
        MenuItem refresh = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_refresh);
        home.onOptionsItemSelected(refresh);
        // While a refresh runs, the item's title reads Stop.
        assertEquals("Stop", refresh.getTitle().toString());
        // Polls until isHeldBy(null) turns false, which the tests take as the end of the refresh.
        TestApp.waitUntil(() -> !RefreshTracker.refreshLock.isHeldBy(null));
        // Articles that arrive while the list shows others wait for the "new articles" button.
        home.loadNewArticles(null);
        TestApp.waitUntil(() -> ArticleListAdapter.articles.size() == 3);

        assertEquals("Refresh", refresh.getTitle().toString());
        List<Storage.Article> articles = ArticleListAdapter.articles;
        // Newest first: Third is 1764756000000 and Second is 1764669600000, which are 86,400,000
        // ms apart. Each expected timestamp is the epoch milliseconds of its entry's date text.
        assertEquals("Third", articles.get(0).getString(null, "title"));
        assertEquals("Ann", articles.get(0).getString(null, "author"));
        assertEquals("Three summary", articles.get(0).getSummary());
        assertEquals(1764756000000L, articles.get(0).getTimestamp());
        assertEquals("Second", articles.get(1).getString(null, "title"));
        assertEquals("http://localhost/second", articles.get(1).getString(null, "link"));
        assertTrue(articles.get(1).getContent().contains("<p>Two body</p>"));
        assertEquals(1764669600000L, articles.get(1).getTimestamp());
        assertEquals("One body", articles.get(2).getSummary());
        assertEquals("Loop News", rss.getString(null, Storage.Feed.TITLE_KEY));
        assertEquals("Local news", rss.getString(null, Storage.Feed.DESCRIPTION_KEY));
        // Status of the RSS feed after two new items; the bodies are only a few words, so it also
        // reports short contents.
        assertTrue(status(rss), status(rss).endsWith(": success, 2 new; the contents are short, try opening links"));
        assertEquals("3 articles", home.getSupportActionBar().getSubtitle().toString());
    }

    /** Without the takeover the main thread waits for ever; the timeout ends that wait. */
    @Test(timeout = 15000)
    public void refreshItemTakesOverFromARunningBackgroundRefresh() throws Exception {
        TestApp.addFeed(site.put("/rss.xml", RSS), "INTERNAL:rss");
        Storage.settings.putString("always", Storage.Settings.BACKGROUND_REFRESH_STRATEGY_KEY);
        // With the strategy set to always, calling onReceive directly starts a background refresh
        // that holds the lock. The toolbar item must then take over instead of waiting behind it.
        new RefreshingAlarm().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(RuntimeEnvironment.getApplication(), RefreshingAlarm.class));
        assertTrue(RefreshTracker.refreshLock.isHeldBy("background refresh"));
        MenuItem refresh = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_refresh);
        home.onOptionsItemSelected(refresh);
        assertEquals("Stop", refresh.getTitle().toString());
        TestApp.waitUntil(() -> !RefreshTracker.refreshLock.isHeldBy(null));
        assertEquals("Refresh", refresh.getTitle().toString());
    }

    @Test
    public void unchangedItemsAddNothingAndChangedOnesAreUpdated() throws Exception {
        Storage.Feed feed = TestApp.addFeed(site.put("/rss.xml", RSS), "INTERNAL:rss");
        // The second refresh sees the same guids, so it adds nothing and reports nothing new.
        TestApp.refresh(feed);
        TestApp.refresh(feed);
        assertTrue(status(feed), status(feed).contains(": success, nothing new"));
        assertEquals(2, feed.getArticles(false, false, false, null).size());

        // Serves new content at the same path. The g1 article is updated in place, so the count
        // stays at two.
        site.put("/rss.xml", RSS.replace("One body", "One body, revised"));
        TestApp.refresh(feed);
        Storage.Article first = feed.getArticle("g1");
        assertTrue(first.getContent().contains("One body, revised"));
        assertEquals(2, feed.getArticles(false, false, false, null).size());
    }

    @Test
    public void itemWithoutLinkIsKeyedByTitleAndTheRunGoesOn() throws Exception {
        // Strips the link and guid of the first item, so that item is stored under its title
        // "First". The Atom feed in the same run is still refreshed.
        Storage.Feed rss = TestApp.addFeed(site.put("/rss.xml",
                RSS.replace("<link>http://localhost/first</link><guid>g1</guid>", "")), "INTERNAL:rss");
        Storage.Feed atom = TestApp.addFeed(site.put("/atom.xml", ATOM), "INTERNAL:atom");
        TestApp.refresh(rss, atom);
        assertEquals("One body", rss.getArticle("First").getSummary());
        assertTrue(status(rss), status(rss).contains(": success, 2 new"));
        assertEquals(1, atom.getArticles(false, false, false, null).size());
    }

    @Test
    public void listPagesHaveTheirArticleLinksFollowed() throws Exception {
        // A paged_list_get parser reads the list page's title and "h2 a" links, then fetches and
        // parses each linked page. The time is taken from the datetime attribute using the given
        // pattern.
        Storage.Parser parser = parser("paged_list_get",
                TITLE_MARKER_KEY, "title",
                ARTICLES_MARKER_KEY, "h2 a",
                ARTICLE_TITLE_MARKER_KEY, "h1",
                ARTICLE_CONTENT_MARKER_KEY, "div.body",
                ARTICLE_UPDATE_TIME_MARKER_KEY, "time",
                ARTICLE_UPDATE_TIME_ATTR_KEY, "datetime",
                ARTICLE_UPDATE_TIME_FORMAT_KEY, "yyyy-MM-dd'T'HH:mm:ssZ");
        site.put("/a/1.html", "<html><h1>Page one</h1><time datetime=\"2025-12-01T08:00:00+0000\">x</time>"
                + "<div class=\"body\"><p>Text one</p></div></html>");
        site.put("/a/2.html", "<html><h1>Page two</h1><div class=\"body\"><p>Text two</p></div></html>");
        // Holds one relative link, one root-relative link and one link to a page the site does not
        // serve. Only the first two become articles.
        String index = site.put("/list.html", "<html><head><title>Blog</title></head><body>"
                + "<h2><a href=\"a/1.html\">1</a></h2><h2><a href=\"/a/2.html\">2</a></h2>"
                + "<h2><a href=\"/a/gone.html\">3</a></h2></body></html>");
        Storage.Feed feed = TestApp.addFeed(index, parser.getName());
        TestApp.refresh(feed);

        // Counts across every feed through the shared store, so the unserved page is shown to have
        // left no article anywhere.
        List<Storage.Article> articles = FeedListAdapter.feedStore.getArticles(false, false, false, null);
        assertEquals(2, articles.size());
        Storage.Article one = feed.getArticle(site.url("/a/1.html"));
        assertEquals("Page one", one.getString(null, "title"));
        // The epoch milliseconds of the datetime attribute on page one. Page two has no time
        // element.
        assertEquals(1764576000000L, one.getTimestamp());
        assertTrue(one.getContent().contains("Text one"));
        // The feed title comes from the list page's title element through TITLE_MARKER_KEY.
        assertEquals("Blog", feed.getString(null, Storage.Feed.TITLE_KEY));
    }

    @Test
    public void xmlListPagesAreReadInTheirDeclaredCharset() throws Exception {
        // An xml_to_full_get parser reads article links from an XML list, then fetches each linked
        // HTML page.
        Storage.Parser parser = parser("xml_to_full_get",
                ARTICLES_MARKER_KEY, "channel item link",
                ARTICLE_TITLE_MARKER_KEY, "h1",
                ARTICLE_CONTENT_MARKER_KEY, "div");
        String page = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">"
                + "</head><body><h1>Caf\u00e9 cr\u00e8me</h1><div>D\u00e9j\u00e0 vu</div></body></html>";
        // Sets the body as ISO-8859-1 bytes instead of using put. The accented text survives only
        // if the page is decoded by the charset its meta tag declares.
        site.pages.put("/p.html", new MockResponse().setBody(new Buffer().writeString(page,
                java.nio.charset.StandardCharsets.ISO_8859_1)));
        String list = site.put("/list.xml", "<rss><channel><item><link>" + site.url("/p.html")
                + "</link></item></channel></rss>");
        Storage.Feed feed = TestApp.addFeed(list, parser.getName());
        TestApp.refresh(feed);

        Storage.Article article = feed.getArticle(site.url("/p.html"));
        assertEquals("Caf\u00e9 cr\u00e8me", article.getString(null, "title"));
        assertTrue(article.getContent().contains("D\u00e9j\u00e0 vu"));
    }

    @Test
    public void pagedFullPagesAreEachParsed() throws Exception {
        // A paged_full_get parser takes whole posts from each page, with the link read from the a
        // element's href.
        Storage.Parser parser = parser("paged_full_get",
                ARTICLES_MARKER_KEY, "div.post",
                ARTICLE_TITLE_MARKER_KEY, "h2",
                ARTICLE_LINK_MARKER_KEY, "a",
                ARTICLE_LINK_ATTR_KEY, "href",
                ARTICLE_CONTENT_MARKER_KEY, "p");
        for (int i = 1; i <= 2; i++)
            site.put("/page" + i + ".html", "<html><div class=\"post\"><h2>Post " + i + "</h2><a href=\"/post"
                    + i + "\">more</a><p>Body " + i + "</p></div></html>");
        // The range template with 1,2,1 expands to page1.html and page2.html, giving one post from
        // each.
        Storage.Feed feed = TestApp.addFeed(site.url("/") + "page{{{num|1,2,1}}}.html", parser.getName());
        TestApp.refresh(feed);

        assertEquals("Post 2", feed.getArticle(site.url("/post2")).getString(null, "title"));
        assertEquals("Post 1", feed.getArticle(site.url("/post1")).getString(null, "title"));
        assertEquals(2, feed.getArticles(false, false, false, null).size());

        // A zero step takes the pages one by one instead of looping on the first.
        Storage.Feed stepless = TestApp.addFeed(site.url("/") + "page{{{num|1,2,0}}}.html", parser.getName());
        // The second feed keeps its own two articles, even though the first feed already stored
        // the same links.
        TestApp.refresh(stepless);
        assertEquals(2, stepless.getArticles(false, false, false, null).size());
    }

    @Test
    public void entriesOfOnePageWithoutLinkOrGuidAreKeptApartByTitle() throws Exception {
        // Without a link or guid marker, the two entries on one page are told apart by their
        // titles.
        Storage.Parser parser = parser("paged_full_get",
                ARTICLES_MARKER_KEY, "div.post",
                ARTICLE_TITLE_MARKER_KEY, "h2",
                ARTICLE_CONTENT_MARKER_KEY, "p");
        Storage.Feed feed = TestApp.addFeed(site.put("/quotes.html", "<html><div class=\"post\"><h2>Quote 1</h2><p>One</p></div>"
                + "<div class=\"post\"><h2>Quote 2</h2><p>Two</p></div></html>"), parser.getName());
        TestApp.refresh(feed);
        assertEquals(2, feed.getArticles(false, false, false, null).size());
        assertTrue(feed.getArticle("Quote 1").getContent().contains("One"));
    }

    @Test
    public void aFormatThatDoesNotFitGivesWayToTheNextOne() throws Exception {
        // Two formats separated by "|||". The first does not fit the pubDate text, so the date
        // pattern after it is used. The expected value is the epoch milliseconds of the first
        // item's pubDate.
        Storage.Parser parser = parser("xml_single_page",
                ARTICLES_MARKER_KEY, "channel item",
                ARTICLE_TITLE_MARKER_KEY, "title",
                ARTICLE_GUID_MARKER_KEY, "guid",
                ARTICLE_UPDATE_TIME_MARKER_KEY, "pubDate",
                ARTICLE_UPDATE_TIME_FORMAT_KEY, "timestamp_sec|||EEE, dd MMM yyyy HH:mm:ss Z");
        Storage.Feed feed = TestApp.addFeed(site.put("/rss.xml", RSS), parser.getName());
        TestApp.refresh(feed);
        assertEquals(1764583200000L, feed.getArticle("g1").getTimestamp());
    }

    @Test
    public void automaticParserIsDetectedAndStored() throws Exception {
        // INTERNAL:AUTO is replaced on the feed by the parser that fits the page, here
        // INTERNAL:atom, and that choice is stored.
        Storage.Feed feed = TestApp.addFeed(site.put("/atom.xml", ATOM), "INTERNAL:AUTO");
        TestApp.refresh(feed);
        feed.reset();
        assertEquals("INTERNAL:atom", feed.getString(null, Storage.Feed.PARSER_KEY));
        assertEquals(1, feed.getArticles(false, false, false, null).size());
        // The trial parse leaves the real one to date and count the entry.
        assertEquals(1764756000000L, feed.getArticle("a3").getTimestamp());
        assertTrue(status(feed), status(feed).contains(": success, 1 new"));
    }

    @Test
    public void missingPageGivesTheFailStatus() throws Exception {
        // Nothing is served at this path, so the refresh fails. File.list returns null because no
        // articles directory was created.
        Storage.Feed feed = TestApp.addFeed(site.url("/gone.xml"), "INTERNAL:rss");
        TestApp.refresh(feed);
        assertTrue(status(feed), status(feed).endsWith(": failed"));
        assertNull(feed.getArticlesDir().list());
    }
}
