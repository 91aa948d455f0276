/*
 * Keeps the reader's data on disk: app settings, parsers, feeds with their articles, and a
 * browsing history file named side_history. Feeds, articles and parsers are ConfigFile objects.
 * Every way of reaching one goes through the shared static EntryCache, which maps each config file
 * path to a weak reference, so callers share one live object per path for as long as something
 * holds it. A feed's config sits under the files directory, but its articles sit under the cache
 * path in articles/<feed name>. That is why deleting a feed has to clear both places. Each article
 * keeps its images beside it, named by the MD5 of their URL.
 */
package holmium.marshalreader;

import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

class Storage {

    /**
     * Root for the settings file, the parser store, the feed store and the history file.
     */
    private static final File dataDir = new File(AppUtils.filesPath);

    final static Settings settings;
    final static ParserStore parsers;
    final static FeedStore feeds;

    private static final Storage instance;

    private static EntryCache entryCache;

    private Storage() {
    }

    static {
        // Any Throwable from the Settings constructor is logged with its second flag set. Since
        // the field is final, settings then stays null for the life of the process.
        Settings settings1;
        try {
            settings1 = new Settings(new File(dataDir, "setting"));
        } catch (Throwable e) {
            ErrorLog.logError(e, true);
            settings1 = null;
        }
        settings = settings1;//throws IOException=>null

        // These constructors only store a directory, so they cannot fail here. Neither store
        // touches entryCache until one of its methods is called.
        parsers = new ParserStore(new File(dataDir, "settings_parser"));
        feeds = new FeedStore(new File(dataDir, "feeds"));

        instance = new Storage();

        // Assigned after the stores and the instance, so no store method may run inside this
        // static block before this point.
        entryCache = new EntryCache();
    }

    public static Storage getInstance() {
        return instance;
    }

    /**
     * Built on the first call to getSideHistory. If the History constructor throws, this stays
     * null, that call returns null, and the next call tries again.
     */
    private History sideHistory = null;

    public History getSideHistory() {
        if (sideHistory == null)
            try {
                sideHistory = new History(new File(dataDir, "side_history"));
            } catch (IOException e) {
                ErrorLog.logError(e, true);
            }
        return sideHistory;
    }

    public ParserStore getParserStore() {
        return parsers;
    }

    public FeedStore getFeedStore() {
        return feeds;
    }

    /**
     * Holds one subdirectory of dir per feed. Every Feed it hands out comes from entryCache, so
     * two callers asking for the same directory get the same object.
     */
    static class FeedStore {

        File dir;

        private FeedStore(File dir) {
            this.dir = dir;
        }

        /**
         * Passes lazy=false to the cache, so the returned feed, whether new or already cached, is
         * reloaded from disk. An IOException from the Feed constructor is logged and gives null.
         */
        private Feed loadFeed(File file) {
            try {
                return entryCache.cache(new Feed(file, true), false);
            } catch (IOException e) {
                ErrorLog.logError(e, true);
                return null;
            }
        }

        /**
         * The new feed's directory name comes from AppUtils.createUniqueFile, so it never collides
         * with an existing feed.
         */
        public Feed createFeed() {
            return loadFeed(AppUtils.createUniqueFile(dir));
        }

        /**
         * Refuses any name that already exists on disk, file or directory, and returns null. For
         * reaching an existing feed, getFeedNamed is the path.
         */
        public Feed newFeedNamed(String name) {
            File file = new File(dir, name);
            if (file.exists())
                return null;
            return loadFeed(file);
        }

        /**
         * A null url creates nothing. Otherwise the feed gets the url, the title (which may be
         * null) and the auto-detect parser value, and it is saved before it is returned.
         */
        public Feed addFeed(String url, String title) {
            if (url == null)
                return null;

            Feed feed = createFeed();
            if (feed == null)
                return null;

            feed.putString(url, Feed.URL_KEY);
            feed.putString(title, Feed.TITLE_KEY);
            feed.putString("INTERNAL:AUTO", Feed.PARSER_KEY);
            feed.save();
            return feed;
        }

        /**
         * Only an existing directory yields a feed; anything else gives null. With lazy false the
         * feed is reloaded even when it was already cached.
         */
        public Feed getFeedNamed(String name, boolean lazy) {
            File file = new File(dir, name);
            if (file.isDirectory())
                try {
                    return entryCache.cache(new Feed(file, true), lazy);
                } catch (IOException e) {
                    ErrorLog.logError(e, false);
                }
            return null;
        }

        //context can be null
        public String importOpml(String path, androidx.appcompat.app.AppCompatActivity context) {
            // The path argument goes to Jsoup.parse(String, String, Parser), which reads that
            // string as XML markup, not as a file name. The report in strBlr is only written when
            // context is non-null, so a null context always yields an empty string. That holds
            // even though feeds are still imported.
            StringBuilder strBlr = new StringBuilder();
            int numOfAdded = 0;

            if (path == null) {
                if (context != null)
                    strBlr.append(context.getString(R.string.cannot_open_file, "\n"));
            } else {
                //List of old feeds
                List<String> oldFeedUrls = getFeedUrls();
                org.jsoup.nodes.Document doc;
                try {
                    // Any failure here returns only the error text. In that case the closing total
                    // line is never appended.
                    doc = org.jsoup.Jsoup.parse(path, "",
                            org.jsoup.parser.Parser.xmlParser());
                } catch (Throwable e) {
                    if (context != null)
                        strBlr.append(context.getString(R.string.cannot_open_file, "\n"));
                    return strBlr.toString();
                }
                String url, title, text, type;
                // The selector keeps only outline elements that carry an xmlUrl attribute, so
                // grouping outlines without one are passed over. Their nested feed outlines are
                // still matched.
                for (org.jsoup.nodes.Element outline : doc.select("outline[xmlUrl]")) {
                    url = FeedParser.getAttribute(outline, "xmlUrl");
                    if (url == null)
                        continue;

                    if (context != null)
                        strBlr.append(url).append("\n");

                    //Check if this feed already exists
                    if (oldFeedUrls.contains(url)) {
                        if (context != null)
                            strBlr.append(context.getString(R.string.already_is)).append("\n\n");
                        continue;
                    }

                    title = FeedParser.getAttribute(outline, "title");
                    text = FeedParser.getAttribute(outline, "text");
                    // When there is no title attribute, the text attribute is used; if both are
                    // absent, no title is written.
                    if (title == null)
                        title = text;
                    type = FeedParser.getAttribute(outline, "type");

                    Feed feed = createFeed();
                    feed.putString(url, Feed.URL_KEY);
                    if (title != null)
                        feed.putString(title, Feed.TITLE_KEY);
                    //Auto detect
                    if (type == null) {
                        if (context != null)
                            strBlr.append(context.getString(R.string.no_type_specified)).append("\n");
                        feed.putString("INTERNAL:AUTO", Feed.PARSER_KEY);
                    } else if (type.equals("rss"))
                        feed.putString("INTERNAL:rss", Feed.PARSER_KEY);
                    else if (type.equals("atom"))
                        feed.putString("INTERNAL:atom", Feed.PARSER_KEY);
                    else {
                        if (context != null)
                            strBlr.append(context.getString(R.string.need_auto_detect, type)).append("\n");
                        feed.putString("INTERNAL:AUTO", Feed.PARSER_KEY);
                    }
                    if (context != null)
                        strBlr.append(context.getString(R.string.has_been_imported)).append("\n\n");
                    // Saved before the URL is recorded and counted, so the total counts only feeds
                    // that reached save.
                    feed.save();
                    oldFeedUrls.add(url);
                    ++numOfAdded;
                }
            }

            if (context != null)
                strBlr.append(context.getString(R.string.total_imported)).append(' ').append(numOfAdded).append(' ').
                        append(context.getString(R.string.count)).append("\n");
            return strBlr.toString();
        }

        public List<Feed> getFeeds(boolean lazy, FeedFilter filter) {
            // Orders feeds by ascending modifiedTime of each feed's file field, so the oldest come
            // first.
            Comparator cmpr = new Comparator() {
                public int compareByTime(Feed feed, Feed another) {
                    return Long.compare(feed.file.modifiedTime, another.file.modifiedTime);
                }

                @Override
                public int compare(Object a, Object b) {
                    return compareByTime((Feed) a, (Feed) b);
                }
            };
            List<Feed> feedList = new LinkedList<Feed>();

            // A null listing leaves the result empty. Only entries that listNonEmptyFiles returns
            // become feeds, and each is wrapped without checking that it is a directory.
            File[] files = AppUtils.listNonEmptyFiles(dir);
            if (files != null)
                for (File file : files) {
                    try {
                        Feed feed = entryCache.cache(new Feed(file, true), lazy);
                        // A feed is kept when there is no filter or when accept returns false, so
                        // the filter names the feeds to leave out.
                        if (feed != null && (filter == null || !filter.accept(feed))) {
                            feedList.add(feed);
                        }
                    } catch (IOException e) {
                        ErrorLog.logError(e, false);
                    }
                }
            Collections.sort(feedList, cmpr);
            return feedList;
        }

        public List<Article> getArticles(boolean lazy, boolean updateModifiedTime, boolean updateState,
                                         Feed.ArticleFilter filter) {
            // Sorts articles newest first. For example, timestamps 2000 and 1000 compare as -1, so
            // 2000 goes first, and equal timestamps give 0.
            Comparator cmpr = new Comparator() {
                public int compareByTime(Article article, Article another) {
                    long stamp1 = article.getTimestamp();
                    long stamp2 = another.getTimestamp();
                    if (stamp1 == stamp2)
                        return 0;
                    return stamp1 < stamp2 ? 1 : -1;
                }

                @Override
                public int compare(Object a, Object b) {
                    return compareByTime((Article) a, (Article) b);
                }
            };
            // The feeds themselves are always reloaded. The lazy flag only applies to each feed's
            // articles.
            List<Feed> feeds = getFeeds(false, null);
            List<Article> articleList = new ArrayList<Article>();
            for (Feed feed : feeds) {
                // Flags are passed through unchanged. With updateModifiedTime true, gathering also
                // deletes empty article directories in every feed.
                articleList.addAll(feed.getArticles(lazy, updateModifiedTime, updateState, filter));
            }
            Collections.sort(articleList, cmpr);
            return articleList;
        }

        /**
         * A null list means all feeds. The LinkedHashSet keeps the first-seen order across feeds
         * and drops repeats, and feeds without tags add nothing.
         */
        public Set<String> getTags(List<Feed> feeds) {
            if (feeds == null)
                feeds = getFeeds(false, null);
            Set<String> tags = new LinkedHashSet<String>();
            for (Feed feed : feeds) {
                Set<String> curTags = feed.getTags();
                if (curTags != null)
                    tags.addAll(curTags);
            }
            return tags;
        }

        public void removeOldArticles(List<Article> articles, int expireDays) {
            //Delete articles inserted more than expireDays ago
            if (articles == null)
                articles = getArticles(true, true, false, null);
            long now = System.currentTimeMillis();
            for (Article article : articles) {
                // The reload comes first so insert_time is read from disk. An article without
                // insert_time is aged by its timestamp instead.
                article.reload();
                // The limit is computed in long arithmetic. For 30 days it is 30 * 86400000 =
                // 2,592,000,000 ms, above the int range. With 0 days, any article inserted before
                // now is removed.
                if (now - article.getLong(article.getTimestamp(), "insert_time") >
                        expireDays * 86400000L)
                    synchronized (article) {
                        article.delete();
                    }
            }
        }

        /**
         * One entry per feed, in the oldest-first feed order. The returned list is a fresh
         * ArrayList, which importOpml then extends.
         */
        public List<String> getFeedUrls() {
            List<Feed> feeds = getFeeds(false, null);
            List<String> oldFeedUrls = new ArrayList<String>();
            for (int i = 0; i < feeds.size(); i++)
                oldFeedUrls.add(feeds.get(i).getNonEmptyString(Feed.URL_KEY));

            return oldFeedUrls;
        }

        /**
         * Implementations return true for feeds that getFeeds should leave out.
         */
        public interface FeedFilter {

            boolean accept(Feed feed);
        }

    }

    /**
     * A feed's config is feed_conf inside its own directory, while its articles live in a separate
     * cache folder named after that directory. Each key constant is read from the app's string
     * resources when the class loads, so an app context must already be available.
     */
    static class Feed extends ConfigFile {
        static final String TITLE_KEY = ContextHelper.getAppContext().getString(R.string.feed_title_key);
        static final String ORDER_KEY = ContextHelper.getAppContext().getString(R.string.feed_order_key);
        static final String ARTICLE_COUNT_KEY = ContextHelper.getAppContext().getString(R.string.feed_num_of_article_key);
        static final String READ_COUNT_KEY = ContextHelper.getAppContext().getString(R.string.feed_num_of_read_key);
        static final String URL_KEY = ContextHelper.getAppContext().getString(R.string.feed_url_key);
        static final String IMAGE_URL_KEY = ContextHelper.getAppContext().getString(R.string.feed_image_url_key);
        static final String DESCRIPTION_KEY = ContextHelper.getAppContext().getString(R.string.feed_description_key);
        static final String COPYRIGHT_KEY = ContextHelper.getAppContext().getString(R.string.feed_copyright_key);
        static final String PARSER_KEY = ContextHelper.getAppContext().getString(R.string.feed_parser_key);
        static final String TAGS_KEY = ContextHelper.getAppContext().getString(R.string.feed_tags_key);
        static final String TIME_OFFSET_KEY = ContextHelper.getAppContext().getString(R.string.feed_time_offset_key);
        static final String OPEN_LINK_KEY = ContextHelper.getAppContext().getString(R.string.feed_open_link_key);
        static final String USER_AGENT_KEY = ContextHelper.getAppContext().getString(R.string.feed_user_agent_key);
        static final String SHOWN_ON_HOME_KEY = ContextHelper.getAppContext().getString(R.string.feed_shown_on_home_key);
        static final String PROXY_KEY = ContextHelper.getAppContext().getString(R.string.feed_proxy_string_key);
        static final String ALLOW_TITLE_CHANGE_KEY = ContextHelper.getAppContext().getString(R.string.feed_allow_title_changing_key);

        File dir;
        private File articlesDir;

        /**
         * The flag is handed straight to the ConfigFile constructor. articlesDir is resolved on
         * first use by getArticlesDir.
         */
        private Feed(File file, boolean lazy) throws IOException {
            super(new File(file, "feed_conf"), lazy);

            dir = file;
            articlesDir = null;
        }

        /**
         * The stored parser value is looked up like any name. A value such as INTERNAL:AUTO yields
         * a parser only if a regular file with that name exists in the parser store; otherwise the
         * result is null.
         */
        public Parser getParser(boolean lazy) {
            return instance.getParserStore().loadParser(
                    getString(null, Feed.PARSER_KEY), lazy);
        }

        /**
         * An article is a subdirectory holding a text file, and plain files are skipped. The list
         * keeps listing order, so callers that need time order sort it, as FeedStore.getArticles
         * does.
         */
        public List<Article> getArticles(boolean lazy, boolean updateModifiedTime, boolean updateState, ArticleFilter filter) {
            List<Article> articleList = new LinkedList<Article>();
            File[] files = AppUtils.listNonEmptyFiles(getArticlesDir());
            if (files != null)
                for (File file : files) {
                    if (!file.isDirectory())
                        continue;
                    File cntFile = new File(file, "text");
                    if (cntFile.isFile()) {
                        try {
                            // A fresh Article is built for each directory, but cache returns the
                            // existing instance for that path when one is alive, and the fresh one
                            // is dropped.
                            Article article = new Article(file, this, true);
                            Article cached = entryCache.cache(article, lazy);
                            // As with FeedFilter, articles for which accept returns true are
                            // excluded.
                            if (cached != null && (filter == null || !filter.accept(this, cached))) {
                                if (updateState) {
                                    // The reload is needed because updateCollapsedState reads
                                    // lastStatus, which must come from disk and not from a
                                    // possibly stale cached copy.
                                    cached.reload();
                                    cached.updateCollapsedState();
                                }
                                articleList.add(cached);
                            }
                        } catch (IOException e) {
                            ErrorLog.logError(e, false);
                        }
                    } else if (updateModifiedTime) {
                        //remove article directories without content
                        try {
                            // Empty directories are deleted only when updateModifiedTime is true.
                            // purgeArticles passes false and leaves them in place.
                            FileUtils.deleteDirectory(file);
                        } catch (Exception e) {
                            ErrorLog.logError(e, false);
                        }
                    }
                }
            return articleList;
        }

        /**
         * Compares against the trimmed tags from getTags, so the tag must match one exactly.
         */
        public boolean hasTag(String tag) {
            Set<String> tags = getTags();
            return (tags != null && tags.contains(tag));
        }

        /**
         * A null index creates a fresh, uniquely named article directory. Any other string is
         * first passed through md5Hex to get the directory name.
         */
        public Article getArticle(String indexStrg) {
            // Because md5Hex gives the same name for the same input, repeated calls with one index
            // string reach one directory and, while it is alive, one cached Article. With
            // lazy=false in cache, that article is reloaded on every call.
            File articleDir;
            if (indexStrg == null)
                articleDir = AppUtils.createUniqueFile(getArticlesDir());
            else {
                String index = AppUtils.md5Hex(indexStrg);
                articleDir = new File(getArticlesDir(), index);
            }
            try {
                return entryCache.cache(new Article(articleDir, this, true), false);
            } catch (IOException e) {
                ErrorLog.logError(e, false);
                return null;
            }
        }

        /**
         * The feed directory's name also names the article folder under the cache path, which is
         * what ties the two together.
         */
        public String getName() {
            return dir.getName();
        }

        /**
         * Computed once and then reused. cachePath is joined without a separator of its own, so it
         * is expected to end in one.
         */
        public File getArticlesDir() {
            if (articlesDir == null) {
                String articlesPath = AppUtils.cachePath + "articles" + File.separatorChar + getName();
                articlesDir = new File(articlesPath);
            }
            return articlesDir;
        }

        /**
         * Tags are stored as one string split on '|' and trimmed. For example, "news | tech" gives
         * {news, tech}, while "a||b" gives a, an empty tag and b. With no stored value the result
         * is null, not an empty set.
         */
        public Set<String> getTags() {
            Set<String> tags = null;
            String rawTags = getNonEmptyString(TAGS_KEY);
            if (rawTags != null) {
                String[] array = rawTags.split("\\|");
                tags = new LinkedHashSet<String>(array.length);
                for (String tag : array) {
                    tags.add(tag.trim());
                }
            }
            return tags;
        }

        /**
         * Articles are loaded lazily and deleted one by one, and each deletion evicts that article
         * from the cache. The count returned is how many were found.
         */
        public int purgeArticles() {
            List<Article> articles = getArticles(true, false, false, null);
            for (Article a : articles) {
                a.delete();
            }
            return articles.size();
        }

        @Override
        public void delete() {
            if (isClosed())
                return;
            if (dir.exists()) {
                entryCache.evict(this);
                purgeArticles();
                super.delete();
                try {
                    FileUtils.deleteDirectory(dir);
                    FileUtils.deleteDirectory(getArticlesDir());
                } catch (IOException e) {
                    ErrorLog.logError(e, true);
                }
            }
        }

        /**
         * Implementations return true for articles that Feed.getArticles should skip.
         */
        public interface ArticleFilter {

            boolean accept(Feed parent, Article article);
        }

    }

    /**
     * Each article is a directory holding its config in text, optional content and abstract files,
     * and downloaded images named by the MD5 of their URL, each with a .mime file beside it.
     * Writes and deletion lock on the article itself.
     */
    static class Article extends ConfigFile {
        /**
         * withMarker appends this prefix and the article's config file path to a URL. The path
         * after it is the same key EntryCache uses, which is how fromUrl finds the owning article
         * again.
         */
        static final String MARKER_PREFIX = "_____marshal_reader_article_marker=";

        protected File dir;
        protected Feed feed;

        /**
         * The three slots that rewriteImages fills with the first images of the content, in
         * document order.
         */
        protected final static String[] headImgKey = {"head_image1", "head_image2", "head_image3"};

        private Article(File dir, Feed feed, boolean noCreate) throws IOException {
            super(new File(dir, "text"), noCreate);
            this.dir = dir;
            this.feed = feed;
        }

        public static boolean hasMarker(String url) {
            return url.contains(MARKER_PREFIX);
        }

        /**
         * Only finds an article that is still held in the cache; one that has been collected or
         * evicted gives null. Lookup uses lazy=false, so a found article is reloaded.
         */
        public static Article fromUrl(String url) {
            String s = extractMarkerValue(url);
            if (s != null) {
                Object a = entryCache.getCached(s, false);
                if (a instanceof Article)
                    return (Article) a;
            }
            return null;
        }

        public static String stripMarker(String url) {
            if (url.contains(MARKER_PREFIX))
                return url.substring(0, url.indexOf(MARKER_PREFIX));
            else
                return url;
        }

        /**
         * Everything after the first marker, which is the config path that withMarker appended.
         */
        private static String extractMarkerValue(String path) {
            if (hasMarker(path)) {
                return path.substring(path.indexOf(MARKER_PREFIX) + MARKER_PREFIX.length());
            }
            return null;
        }

        public File fetchImage(File destFile, String srcUrl) {
            if (isClosed())
                return null;
            if (destFile.exists())
                return destFile;
            if (srcUrl == null)
                return null;

            // Decodes the Base64 text after the first comma and writes it straight to the
            // destination. This path writes no .mime file, so getMimeType returns null for such
            // images.
            if (srcUrl.startsWith("data:image")) { //Base64 data URI
                byte[] data = org.apache.commons.codec.binary.Base64.decodeBase64(srcUrl.substring(srcUrl.indexOf(',') + 1));
                try {
                    FileUtils.writeByteArrayToFile(destFile, data);
                    return destFile;
                } catch (Exception e) {
                    ErrorLog.logError(e, false);
                    return null;
                }
            }

            if (srcUrl.startsWith("file://"))
                return null;
            // Relative URLs can only be fetched when the article has a url_folder to resolve them
            // against; without one the image is skipped.
            if (!srcUrl.startsWith("http://") && !srcUrl.startsWith("https://")) {
                String rawUrl = getNonEmptyString("url_folder");
                if (rawUrl != null)
                    srcUrl = AppUtils.resolveUrl(srcUrl, rawUrl);
                else
                    return null;
            }

            File tmpFile;
            File mimeFile;
            // One temp file receives the body and the other is passed to downloadToFile as the
            // place for the MIME type. Both are later moved next to the destination.
            try {
                tmpFile = File.createTempFile("marshal", "reader");
                mimeFile = File.createTempFile("marshal", "reader");
            } catch (Throwable e) {
                ErrorLog.logError(e, false);
                tmpFile = null;
                mimeFile = null;
            }

            // A negative download result counts as failure and both temp files are removed.
            if (tmpFile == null || AppUtils.downloadToFile(srcUrl, tmpFile, feed.getNonEmptyString(Feed.USER_AGENT_KEY), mimeFile, null) < 0) {
                if (tmpFile != null)
                    tmpFile.delete();
                if (mimeFile != null)
                    mimeFile.delete();
                return null;
            }

            try {
                // Both moves run under the article lock, which getMimeType also takes, so it never
                // runs between them. commons-io moveFile throws when the target already exists. If
                // another fetch placed the image first, this one logs, deletes its temp files and
                // returns null.
                synchronized (this) {
                    FileUtils.moveFile(tmpFile, destFile);
                    FileUtils.moveFile(mimeFile, new File(destFile.getAbsolutePath() + ".mime"));
                }
            } catch (Throwable e) {
                ErrorLog.logError(e, false);
                tmpFile.delete();
                mimeFile.delete();
                return null;
            }
            return destFile;
        }

        /**
         * Reads the .mime file written beside a downloaded image. Images that were never
         * downloaded, or that came from data URIs, have none and give null.
         */
        public String getMimeType(File file) {
            synchronized (this) {
                File mime = new File(file.getAbsolutePath() + ".mime");
                if (mime.isFile())
                    return AppUtils.readFileText(mime);
                return null;
            }
        }

        /**
         * With a summary already cached, the combiner runs at once on the caller's thread.
         * Otherwise getSummary runs on an AsyncTask worker thread, and the combiner runs in
         * onPostExecute on the main thread. In both cases it gets a one-element array, whose
         * element is null when there is no abstract or content.
         */
        public void loadSummaryAsync(final AppUtils.Combiner<String> combiner) {
            if (cachedSummary == null) {
                class Loader extends AsyncTask<Void, Void, Void> {
                    protected Void doInBackground(Void... v) {
                        Article.this.getSummary();
                        return null;
                    }

                    protected void onPostExecute(Void v) {
                        String[] arr = {cachedSummary};
                        combiner.combine(arr);
                    }
                }
                Loader loader = new Loader();
                loader.execute();
            } else {
                String[] arr = {cachedSummary};
                combiner.combine(arr);
            }
        }

        /**
         * The head image is handled first. A null s means the stored content is used, and with no
         * content nothing else happens. The rewritten HTML replaces the content and the config is
         * saved.
         */
        public void rewriteImages(String s, boolean fetchImage) {
            prepareHeadImage(fetchImage);
            if (s == null) {
                s = getContent();
                if (s == null)
                    return;
            }

            org.jsoup.nodes.Document contentDoc = org.jsoup.Jsoup.parse(s);
            // Counts the filled head image slots. It only advances when a slot is written, so at
            // most headImgKey.length slots are set.
            int i = 0;
            for (org.jsoup.nodes.Element img : contentDoc.select("img")) {
                // A rewritten image keeps its real URL in data-src; src is then the placeholder.
                String url = img.hasAttr("data-src") ? img.attr("data-src") : FeedParser.getImageUrl(img);
                if (url != null && !url.startsWith("file://")) {
                    url = stripMarker(url);
                    File imgFile = getImageFile(url);
                    // The && short-circuits, so nothing is downloaded when fetchImage is false. A
                    // failed download falls to the marked remote URL just like a skipped one.
                    if (fetchImage && fetchImage(imgFile, url) != null) {
                        url = "file://" + imgFile.getAbsolutePath();
                        img.attr("data-src", url);
                        if (i < headImgKey.length) {
                            putString(url, headImgKey[i++]);
                        }
                    } else {
                        img.attr("data-src", withMarker(url));
                        if (i < headImgKey.length) {
                            putString(withMarker(url), headImgKey[i++]);
                        }
                    }
                    // src is replaced in every rewritten branch, so the only real address left in
                    // the stored HTML is in data-src.
                    img.attr("src", "file:///android_asset/placeholder.png");
                } else if (url != null && i < headImgKey.length) {
                    // An image already cached locally keeps its slot.
                    putString(url, headImgKey[i++]);
                }
            }
            // Script and style elements are dropped before the content is stored.
            for (org.jsoup.nodes.Element element : contentDoc.select("script, style")) {
                element.remove();
            }
            String finalContent = contentDoc.html();
            setContent(finalContent);
            save();
        }

        /**
         * A dedicated head image that is already local is left unchanged. When fetching, the value
         * is replaced only on a successful download; otherwise the remote URL just gets this
         * article's marker.
         */
        public void prepareHeadImage(boolean fetchImage) {
            synchronized (this) {
                String url = getNonEmptyString("dedicated_head_image");
                if (url != null) {
                    if (url.startsWith("file://"))
                        return;
                    if (fetchImage) {
                        File imgFile = fetchImageFile(url);
                        if (imgFile != null)
                            putString("file://" + imgFile.getAbsolutePath(), "dedicated_head_image");
                    } else
                        putString(withMarker(url), "dedicated_head_image");
                }
            }
        }

        /**
         * A separate content file wins. Without one, a content value held in the article's config
         * is used instead.
         */
        public String getContent() {
            File contentFile = new File(dir, "content");
            if (contentFile.isFile())
                try {
                    return new StoredFile(contentFile).readTextOr(null);
                } catch (IOException e) {
                    ErrorLog.logError(e, false);
                }
            return getNonEmptyString("content");
        }

        /**
         * The dedicated head image wins over the numbered ones, and a null key means head_image1.
         * When unmarked is true, the marker is removed; otherwise it is added.
         */
        public String getHeadImage(String imgKey, boolean unmarked) {
            // Relative values are resolved against url_folder, and without url_folder the result
            // is null. Absolute http, https and file URLs are used as they are before the marker
            // is added or stripped.
            String fetchedImage = getNonEmptyString("dedicated_head_image");
            if (fetchedImage == null) {
                fetchedImage = getNonEmptyString(imgKey == null ? "head_image1" : imgKey);
                if (fetchedImage == null)
                    return null;
            }
            if (!fetchedImage.startsWith("http://") && !fetchedImage.startsWith("https://")&&!fetchedImage.startsWith("file://")) {
                String rawUrl = getNonEmptyString("url_folder");
                if (rawUrl != null)
                    fetchedImage = AppUtils.resolveUrl(fetchedImage, rawUrl);
                else
                    return null;
            }
            return unmarked ? stripMarker(fetchedImage) : withMarker(fetchedImage);
        }

        /**
         * Sets collapsable once lastStatus is true and never clears it.
         */
        public void updateCollapsedState() {
            if (getBoolean(false, "lastStatus"))
                putBoolean(true, "collapsable");
        }

        /**
         * These three put overrides and remove take the article lock, so config changes cannot
         * interleave with prepareHeadImage or delete on another thread.
         */
        @Override
        public void putInt(int value, String... keys) {
            synchronized (this) {
                super.putInt(value, keys);
            }
        }

        @Override
        public void putString(String value, String... keys) {
            synchronized (this) {
                super.putString(value, keys);
            }
        }

        @Override
        public void putBoolean(boolean value, String... keys) {
            synchronized (this) {
                super.putBoolean(value, keys);
            }
        }

        /**
         * Counts only the separate content file, so content kept inside the config reports 0.
         */
        public long getContentSize() {
            File contentFile = new File(dir, "content");
            if (contentFile.isFile())
                return contentFile.length();
            return 0;
        }

        public String withMarker(String url) {
            if (!url.startsWith("file://") && !url.contains(MARKER_PREFIX)) {
                url += MARKER_PREFIX + getFilePath();
            }
            return url;
        }

        @Override
        public void save() {
            super.save();
        }

        /**
         * Per-instance summary. setAbstract sets it, and setContent clears it only when no
         * abstract file exists, since the abstract takes priority.
         */
        private String cachedSummary = null;

        /**
         * The abstract is used first, then the content. A null result is not cached, so later
         * calls try again.
         */
        public String getSummary() {
            if (cachedSummary == null) {
                cachedSummary = toPlainText(getAbstract());
                if (cachedSummary == null)
                    cachedSummary = toPlainText(getContent());
                if (cachedSummary == null)
                    return null;
                //cut after the ninth line break, at most 127 characters
                int n = org.apache.commons.lang3.StringUtils.ordinalIndexOf(cachedSummary, "\n", 9);
                if (n < 0 || ++n >= 127)
                    n = 127;
                if (cachedSummary.length() > n + 1)
                    cachedSummary = cachedSummary.substring(0, n) + '\u2026';
            }
            return cachedSummary;
        }

        /**
         * save runs first so the directory exists before the abstract file is written. Any
         * abstract value in the config is then removed so the file is the only copy.
         */
        public void setAbstract(String abs) {
            if (abs == null)
                return;

            try {
                save(); // create the article directory
                new StoredFile(new File(dir, "abstract")).writeText(abs);
            } catch (IOException e) {
                ErrorLog.logError(e, false);
            }
            cachedSummary = toPlainText(abs);
            remove("abstract");
        }

        /**
         * Callers strip the marker first, so the marked and unmarked forms of a URL share one
         * local file.
         */
        public File getImageFile(String imgUrl) {
            return new File(dir, AppUtils.md5Hex(imgUrl));
        }

        @Override
        public void remove(String... keys) {
            synchronized (this) {
                super.remove(keys);
            }
        }

        /**
         * Passing null as the source means only an existing local copy counts; a closed article
         * also gives false.
         */
        public boolean hasCachedImage(String url) {
            synchronized (this) {
                return fetchImage(getImageFile(stripMarker(url)), null) != null;
            }
        }

        /**
         * The local copy of an image of this article, or null when it has not been fetched. Never
         * downloads.
         */
        public File getCachedImage(String url) {
            synchronized (this) {
                return fetchImage(getImageFile(stripMarker(url)), null);
            }
        }

        /**
         * Cached once neither the head image nor any image of the content points at a remote copy.
         */
        public boolean isCached() {
            String headImage = getHeadImage(null, true);
            if (headImage != null && !headImage.startsWith("file://"))
                return false;
            String content = getContent();
            return content == null || !content.contains(MARKER_PREFIX);
        }

        /**
         * Adds the feed's time offset in minutes to the config's modified time. For example, an
         * offset of 120 adds 7,200,000 ms. A time that is not positive is logged and gives 0,
         * which sorts last in the newest-first article list.
         */
        public long getTimestamp() {
            long timestamp = super.getModifiedTime();
            if (timestamp > 0) {
                return timestamp + 60000 * getFeed().getInt(0, Feed.TIME_OFFSET_KEY);
            } else {
                ErrorLog.log("HERE!");
                return 0l;
            }
        }

        /**
         * Same lookup order as getContent: the abstract file first, then an abstract value in the
         * config.
         */
        public String getAbstract() {
            File abstractFile = new File(dir, "abstract");
            if (abstractFile.isFile())
                try {
                    return new StoredFile(abstractFile).readTextOr(null);
                } catch (IOException e) {
                    ErrorLog.logError(e, false);
                }
            return getNonEmptyString("abstract");
        }

        /**
         * A null value is ignored. Otherwise the text goes to the content file and the config's
         * content key is removed. The cached summary is dropped only when it may have come from
         * the content, meaning there is no abstract file.
         */
        public void setContent(String newContent) {
            if (newContent == null)
                return;

            try {
                save(); // create the article directory
                new StoredFile(new File(dir, "content")).writeText(newContent);
            } catch (IOException e) {
                ErrorLog.logError(e, false);
            }
            if (!new File(dir, "abstract").isFile())
                cachedSummary = null;
            remove("content");
        }

        public Feed getFeed() {
            return feed;
        }

        /**
         * Strips the marker before naming the local file, then downloads only if that file does
         * not exist yet.
         */
        public File fetchImageFile(String url) {
            if (url != null) {
                url = stripMarker(url);
                return fetchImage(getImageFile(url), url);
            }
            return null;
        }

        /**
         * Uses compact HTML mode from Android N on. Object placeholder characters become line
         * breaks and carriage returns are removed. Whitespace-only lines and runs of three or more
         * breaks collapse to one blank line, so "a\n \n\n\nb" becomes "a\n\nb".
         */
        protected String toPlainText(String string) {
            if (string != null) {
                Spanned spanned;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                    spanned = Html.fromHtml(string);
                else
                    spanned = Html.fromHtml(string, Html.FROM_HTML_MODE_COMPACT);

                //object placeholders become line breaks, blank runs collapse
                return spanned.toString().replace('\uFFFC', '\n').replace("\r", "").
                        replaceAll("\n\\s+\n", "\n\n").replaceAll("\n{3,}", "\n\n").trim();
            } else
                return null;
        }

        @Override
        public void delete() {
            synchronized (this) {
                if (isClosed())
                    return;
                entryCache.evict(this);
                super.delete();
                try {
                    FileUtils.deleteDirectory(dir);
                } catch (IOException e) {
                    ErrorLog.logError(e, true);
                }
            }
        }

    }

    /**
     * Unlike a feed, each parser's config is the store entry itself. loadParser and listParsers
     * read existing entries, while getParser creates or reserves them.
     */
    static class ParserStore {

        File dir;

        private ParserStore(File dir) {
            this.dir = dir;
        }

        public Parser createParser() {
            return getParser(null);
        }

        /**
         * The original's JSON is deep-copied through its string form. initMarkers must run after
         * root is replaced so the markers wrap the copy's conf object. A name "Default" becomes
         * "Default (copy)", and a missing name gives " (copy)". If copying fails, the result is
         * null.
         */
        public Parser duplicateParser(Parser original) {
            Parser parser = createParser();
            try {
                parser.root = new JSONObject(original.root.toString());
            } catch (Throwable e) {
                return null;
            }
            // The copy is marked as not imported, whatever the original said.
            parser.putString(original.getString("", Parser.NAME_KEY) + " (copy)", Parser.NAME_KEY);
            parser.putBoolean(false, "is_imported");
            parser.initMarkers();
            parser.save();
            return parser;
        }

        /**
         * With a null name, a fresh unique name is reserved. An existing non-directory with the
         * given name gives null.
         */
        public Parser getParser(String name) {
            // An existing entry that is not a directory blocks the name; with a null name a unique
            // name is reserved.
            File parserDir;
            if (name == null) {
                parserDir = AppUtils.reserveUniqueFile(dir);
            } else {
                parserDir = new File(dir, name);
                if (parserDir.exists() && !parserDir.isDirectory())
                    return null;
            }

            Parser parser;
            try {
                parser = entryCache.cache(new Parser(parserDir, true), false);
            } catch (IOException e) {
                ErrorLog.logError(e, true);
                return null;
            }

            // Every parser returned here gets the single-page XML type value. That includes an
            // existing one reached by name through findParser.
            parser.putString(ContextHelper.getAppContext().getString(R.string.parser_type_xml_single_page_value), Parser.TYPE_KEY);
            return parser;
        }

        /**
         * Only an existing regular file counts, and a null name gives null. With lazy false the
         * parser is reloaded even when already cached.
         */
        public Parser loadParser(String name, boolean lazy) {
            if (name == null)
                return null;
            File parserDir = new File(dir, name);
            if (parserDir.isFile()) {
                try {
                    return entryCache.cache(new Parser(parserDir, true), lazy);
                } catch (IOException e) {
                    ErrorLog.logError(e, false);
                }
            }
            return null;
        }

        public List<Parser> listParsers(boolean lazy) {
            // Oldest first by the modifiedTime of each parser's file field, matching the order of
            // FeedStore.getFeeds.
            Comparator cmpr = new Comparator() {
                public int compareByTime(Parser parser, Parser another) {
                    return Long.compare(parser.file.modifiedTime, another.file.modifiedTime);
                }

                @Override
                public int compare(Object a, Object b) {
                    return compareByTime((Parser) a, (Parser) b);
                }
            };
            List<Parser> parserList = new LinkedList<Parser>();

            File[] files = AppUtils.listNonEmptyFiles(dir);
            if (files != null)
                for (File file : files) {
                    try {
                        Parser parser = entryCache.cache(new Parser(file, true), lazy);
                        if (parser != null) {
                            parserList.add(parser);
                        }
                    } catch (IOException e) {
                        ErrorLog.logError(e, false);
                    }
                }
            Collections.sort(parserList, cmpr);
            return parserList;
        }

        /**
         * An existing parser file is preferred. Otherwise getParser is tried, which can create an
         * entry under that name.
         */
        public Parser findParser(String name, boolean lazy) {
            Parser ret = loadParser(name, lazy);
            if (ret != null)
                return ret;
            return getParser(name);
        }

    }

    /**
     * Config is read from the store entry itself. markers wraps the conf object of the JSON root
     * and stays null for a lazily built parser until ensureLoaded runs.
     */
    static class Parser extends ConfigFile {

        public static final String NAME_KEY = ContextHelper.getAppContext().getString(R.string.parser_literal_name_key);
        public static final String DESCRIPTION_KEY = ContextHelper.getAppContext().getString(R.string.parser_description_key);
        public static final String TYPE_KEY = ContextHelper.getAppContext().getString(R.string.parser_type_key);
        public static final String URL_MASK_KEY = ContextHelper.getAppContext().getString(R.string.parser_url_mask_key);

        private ParserMarkers markers;

        /**
         * A parser built with lazy false gets its markers at once.
         */
        private Parser(File dir, boolean lazy) throws IOException {
            super(dir, lazy);
            if (!lazy)
                ensureLoaded();
            else
                markers = null;
        }

        private void ensureLoaded() {
            if (markers == null)
                initMarkers();
        }

        /**
         * ensureLoaded builds markers only when they are still null, so an existing markers object
         * is kept across reloads.
         */
        @Override
        public void reload() {
            super.reload();
            ensureLoaded();
        }

        /**
         * The name of the parser's own file on disk.
         */
        public String getName() {
            return file.file.getName();
        }

        /**
         * Reloads from disk on each call before returning the markers.
         */
        public ParserMarkers getMarkers() {
            reload();
            return markers;
        }

        /**
         * ensureObject makes sure conf exists, so the markers always wrap a real object.
         */
        public void initMarkers() {
            ensureObject("conf");
            markers = new ParserMarkers(getObject("conf"));
        }

        /**
         * A closed parser, or one whose file is already gone, is left alone. Otherwise it is
         * evicted from the cache before its config is deleted.
         */
        @Override
        public void delete() {
            if (isClosed())
                return;
            if (file.file.exists()) {
                entryCache.evict(this);
                super.delete();
            }
        }

        /**
         * Settings view over a parser's conf object. Each key constant is read from string
         * resources when the class loads.
         */
        static class ParserMarkers extends JsonSettings {

            public static final String TITLE_MARKER_KEY = ContextHelper.getAppContext().getString(R.string.feed_title_marker_key);
            public static final String IMAGE_URL_MARKER_KEY = ContextHelper.getAppContext().getString(R.string.feed_image_url_marker_key);
            public static final String DESCRIPTION_MARKER_KEY = ContextHelper.getAppContext().getString(R.string.feed_description_marker_key);
            public static final String COPYRIGHT_MARKER_KEY = ContextHelper.getAppContext().getString(R.string.feed_copyright_marker_key);
            public static final String ARTICLES_MARKER_KEY = ContextHelper.getAppContext().getString(R.string.articles_marker_key);
            public static final String ARTICLE_TITLE_MARKER_KEY = ContextHelper.getAppContext().getString(R.string.article_title_marker_key);
            public static final String ARTICLE_HEAD_IMAGE_MARKER_KEY = ContextHelper.getAppContext().getString(R.string.article_dedicated_head_image_marker_key);
            public static final String ARTICLE_HEAD_IMAGE_ATTR_KEY = ContextHelper.getAppContext().getString(R.string.article_dedicated_head_image_attr_key);
            public static final String ARTICLE_LINK_MARKER_KEY = ContextHelper.getAppContext().getString(R.string.article_link_marker_key);
            public static final String ARTICLE_LINK_ATTR_KEY = ContextHelper.getAppContext().getString(R.string.article_link_attr_key);
            public static final String ARTICLE_GUID_MARKER_KEY = ContextHelper.getAppContext().getString(R.string.article_guid_marker_key);
            public static final String ARTICLE_ABSTRACT_MARKER_KEY = ContextHelper.getAppContext().getString(R.string.article_abstract_marker_key);
            public static final String ARTICLE_CONTENT_MARKER_KEY = ContextHelper.getAppContext().getString(R.string.article_content_marker_key);
            public static final String ARTICLE_CONTENT_ALT_MARKER_KEY = ContextHelper.getAppContext().getString(R.string.article_content_alternative_marker_key);
            public static final String ARTICLE_FOOT_MARKER_KEY = ContextHelper.getAppContext().getString(R.string.article_foot_marker_key);
            public static final String ARTICLE_AUTHOR_MARKER_KEY = ContextHelper.getAppContext().getString(R.string.article_author_marker_key);
            public static final String ARTICLE_AUTHOR_COPYRIGHT_KEY = ContextHelper.getAppContext().getString(R.string.article_author_copyright_key);
            public static final String ARTICLE_UPDATE_TIME_MARKER_KEY = ContextHelper.getAppContext().getString(R.string.article_update_time_marker_key);
            public static final String ARTICLE_UPDATE_TIME_ATTR_KEY = ContextHelper.getAppContext().getString(R.string.article_update_time_attr_key);
            public static final String ARTICLE_UPDATE_TIME_REGEX_KEY = ContextHelper.getAppContext().getString(R.string.article_update_time_regex_key);
            public static final String ARTICLE_UPDATE_TIME_FORMAT_KEY = ContextHelper.getAppContext().getString(R.string.article_update_time_format_key);

            private ParserMarkers(JSONObject obj) {
                super(obj);
            }
        }
    }

    /**
     * History list kept in side_history under the name history. Entries are dropped with
     * markDeleted rather than removed in place.
     */
    public static class History extends JsonCache {

        private History(File jsonFile) throws IOException {
            super("history", jsonFile, false);
        }

        /**
         * Scans from the end, so the most recent matching index is returned, or -1 if none
         * matches. Entries that getHistoryEntry cannot read are skipped.
         */
        public int indexOfUrl(String url) {
            int len = load();
            for (int index = len - 1; index >= 0; index--) {
                HistoryEntry entry = getHistoryEntry(index);
                if (entry != null && entry.url.equals(url))
                    return index;
            }
            return -1;
        }

        /**
         * A revisited URL is moved to the end instead of being stored twice. Once more than 200
         * entries are present, the one 201 places back is marked deleted to make room.
         */
        public void addEntry(String url, String title) {
            // For example, with 250 entries present, the entry at index 49 is marked deleted
            // before the new one is added.
            int i = indexOfUrl(url);
            if (i >= 0) {
                markDeleted(i);
            }
            Map<String, Object> map = new HashMap<String, Object>();
            int len = load();
            if (len > 200) {
                markDeleted(len - 201);
            }
            map.put("url", url);
            map.put("title", title);
            addEntry(map);
        }

        /**
         * url is required; an entry without it is marked deleted, logged and returned as null.
         * title is optional and defaults to null.
         */
        public HistoryEntry getHistoryEntry(int index) {
            JSONObject obj = getEntry(index);
            if (obj != null) {
                try {
                    return new HistoryEntry(
                            obj.getString("url"), obj.optString("title", null));
                } catch (JSONException e) {
                    markDeleted(index);
                    ErrorLog.logError(e, false);
                }
            }
            return null;
        }

        /**
         * Simply returns size(); nothing is read from disk here.
         */
        public int load() {
            return size();
        }

        /**
         * Plain holder for one history entry's URL and title.
         */
        public static class HistoryEntry {

            String url, title;

            private HistoryEntry(String url, String title) {
                this.url = url;
                this.title = title;
            }

        }

    }

    /**
     * App-wide settings stored in dataDir/setting. Keys marked triple hold the always value, the
     * smart value or something else, which means off.
     */
    static class Settings extends ConfigFile {

        public static final String BACKGROUND_REFRESH_STRATEGY_KEY = ContextHelper.getAppContext().getString(R.string.main_background_refresh_strategy_key); // triple
        public static final String BACKGROUND_REFRESH_INTERVAL_KEY = ContextHelper.getAppContext().getString(R.string.main_background_refresh_interval_key);
        public static final String IMAGE_LOAD_STRATEGY_KEY = ContextHelper.getAppContext().getString(R.string.main_image_load_strategy_key); // triple
        public static final String IMAGE_PRE_CACHE_STRATEGY_KEY = ContextHelper.getAppContext().getString(R.string.main_image_pre_cache_strategy_key); // triple
        public static final String ARTICLE_EXPIRE_DAYS_KEY = ContextHelper.getAppContext().getString(R.string.main_article_expire_days_key);
        public static final String EXTERNAL_PAGES_IMAGE_KEY = ContextHelper.getAppContext().getString(R.string.main_external_pages_image_on_off_key);
        public static final String REFRESH_AT_STARTUP_KEY = ContextHelper.getAppContext().getString(R.string.main_refresh_at_startup_key);
        public static final String REFRESH_ONLY_SELECTED_KEY = ContextHelper.getAppContext().getString(R.string.main_refresh_only_selected_key);
        public static final String EXTERNAL_PAGES_JS_KEY = ContextHelper.getAppContext().getString(R.string.main_external_pages_js_on_off_key);
        public static final String USE_SIDE_BROWSER_KEY = ContextHelper.getAppContext().getString(R.string.main_use_side_browser_key);
        public static final String BROWSER_PREFERENCE_KEY = ContextHelper.getAppContext().getString(R.string.main_browser_preference_key);
        public static final String EXTERNAL_INJECTED_JS_KEY = ContextHelper.getAppContext().getString(R.string.main_external_injected_js_key);
        public static final String SHOW_EXTRACT_KEY = ContextHelper.getAppContext().getString(R.string.main_show_extract_key);
        public static final String COLLAPSE_READ_KEY = ContextHelper.getAppContext().getString(R.string.main_collapse_read_key);
        public static final String MARK_READ_AUTO_KEY = ContextHelper.getAppContext().getString(R.string.main_mark_read_auto_key);
        public static final String SEARCH_ENGINE1_NAME_KEY = ContextHelper.getAppContext().getString(R.string.main_search_engine1_name_key);
        public static final String SEARCH_ENGINE1_PREFIX_KEY = ContextHelper.getAppContext().getString(R.string.main_search_engine1_prefix_key);
        public static final String SEARCH_ENGINE2_NAME_KEY = ContextHelper.getAppContext().getString(R.string.main_search_engine2_name_key);
        public static final String SEARCH_ENGINE2_PREFIX_KEY = ContextHelper.getAppContext().getString(R.string.main_search_engine2_prefix_key);

        private Settings(File dir) throws IOException {
            super(dir, false);
        }

        public boolean shouldLoadImage(String url, Article article) {
            String always = ContextHelper.getAppContext().getString(R.string.triple_always_value);
            String smart = ContextHelper.getAppContext().getString(R.string.triple_smart_value);
            String result = getString("", Settings.IMAGE_LOAD_STRATEGY_KEY);
            if (result.equals(always))
                return true;
            if (result.equals(smart)) {
                if (url != null && url.startsWith("file://"))
                    return true;
                if (url != null && article != null && article.hasCachedImage(url))
                    return true;
                return WifiConnectivityReceiver.isConnected();
            }
            return false;
        }

        /**
         * Reads Storage.settings, not this instance. The always value gives true, the smart value
         * gives true only while connected over Wi-Fi, and anything else gives false.
         */
        public boolean isBackgroundRefreshEnabled() {
            String always = ContextHelper.getAppContext().getString(R.string.triple_always_value);
            String smart = ContextHelper.getAppContext().getString(R.string.triple_smart_value);
            String result = Storage.settings.getString("", Settings.BACKGROUND_REFRESH_STRATEGY_KEY);
            if (result.equals(always))
                return true;
            if (result.equals(smart))
                return WifiConnectivityReceiver.isConnected();
            return false;
        }

        /**
         * Same three-way rule as background refresh, applied to image pre-caching.
         */
        public boolean isImagePreCacheEnabled() {
            String always = ContextHelper.getAppContext().getString(R.string.triple_always_value);
            String smart = ContextHelper.getAppContext().getString(R.string.triple_smart_value);
            String result = Storage.settings.getString("", Settings.IMAGE_PRE_CACHE_STRATEGY_KEY);
            if (result.equals(always))
                return true;
            if (result.equals(smart))
                return WifiConnectivityReceiver.isConnected();
            return false;
        }

        /**
         * The system default value and an unset preference both give null, so callers get either a
         * specific browser value or null.
         */
        public String getBrowserPreference() {
            String system_default = ContextHelper.getAppContext().getString(R.string.main_browser_preference_system_default_value);
            String pref = Storage.settings.getNonEmptyString(Settings.BROWSER_PREFERENCE_KEY);
            if (system_default.equals(pref))
                return null;
            return pref;
        }
    }

    /**
     * Weak references let entries be garbage-collected once no caller holds them. Cleared
     * references are removed lazily when getCached finds them.
     */
    private static class EntryCache {

        protected ConcurrentHashMap<String, WeakReference<ConfigFile>> entries
                = new ConcurrentHashMap<String, WeakReference<ConfigFile>>(16, 3.0f, 3);

        public EntryCache() {
        }

        /**
         * A null file path gives null and nothing is stored. When a live instance already exists,
         * it is returned and the passed entry is dropped. For example, two new Feed objects for
         * one directory both resolve to the first one cached.
         */
        public synchronized <T extends ConfigFile> T cache(T entry, boolean lazy) {
            String key = entry.getFilePath();

            if (key == null)
                return null;
            T cached = (T) getCached(key, lazy);
            if (cached == null) {
                // cache is synchronized, so two threads caching the same key at once share one
                // instance.
                entries.put(key, new WeakReference<ConfigFile>(entry));
                // Only newly stored entries are reloaded here; getCached has already reloaded an
                // existing one when lazy is false.
                if (!lazy)
                    entry.reload();
                return entry;
            } else
                return cached;

        }

        /**
         * Not synchronized; concurrency relies on the ConcurrentHashMap. With lazy false, every
         * hit reloads the entry from disk.
         */
        public ConfigFile getCached(String key, boolean lazy) {
            ConfigFile entry;
            if (key == null)
                return null;

            WeakReference<ConfigFile> cachedRef = entries.get(key);
            if (cachedRef == null)
                return null;
            entry = cachedRef.get();

            if (entry != null) {
                if (!lazy)
                    entry.reload();
            } else {
                // The object was collected, so its stale map slot is removed.
                entries.remove(key);
            }
            return entry;
        }

        /**
         * Removes only the map entry. Objects that callers already hold stay usable, and the next
         * cache call for that path stores a new object.
         */
        public void evict(ConfigFile entry) {
            evictKey(entry.getFilePath());
        }

        public void evictKey(String key) {
            entries.remove(key);
        }
    }
}
