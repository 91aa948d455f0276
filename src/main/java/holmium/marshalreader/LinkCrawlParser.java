/*
 * Crawls one or more index pages named in the feed's URL setting and picks article links from each
 * page with the parser's articles marker. Each linked page is then fetched and handed to
 * parseEntry. The listener gets onEntryStart first, onEntryField for each page that cannot be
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
        listener.onEntryStart(feed, markers);
        String indexUrl = feed.getString2(null, Storage.Feed.URL_KEY);

        // With no URL configured, the pass ends here with 0 and onEntryEnd is never sent.
        if (indexUrl == null) {
            listener.onEntryField(feed, markers, null);
            return 0;
        }

        List<String> urls = splitInput(indexUrl);
        String userAgent = feed.getNonEmptyString(Storage.Feed.USER_AGENT_KEY);

        for (String url: urls) {
            if (checker != null && !checker.check()) {
                break;
            }

            org.b.c.g doc = findItem(url, userAgent, 1);
            if (doc == null) {
                listener.onEntryField(feed, markers, url);
                continue;
            }

            // The value from b() becomes the base against which relative article links are
            // resolved.
            String pageUrl = doc.b();
            saveInfo(feed, doc);
            followPageLinks(feed, doc, pageUrl, userAgent, checker);
        }

        listener.onEntryEnd(feed, markers);
        // Returns 1 whenever a URL was configured, even if every index page failed.
        return 1;
    }

    void followPageLinks(Storage.Feed feed, org.b.c.g doc, String indexUrl, String userAgent,
                         AppUtils.Condition checker) {
        org.b.e.c articles = doc.e(
                markers.getNonEmptyString(Storage.Parser.ParserMarkers.ARTICLES_MARKER_KEY));
        int total = articles.size();

        // Walks the matches from last to first, and the index given to parseEntry is total - j.
        // With 5 links, the last element gets index 1 and the first gets index 5.
        for (int j = total - 1; j >= 0; j--) {
            if (checker != null && !checker.check()) {
                break;
            }

            String articleUrl = articles.get(j).c("href");
            if (articleUrl == null || articleUrl.length() == 0) {
                articleUrl = articles.get(j).z();
            }

            // A link with neither value ends the whole walk, not just this element.
            if (articleUrl == null || articleUrl.length() == 0) {
                break;
            }

            articleUrl = AppUtils.resolveUrl(articleUrl, indexUrl);

            org.b.c.g linkDoc = findItem(articleUrl, userAgent, 2);
            if (linkDoc == null) {
                listener.onEntryField(feed, markers, articleUrl);
                break;
            }

            String insertedUrl = linkDoc.b();
            parseEntry(feed, linkDoc, insertedUrl, total - j, total);
        }
    }
}
