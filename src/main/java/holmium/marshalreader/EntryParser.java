/*
 * Scrapes HTML pages into a feed's articles using selector markers from the given marker set.
 * parse expands the feed's URL into page URLs, fetches each one through the subclass's fetchPage
 * and reports pages that come back null. From each fetched page it takes feed-level details, but
 * only on the first page, then hands each matched item element to parseEntry. parseEntry locates
 * the stored article for the entry, writes its fields and compares an MD5 of the content with the
 * saved hash to choose a status. The listener is told of the start and end of the run and of every
 * parsed entry.
 */
package holmium.marshalreader;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class EntryParser extends FeedParser {

    protected FeedParser.ParserListener listener;
    protected Storage.Parser.ParserMarkers keys;
    private boolean firstRun = true;

    EntryParser(Storage.Parser.ParserMarkers keys, FeedParser.ParserListener listener) {
        this.listener = listener;
        this.keys = keys;
    }

    /**
     * Always returns 1, whatever pages fail; failures reach the listener through onPageFailed
     * instead, and onEntryEnd is sent even when the loop stops early.
     */
    @Override
    public int parse(Storage.Feed feed, AppUtils.Condition condition) {
        listener.onEntryStart(feed, keys);
        String input = feed.getNonEmptyString(Storage.Feed.URL_KEY);
        String userAgent = feed.getNonEmptyString(Storage.Feed.USER_AGENT_KEY);

        for (String t : splitInput(input)) {
            // A null condition means no stop check; a false check stops before the next page is
            // fetched.
            if (condition != null && !condition.check()) break;
            org.jsoup.nodes.Document document = fetchPage(t, userAgent, 1);
            if (document == null) {
                listener.onPageFailed(feed, keys, t);
            } else {
                // Links and url_folder are resolved against the document's location, not against
                // t.
                String baseUrl = document.location();
                saveInfo(feed, document);
                parseItems(feed, document, baseUrl);
            }
        }
        listener.onEntryEnd(feed, keys);
        return 1;
    }

    /**
     * Returns STATUS_NONE when the title marker finds nothing or no article exists for the id.
     * Otherwise it returns DONE when the content hash is unchanged, IDLE when no hash was stored
     * and RUNNING when the hash differs; index and count only go to the listener.
     */
    protected int parseEntry(Storage.Feed feed, org.jsoup.nodes.Element element, String baseUrl, int index, int count) {
        String titleMarker = keys.getNonEmptyString(Storage.Parser.ParserMarkers.ARTICLE_TITLE_MARKER_KEY);
        String headImageMarker = keys.getNonEmptyString(Storage.Parser.ParserMarkers.ARTICLE_HEAD_IMAGE_MARKER_KEY);
        String headImageAttr = keys.getNonEmptyString(Storage.Parser.ParserMarkers.ARTICLE_HEAD_IMAGE_ATTR_KEY);
        String linkMarker = keys.getNonEmptyString(Storage.Parser.ParserMarkers.ARTICLE_LINK_MARKER_KEY);
        String linkAttr = keys.getNonEmptyString(Storage.Parser.ParserMarkers.ARTICLE_LINK_ATTR_KEY);
        String guidMarker = keys.getNonEmptyString(Storage.Parser.ParserMarkers.ARTICLE_GUID_MARKER_KEY);
        String abstractMarker = keys.getNonEmptyString(Storage.Parser.ParserMarkers.ARTICLE_ABSTRACT_MARKER_KEY);
        String contentMarker = keys.getNonEmptyString(Storage.Parser.ParserMarkers.ARTICLE_CONTENT_MARKER_KEY);
        String contentAltMarker = keys.getNonEmptyString(Storage.Parser.ParserMarkers.ARTICLE_CONTENT_ALT_MARKER_KEY);
        String footMarker = keys.getNonEmptyString(Storage.Parser.ParserMarkers.ARTICLE_FOOT_MARKER_KEY);
        String authorMarker = keys.getNonEmptyString(Storage.Parser.ParserMarkers.ARTICLE_AUTHOR_MARKER_KEY);
        String copyrightMarker = keys.getNonEmptyString(Storage.Parser.ParserMarkers.ARTICLE_AUTHOR_COPYRIGHT_KEY);
        String timeMarker = keys.getNonEmptyString(Storage.Parser.ParserMarkers.ARTICLE_UPDATE_TIME_MARKER_KEY);
        String timeAttr = keys.getNonEmptyString(Storage.Parser.ParserMarkers.ARTICLE_UPDATE_TIME_ATTR_KEY);
        String timeRegex = keys.getNonEmptyString(Storage.Parser.ParserMarkers.ARTICLE_UPDATE_TIME_REGEX_KEY);

        String title = getText(element, titleMarker);
        if (title == null) return FeedParser.ParserListener.STATUS_NONE;

        String guid = getText(element, guidMarker);

        // With no link marker the entry's link is the page URL itself; a missing link stays null.
        String link =
                linkMarker == null ? baseUrl :
                        (linkAttr == null ? getText(element, linkMarker) :
                                getAttr(element, linkMarker, linkAttr));
        if (link != null) link = AppUtils.resolveUrl(link, baseUrl);
        // Identity falls back from guid to resolved link to title, so entries without guid or link
        // are keyed by title alone. The page URL stands in for the link only when the entry is the
        // whole page; entries listed on one page without a link marker are keyed by title.
        String id = guid != null ? guid : (link != null && (linkMarker != null
                || element instanceof org.jsoup.nodes.Document) ? link : title);

        Storage.Article saved = feed.getArticle(id);
        // Nothing is written to any article before this check.
        if (saved == null) return FeedParser.ParserListener.STATUS_NONE;
        String headImage = headImageAttr == null ? getText(element, headImageMarker) :
                getAttr(element, headImageMarker, headImageAttr);
        String content = getText(element, contentMarker);
        String html = getText(element, contentAltMarker);
        // When both content markers match, the main marker's text wins; the alt marker is only a
        // fallback.
        if (content != null) {
            html = content;
        }

        saved.putString(title, "title");
        saved.putString(headImage, "dedicated_head_image");
        saved.putString(link, "link");
        saved.putString(AppUtils.urlDirectory(baseUrl), "url_folder");
        saved.putString(guid, "guid");
        saved.setAbstract(getText(element, abstractMarker));

        String originalHash = saved.getNonEmptyString("hash");
        int status;
        String updated = null;
        // When the stored hash equals the MD5 of the new html, content and hash are left alone, no
        // update time is read and updated stays null for the listener.
        if (originalHash != null && originalHash.equals(AppUtils.md5Hex(html))) {
            status = FeedParser.ParserListener.STATUS_DONE;
        } else {
            saved.setContent(html);
            saved.putString(AppUtils.md5Hex(html), "hash");

            updated = timeAttr == null ? getText(element, timeMarker) :
                    getAttr(element, timeMarker, timeAttr);
            if (timeRegex != null && updated != null) {
                // matches() must cover the whole text, and DOTALL lets the pattern span line
                // breaks. The last group is kept: the regex "Posted (.*)" on "Posted yesterday"
                // yields "yesterday". A pattern with no groups keeps the whole match, and text
                // that doesn't match stays raw.
                Pattern pattern = Pattern.compile(timeRegex, Pattern.DOTALL);
                Matcher matcher = pattern.matcher(updated);
                if (matcher.matches()) {
                    updated = matcher.group(matcher.groupCount());
                }
            }
            status = originalHash == null ? FeedParser.ParserListener.STATUS_IDLE
                    : FeedParser.ParserListener.STATUS_RUNNING;
        }
        // These three are written in both branches, so they refresh even when the content is
        // unchanged.
        saved.putString(getText(element, footMarker), "foot");
        saved.putString(getText(element, authorMarker), "author");
        saved.putString(getText(element, copyrightMarker), "copyright");
        listener.onEntryParsed(feed, keys, saved, updated, status, index, count);
        return status;
    }

    /**
     * The expanded URL list is reversed, so pages are fetched from last to first.
     */
    protected List<String> splitInput(String input) {
        List<String> urls = AppUtils.expandRange(input, null);
        Collections.reverse(urls);
        return urls;
    }

    /**
     * A null return is treated as a failed page and reported through onPageFailed.
     */
    protected abstract org.jsoup.nodes.Document fetchPage(String url, String userAgent, int fetchType);

    protected void saveInfo(Storage.Feed feed, org.jsoup.nodes.Document document) {
        if (firstRun) {
            String title = getText(document, keys.getString(null,
                    Storage.Parser.ParserMarkers.TITLE_MARKER_KEY));
            listener.onFeedTitle(feed, keys, title);
            String imageUrl = getText(document, keys.getString(null,
                    Storage.Parser.ParserMarkers.IMAGE_URL_MARKER_KEY));
            listener.onFeedImage(feed, keys, imageUrl);
            String desc = getText(document, keys.getString(null,
                    Storage.Parser.ParserMarkers.DESCRIPTION_MARKER_KEY));
            listener.onFeedDescription(feed, keys, desc);
            String copyright = getText(document, keys.getString(null,
                    Storage.Parser.ParserMarkers.COPYRIGHT_MARKER_KEY));
            listener.onFeedCopyright(feed, keys, copyright);
            firstRun = false;
        }
    }

    protected void parseItems(Storage.Feed feed, org.jsoup.nodes.Document document, String baseUrl) {
        org.jsoup.select.Elements elements = document.select(keys.getString(null,
                Storage.Parser.ParserMarkers.ARTICLES_MARKER_KEY));
        // An empty selection parses nothing and sends no entry events.
        if (elements != null && elements.size() != 0) {
            int queueSize = elements.size();
            // parse items in reverse order
            for (int i = queueSize - 1; i >= 0; --i) {
                org.jsoup.nodes.Element item = elements.get(i);
                parseEntry(feed, item, baseUrl, queueSize - i, queueSize);
            }
        }
    }
}
