/*
 * Holds a built-in catalogue of suggested feeds and tracks, for each one, whether it is subscribed
 * and whether it is picked. syncSubscriptions refreshes both flags from the current subscriptions,
 * toggleSelected and selectAll change the picks, and subscribeSelected adds picked, unsubscribed
 * feeds to the feed store. Once subscribed, a feed cannot be unpicked through toggleSelected or
 * resetSyncFlags.
 */
package holmium.marshalreader;

import java.util.LinkedList;
import java.util.List;

class FeedSource {
    /**
     * Filled once by the static block; calling initFeeds again would append duplicates.
     */
    public static final List<FeedSource> FEEDS;
    static {
        FEEDS = new LinkedList<>();
        initFeeds();
    }
    public String title, url;
    private boolean selected = false;
    boolean subscribed = false;
    private FeedSource(String url, String title) {
        this.url = url;
        this.title = title;
        this.selected = false;
        this.subscribed = false;
    }
    public static void initFeeds() {
        FEEDS.add(new FeedSource("https://www.zhihu.com/rss", "知乎每日精选"));
        FEEDS.add(new FeedSource("http://news.qq.com/newsgn/rss_newsgn.xml", "腾讯新闻"));
        FEEDS.add(new FeedSource("https://www.ithome.com/rss/", "IT之家"));
        FEEDS.add(new FeedSource("https://www.cnbeta.com/backend.php", "cnBeta.COM"));
        FEEDS.add(new FeedSource("https://www.v2ex.com/index.xml", "V2EX"));
        FEEDS.add(new FeedSource("http://www.qdaily.com/feed.xml", "好奇心日报"));
        FEEDS.add(new FeedSource("http://www.ftchinese.com/rss/hotstoryby7day", "FT中文网一周十大热门文章"));
        FEEDS.add(new FeedSource("https://cn.engadget.com/rss.xml", "Engadget 中文版"));
        FEEDS.add(new FeedSource("http://feeds.appinn.com/appinns/", "小众软件"));
        FEEDS.add(new FeedSource("http://www.dxy.cn/bbs/rss/2.0/all.xml", "丁香园论坛"));
        FEEDS.add(new FeedSource("http://www.zreading.cn/feed", "左岸读书"));
        FEEDS.add(new FeedSource("http://www.nba.com/rss/nba_rss.xml", "NBA.com: News"));
        FEEDS.add(new FeedSource("https://www.wikihow.com/feed.rss", "How to of the Day"));
    }
    /**
     * 与当前订阅状态同步，更新列表中订阅源的订阅状态。
     */
    static void syncSubscriptions(){
        resetSyncFlags();
        //为FeedList中存在的已订阅源打标记
        FeedListAdapter.loadFeeds();
        for(FeedSource fi:FEEDS) {
            // A feed no longer subscribed loses its pick here as well.
            fi.subscribed = ActivityFeedList.isSubscribed(fi.url);
            fi.selected = fi.subscribed;
        }
    }
    /**
     * 重置除已订阅以外的标记，即清除是否选定标记
     */
    static void resetSyncFlags(){
        for(FeedSource fi:FEEDS)
            if(!fi.subscribed)
                fi.selected = false;
    }
    /**
     * 选取全部可选源
     */
    static void selectAll(){
        for(FeedSource fi:FEEDS)
            fi.selected = true;
    }
    /**
     * 将列表中选定的源添加到已订阅列表
     * @return 添加的数量
     */
    static int subscribeSelected(){
        int res = 0;
        //添加FeedList.items中不存在的标记源
        for(FeedSource fi: FEEDS) {
            // Subscribed feeds are skipped, so repeated calls add each feed once, and the result
            // counts only new additions.
            if(!fi.selected || fi.subscribed) continue;
            FeedListAdapter.feedStore.addFeed(fi.url, fi.title);
            fi.subscribed = true;
            ++res;
        }
        return res;
    }
    boolean toggleSelected() {
        // A subscribed feed ignores the toggle and returns its current flag.
        if(!subscribed) selected = !selected;
        return selected;
    }
    boolean isSelected(){
        return this.selected;
    }
}
