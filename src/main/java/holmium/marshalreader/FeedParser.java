/*
 * Base for the feed parsers: create picks a concrete parser from the stored parser type, and the
 * static helpers pull charsets, image links, text and attributes out of jsoup documents.
 * Subclasses implement parse and get pages through fetchDocument, which parses as XML, or
 * fetchDocumentWithCharset, which parses as HTML and may fetch again in a declared charset.
 * ParserListener's callbacks are all empty, so callers override only the events they need:
 * entries, failed pages and feed metadata.
 */
package holmium.marshalreader;

import holmium.marshalreader.Storage.Article;
import holmium.marshalreader.Storage.Feed;
import holmium.marshalreader.Storage.Parser;

public abstract class FeedParser {
    /**
     * The type is compared with string resource values, and an unknown type gives null.
     */
    static FeedParser create(Parser parser, ParserListener listener) {
        String type = parser.getNonEmptyString(Parser.TYPE_KEY);
        if(type.equals(ContextHelper.getAppContext().getString(R.string.parser_type_xml_single_page_value))){
            return new DirectPageParser(parser.getMarkers(), listener);
        } else if(type.equals(ContextHelper.getAppContext().getString(R.string.parser_type_paged_full_get_value))){
            return new FeedSourceReader(parser.getMarkers(), listener);
        } else if(type.equals(ContextHelper.getAppContext().getString(R.string.parser_type_paged_list_get_value))) {
            return new LinkCrawlParser(parser.getMarkers(), listener);
        } else if(type.equals(ContextHelper.getAppContext().getString(R.string.parser_type_xml_to_full_get_value)))
            return new ParserWithCharset(parser.getMarkers(), listener);
        return null;
    }
    /**
     * 从指定文档中寻找charset，若存在则返回，若不存在则返回null
     * @param doc 待查找的文档
     * @return 指定文档中的字符编码
     */
    static String getCharset(org.jsoup.nodes.Document doc) {
        // Reads the content of a meta http-equiv Content-Type tag and returns everything after
        // "charset="; for example, "text/html; charset=gbk" gives "gbk".
        String str = FeedParser.getAttr(doc, "meta[http-equiv*=\"Content-Type\"]", "content");
        if(str != null && str.contains("charset="))
            return str.substring(str.indexOf("charset=") + "charset=".length());
        return null;
    }
    /**
     * 从指定元素中寻找图片链接，若存在则返回，若不存在则返回null
     * @param e 待查找的元素
     * @return 图片链接
     */
    static String getImageUrl(org.jsoup.nodes.Element e) {
        if (e.hasAttr("src")) {
            return e.attr("src").trim();
        } else {
            for (org.jsoup.nodes.Attribute a : e.attributes().asList()) {
                String url = a.getValue().trim();
                if (url.startsWith("http://") || url.startsWith("https://"))
                    return url;
            }
        }
        return null;
    }
    /**
     * 从指定元素中获取指定子元素的文本数据，若文本数据中出现<code>&lt;</code>符号则采用html()代替text()
     * @param elem 待查找的元素
     * @param selector 子元素的选择器
     * @return 子元素的文本数据
     */
    static String getText(org.jsoup.nodes.Element elem, String selector){
        if(elem == null || selector == null) return null;
        org.jsoup.nodes.Element item = elem.selectFirst(selector);
        if(item == null) return null;
        String html = item.html(), text = item.text();
        // Content with markup is returned as HTML, so "<p>Hi</p>" keeps its tags; CDATA content
        // and plain text go through text().
        if(!html.startsWith("<![CDATA") && html.contains("<"))
            return html;
        return text;
    }
    static String getAttr(org.jsoup.nodes.Element elem, String selector, String key){
        if(elem == null || selector == null) return null;
        org.jsoup.nodes.Element item = elem.selectFirst(selector);
        if(item == null) return null;
        return FeedParser.getAttribute(item, key);
    }
    static String getAttribute(org.jsoup.nodes.Element item, String key) {
        String val = item.attr(key);
        // jsoup's attr gives an empty string for a missing key, so empty is mapped to null.
        // Callers cannot tell an empty value from a missing attribute.
        if(val != null && val.length() == 0) val = null;
        return val;
    }
    public abstract int parse(Feed feed, AppUtils.Condition condition);
    org.jsoup.nodes.Document fetchDocument(String url, String userAgent){
        StringBuilder baseUrl = new StringBuilder();
        // fetchText fills baseUrl, which is handed to jsoup as the base URI of the parsed
        // document.
        String xml = AppUtils.fetchText(url, userAgent, null, baseUrl);
        if(xml == null) return null;
        return org.jsoup.Jsoup.parse(xml, baseUrl.toString(), org.jsoup.parser.Parser.xmlParser());
    }
    org.jsoup.nodes.Document fetchDocumentWithCharset(String url, String userAgent){
        StringBuilder baseUrl = new StringBuilder();
        org.jsoup.nodes.Document doc;String xml,charset = null;
        // 若文档中声明了字符编码，则按该编码重新获取一次
        while (true) {
            // The first pass uses no charset. If the page declares one, the loop fetches again
            // with it and stops after that second parse, so there are at most two fetches.
            xml = AppUtils.fetchText(url, userAgent, charset, baseUrl);
            if (xml == null) return null;
            doc = org.jsoup.Jsoup.parse(xml, baseUrl.toString(), org.jsoup.parser.Parser.htmlParser());
            if (charset != null) break;
            charset = FeedParser.getCharset(doc);
            if (charset == null) break;
            // The second fetch goes to the address fetchText reported in baseUrl, not to the
            // original url.
            url = baseUrl.toString();
        }
        return doc;
    }
    static class ParserListener {
        public static int STATUS_NONE = -1;
        public static int STATUS_IDLE = 0;
        public static int STATUS_RUNNING = 1;
        public static int STATUS_DONE = 2;
        public void onEntryStart(Feed feed, Parser.ParserMarkers markers) {}
        public void onEntryParsed(Feed feed, Parser.ParserMarkers markers, Article article, String publishedDate, int status, int index, int total) {}
        public void onPageFailed(Feed feed, Parser.ParserMarkers markers, String url) {}
        public void onEntryEnd(Feed feed, Parser.ParserMarkers markers) {}
        public void onFeedTitle(Feed feed, Parser.ParserMarkers markers, String title) {}
        public void onFeedImage(Feed feed, Parser.ParserMarkers markers, String imageUrl) {}
        public void onFeedDescription(Feed feed, Parser.ParserMarkers markers, String description) {}
        public void onFeedCopyright(Feed feed, Parser.ParserMarkers markers, String copyright) {}
    }
}
