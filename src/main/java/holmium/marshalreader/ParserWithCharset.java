/*
 * Crawls like LinkCrawlParser but picks the fetch by type: 1 parses as XML, 2 parses as HTML
 * re-fetched in its declared charset, and any other type gives no page.
 */
package holmium.marshalreader;

import holmium.marshalreader.Storage.Parser;

class ParserWithCharset extends LinkCrawlParser {
    ParserWithCharset(Parser.ParserMarkers markers, ParserListener listener) {
        super(markers, listener);
    }
    @Override
    protected org.jsoup.nodes.Document fetchPage(String url, String userAgent, int fetchType) {
        if(fetchType == 1)
            return fetchDocument(url, userAgent);
        else if(fetchType == 2)
            return fetchDocumentWithCharset(url, userAgent);
        return null;
    }
}
