/*
 * Entry parser whose fetchPage ignores the type argument and fetches every requested URL directly
 * with fetchDocument.
 */
package holmium.marshalreader;

/**
 * Parse an html page directly.
 */
class DirectPageParser extends EntryParser {
    DirectPageParser(Storage.Parser.ParserMarkers parser, FeedParser.ParserListener listener) {
        super(parser, listener);
    }

    @Override
    protected org.jsoup.nodes.Document fetchPage(String url, String userAgent, int type) {
        return fetchDocument(url, userAgent);
    }
}
