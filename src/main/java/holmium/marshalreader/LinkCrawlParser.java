/*
 * Crawls one or more index pages named in the feed's URL setting and picks article links from each
 * page with the parser's articles marker. Each linked page is then fetched and handed to
 * parseEntry. The listener gets onEntryStart first, onPageFailed for each page that cannot be
 * fetched, and onEntryEnd after a full pass.
 */
package holmium.marshalreader;

import java.util.List;

/**
 * Attempt to find links that are articles from list pages.
 */
class LinkCrawlParser extends FeedSourceReader {
    LinkCrawlParser(Storage.Parser.ParserMarkers parser, FeedParser.ParserListener listener) {
        super(parser, listener);
    }

    @Override
    public int parse(Storage.Feed feed, AppUtils.Condition checker) {
        listener.onEntryStart(feed, keys);
        String indexUrl = feed.getString(null, Storage.Feed.URL_KEY);

        // With no URL configured, the pass ends here with 0 and onEntryEnd is never sent.
        if (indexUrl == null) {
            listener.onPageFailed(feed, keys, null);
            return 0;
        }

        List<String> urls = splitInput(indexUrl);
        String userAgent = feed.getNonEmptyString(Storage.Feed.USER_AGENT_KEY);

        for (String url: urls) {
            if (checker != null && !checker.check()) {
                break;
            }

            org.jsoup.nodes.Document doc = fetchPage(url, userAgent, 1);
            if (doc == null) {
                listener.onPageFailed(feed, keys, url);
                continue;
            }

            // The document's location becomes the base against which relative article links are
            // resolved.
            String pageUrl = doc.location();
            saveInfo(feed, doc);
            followPageLinks(feed, doc, pageUrl, userAgent, checker);
        }

        listener.onEntryEnd(feed, keys);
        // Returns 1 whenever a URL was configured, even if every index page failed.
        return 1;
    }

    void followPageLinks(Storage.Feed feed, org.jsoup.nodes.Document doc, String indexUrl, String userAgent,
                         AppUtils.Condition checker) {
        org.jsoup.select.Elements articles = doc.select(
                keys.getNonEmptyString(Storage.Parser.ParserMarkers.ARTICLES_MARKER_KEY));
        int total = articles.size();

        // Walks the matches from last to first, and the index given to parseEntry is total - j.
        // With 5 links, the last element gets index 1 and the first gets index 5.
        for (int j = total - 1; j >= 0; j--) {
            if (checker != null && !checker.check()) {
                break;
            }

            String articleUrl = articles.get(j).attr("href");
            if (articleUrl == null || articleUrl.length() == 0) {
                articleUrl = articles.get(j).text();
            }

            // A link with neither value ends the whole walk, not just this element.
            if (articleUrl == null || articleUrl.length() == 0) {
                break;
            }

            articleUrl = AppUtils.resolveUrl(articleUrl, indexUrl);

            org.jsoup.nodes.Document linkDoc = fetchPage(articleUrl, userAgent, 2);
            if (linkDoc == null) {
                listener.onPageFailed(feed, keys, articleUrl);
                continue;
            }

            String insertedUrl = linkDoc.location();
            parseEntry(feed, linkDoc, insertedUrl, total - j, total);
        }
    }
}
