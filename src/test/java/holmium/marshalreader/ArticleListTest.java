/*
 * Robolectric tests for the home article list. Each test stores articles in two feeds, reloads the
 * list through loadNewArticles, and polls the static ArticleListAdapter.articles until it holds
 * the expected count. The tests then check order, row layouts, drawer filters and removal of
 * expired articles. setUp gives the news feed two tags and the blog none, then replays a feed-list
 * result so the drawer menus list both feeds. The tests rely on the resulting menu positions: Blog
 * is item 1 of the feed submenu and "world" is item 0 of the tag submenu.
 */
package holmium.marshalreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArticleListTest {
    /**
     * Milliseconds in one day: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;
    private ActivityArticleList home;
    private Storage.Feed news, blog;

    @Before
    public void setUp() throws Exception {
        home = TestApp.firstStart();
        news = TestApp.addFeed("http://localhost/news.xml", "INTERNAL:rss");
        news.putString("News", Storage.Feed.TITLE_KEY);
        // The tag submenu later expects "world" as its first entry, so the two tags are written as
        // one string separated by " | ".
        news.putString("world | daily", Storage.Feed.TAGS_KEY);
        news.save();
        blog = TestApp.addFeed("http://localhost/blog.xml", "INTERNAL:rss");
        blog.putString("Blog", Storage.Feed.TITLE_KEY);
        blog.save();
        // As on the return from the feed list: the drawer's feed menus are rebuilt.
        home.onActivityResult(1, android.app.Activity.RESULT_OK, new android.content.Intent().putExtra("refresh_feeds", true));
    }

    /**
     * Stores one article keyed by its title, with body "<p>title text</p>", an insert time of now
     * and the given modified time. The list orders articles by that time, and the other test
     * classes reuse this helper.
     */
    static Storage.Article addArticle(Storage.Feed feed, String title, long time) {
        Storage.Article article = feed.getArticle(title);
        article.putString(title, "title");
        article.setContent("<p>" + title + " text</p>");
        article.putLong(System.currentTimeMillis(), "insert_time");
        article.setModifiedTime(time);
        article.save();
        return article;
    }

    /** Reloads the list as its "new articles" button does, and returns the titles in list order. */
    private List<String> load(int expected) throws InterruptedException {
        home.loadNewArticles(null);
        // The adapter's article list is a static field shared by all tests, so the result is
        // polled for until it holds the expected count.
        TestApp.waitUntil(() -> ArticleListAdapter.articles.size() == expected);
        List<String> titles = new ArrayList<>();
        for (Storage.Article article : ArticleListAdapter.articles)
            titles.add(article.getString(null, "title"));
        return titles;
    }

    private View row(int position) {
        return TestApp.row(home.findViewById(R.id.article_list), position);
    }

    /**
     * Fires a submenu item the way a tap would, through MenuBuilder, which the activity's submenus
     * are cast to.
     */
    private static void click(SubMenu menu, int index) {
        ((MenuBuilder) menu).performItemAction(menu.getItem(index), 0);
    }

    @Test
    public void articlesOfTwoFeedsBindNewestFirstWithTheirLayouts() throws Exception {
        long now = System.currentTimeMillis();
        addArticle(news, "Old news", now - 3 * 3600000L);
        addArticle(blog, "Fresh post", now - 3600000L);
        Storage.Article pictured = addArticle(news, "Pictured", now - 2 * 3600000L);
        pictured.putString("http://localhost/picture.png", "head_image1");
        pictured.save();
        // With the "always" image strategy, only the article carrying head_image1 gets a row with
        // an article_image view; the blog post has none.
        Storage.settings.putString("always", Storage.Settings.IMAGE_LOAD_STRATEGY_KEY);

        // Newest first across both feeds: articles 1 h, 2 h and 3 h old come out as Fresh post,
        // Pictured, Old news.
        assertEquals(List.of("Fresh post", "Pictured", "Old news"), load(3));
        View first = row(0);
        assertEquals("Fresh post", ((TextView) first.findViewById(R.id.article_title)).getText().toString());
        assertEquals("Blog", ((TextView) first.findViewById(R.id.article_feed_name)).getText().toString());
        assertNull(first.findViewById(R.id.article_image));
        assertTrue(row(1).findViewById(R.id.article_image) != null);
        // The subtitle counts every loaded article across both feeds.
        assertEquals("3 articles", home.getSupportActionBar().getSubtitle().toString());
        assertEquals(View.GONE, home.findViewById(R.id.controls).getVisibility());
    }

    @Test
    public void feedSwitchAndTagItemsFilterTheList() throws Exception {
        long now = System.currentTimeMillis();
        addArticle(news, "From news", now - 1000);
        addArticle(blog, "From blog", now - 2000);
        load(2);

        SubMenu feeds = home.menu.findItem(R.id.menu_feeds_select_by_feed).getSubMenu();
        assertEquals("Blog", feeds.getItem(1).getTitle().toString());
        // Tapping Blog turns that feed off the home list, leaving only the news article, and the
        // choice is saved on the feed and shown by its switch.
        click(feeds, 1);
        TestApp.waitUntil(() -> ArticleListAdapter.articles.size() == 1);
        assertEquals("From news", ArticleListAdapter.articles.get(0).getString(null, "title"));
        blog.reset();
        assertFalse(blog.getBoolean(true, Storage.Feed.SHOWN_ON_HOME_KEY));
        assertFalse(((Switch) feeds.getItem(1).getActionView().findViewById(R.id.switch_widget)).isChecked());

        // A second tap turns Blog back on, so both articles return before the tag filter is tried.
        click(feeds, 1);
        TestApp.waitUntil(() -> ArticleListAdapter.articles.size() == 2);
        SubMenu tags = home.menu.findItem(R.id.menu_feeds_select_by_tag).getSubMenu();
        assertEquals("world", tags.getItem(0).getTitle().toString());
        // Choosing the "world" tag keeps only feeds carrying it, which here is news alone.
        click(tags, 0);
        TestApp.waitUntil(() -> ArticleListAdapter.articles.size() == 1);
        assertEquals("From news", ArticleListAdapter.articles.get(0).getString(null, "title"));
    }

    @Test
    public void aLateSummaryStaysOutOfARowReusedForAnotherArticle() throws Exception {
        long now = System.currentTimeMillis();
        Storage.Article slow = addArticle(news, "Slow", now);
        Storage.Article quick = addArticle(news, "Quick", now - 1000);
        load(2);
        RecyclerView list = home.findViewById(R.id.article_list);
        ArticleListAdapter adapter = (ArticleListAdapter) list.getAdapter();
        // The holder is created directly rather than taken from the list, so both binds below land
        // on the same row view.
        ArticleListAdapter.ArticleHolder holder = adapter.createHolder(list, adapter.getItemViewType(0));
        slow.setContent("<p>Slow text</p>");
        // Slow's content is rewritten just before binding while Quick's summary is read up front,
        // which sets up Slow as the summary that answers late.
        quick.getSummary();
        // Fast scrolling: the row is reused for the next article before the first summary is read.
        adapter.bindArticle(holder, 0);
        adapter.bindArticle(holder, 1);
        // Summaries load one after another, so this one's answer comes after the slow one's.
        boolean[] done = {false};
        addArticle(blog, "Later", now).loadSummaryAsync(values -> {
            done[0] = true;
            return null;
        });
        TestApp.waitUntil(() -> done[0]);
        // The row must show the article bound last, even though the earlier Slow summary arrives
        // after it.
        assertEquals("Quick text", holder.extract.getText().toString());
    }

    @Test
    public void readArticlesCollapseAndLongPressExpandsOne() throws Exception {
        Storage.Article read = addArticle(news, "Read one", System.currentTimeMillis());
        // lastStatus true marks the article as read, and the list shows it collapsed: no extract
        // and a title at half opacity.
        read.putBoolean(true, "lastStatus");
        read.save();
        load(1);
        View collapsed = row(0);
        assertNull(collapsed.findViewById(R.id.extract));
        assertEquals(0.5f, collapsed.findViewById(R.id.article_title).getAlpha(), 0f);

        // The long press must be consumed (returns true) and the row rebound expanded, so row(0)
        // is fetched again rather than reused.
        assertTrue(collapsed.performLongClick());
        assertTrue(row(0).findViewById(R.id.extract) != null);
    }

    @Test
    public void expiredArticlesAreRemovedOnLoad() throws Exception {
        Storage.Article old = addArticle(news, "Too old", System.currentTimeMillis() - 10 * DAY);
        // The article is dated ten days back and was inserted six days ago; the test expects it
        // and its directory to be deleted on load while the new one stays.
        old.putLong(System.currentTimeMillis() - 6 * DAY, "insert_time");
        old.save();
        addArticle(news, "Recent", System.currentTimeMillis());
        assertEquals(List.of("Recent"), load(1));
        assertFalse(old.dir.exists());
    }
}
