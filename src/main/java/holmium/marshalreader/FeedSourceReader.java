package holmium.marshalreader;

/** Entry parser that locates elements without using the item index. */
class FeedSourceReader extends EntryParser
{
    /** Creates a new parser. */
    FeedSourceReader(Storage.Parser.ParserMarkers parserProfile, FeedParser.ParserListener parserListener)
    {
        super(parserProfile, parserListener);
    }
    /** Finds the needed element, ignoring the index. */
    @Override
    protected org.jsoup.nodes.Document findItem(String selector, String attrName, int index)
    {
        // The index is ignored, so the first element matching the selector is returned.
        return fetchDocumentWithCharset(selector, attrName);
    }
}
