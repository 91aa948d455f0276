package holmium.marshalreader;

/** Entry parser that fetches each page in the charset the page declares. */
class FeedSourceReader extends EntryParser
{
    /** Creates a new parser. */
    FeedSourceReader(Storage.Parser.ParserMarkers parserProfile, FeedParser.ParserListener parserListener)
    {
        super(parserProfile, parserListener);
    }
    /** Fetches the page, ignoring the fetch type. */
    @Override
    protected org.jsoup.nodes.Document fetchPage(String url, String userAgent, int fetchType)
    {
        // The fetch type is ignored, so every page is refetched in its declared charset.
        return fetchDocumentWithCharset(url, userAgent);
    }
}
