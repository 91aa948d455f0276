/*
 * Refreshes a list of feeds one after another on a background thread and reports progress to an
 * optional RefreshListener. For each feed it uses the feed's own parser or, failing that,
 * auto-detects one. The parser then runs with a shared static listener that saves parsed articles
 * and writes a status line into the feed. One cancel check is passed into every parse so long
 * crawls stop between pages. It combines the keep-running flag, the auto-refresh setting and task
 * cancellation. A timed partial wake lock is held from onPreExecute until the task finishes or is
 * cancelled.
 */
package holmium.marshalreader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.util.LinkedList;
import java.util.List;

/**
* An asynchronous task to track the downloading and parsing of all feeds in
* the list.
 */
@SuppressLint("StaticFieldLeak")
public class RefreshTracker extends AsyncTask<Void, Storage.Article, Integer>
{
    /**
     * When false, the first cancel check cancels the task unless auto-refresh is enabled in
     * settings.
     */
    private boolean keepRunning;
    private RefreshListener callback;
    private PowerManager.WakeLock wakeLock;

    /**
     * ParserListAdapter reads this to block parser edits while isHeldBy(null) is true.
     */
    public static final AppUtils.TagLock refreshLock = new AppUtils.TagLock();
    private List<Storage.Feed> feeds;
    /**
     * Static, so its counters are shared by every instance. onEntryStart clears them at the start
     * of each feed, and onEntryEnd turns them into the feed's status.
     */
    private static final FeedParser.ParserListener progressListener =
            new FeedParser.ParserListener() {
        // Holds the total reported with the index-1 entry.
        private int entryCount = 0;
        // Set when a page of this feed could not be fetched, so an empty pass keeps the fail status.
        private boolean failed = false;
        private int newCount = 0;
        private long totalSize = 0;
        // The last fallback timestamp handed out, in seconds, so undated entries get strictly
        // increasing times.
        private long lastTime = 0;

        @Override
        public void onEntryStart(Storage.Feed feed, Storage.Parser.ParserMarkers parser) {
            entryCount = 0;
            failed = false;
            newCount = 0;
            totalSize = 0;
            lastTime = 0;
        }

        @Override
        public void onEntryEnd(Storage.Feed feed, Storage.Parser.ParserMarkers parser) {
            String status;
            Context context = ContextHelper.getAppContext();

            if (entryCount > 0) {
                if (newCount == 0) {
                    status = context.getString(R.string.settings_feed_last_status_success_no_new,
                            AppUtils.currentTimestamp());
                }
                else {
                    status = context.getString(R.string.settings_feed_last_status_success,
                            AppUtils.currentTimestamp(), newCount);
                }

                // Average content size per entry. For example, 3 entries with a combined size of
                // 600 give 200, which is below 256, so the short note is appended unless the feed
                // opens links.
                float avg = (float) totalSize / (float) entryCount;
                if (avg < 256f && !feed.getBoolean(false, Storage.Feed.OPEN_LINK_KEY)) {
                    status = status +
                            context.getString(R.string.settings_feed_last_status_short);
                }
            }
            else if (failed) {
                return;
            }
            else {
                status = context.getString(R.string.settings_feed_last_status_zero,
                        AppUtils.currentTimestamp());
            }

            feed.putString(status, "last_status");
            feed.save();
        }

        @Override
        public void onFeedTitle(Storage.Feed feed, Storage.Parser.ParserMarkers parser,
                                 String title) {
            // These handlers only put values into the feed; the values reach disk with the next
            // feed.save, such as the one in onEntryEnd. The title is replaced only while
            // ALLOW_TITLE_CHANGE_KEY is on, which is the default.
            if (feed.getBoolean(true, Storage.Feed.ALLOW_TITLE_CHANGE_KEY)) {
                feed.putString(title, Storage.Feed.TITLE_KEY);
            }
        }

        @Override
        public void onFeedImage(Storage.Feed feed, Storage.Parser.ParserMarkers parser,
                                   String imageUrl) {
            if (imageUrl == null) {
                return;
            }

            feed.putString(imageUrl, Storage.Feed.IMAGE_URL_KEY);
        }

        @Override
        public void onEntryParsed(Storage.Feed feed, Storage.Parser.ParserMarkers parser,
                                  Storage.Article item, String publishedDate, int status, int index,
                                  int total) {
            // Timestamps are assigned only to items whose status is not STATUS_DONE.
            if (status != STATUS_DONE) {
                long currentTime = System.currentTimeMillis();
                item.putLong(currentTime, "insert_time");

                // Works in whole seconds from here on, and the parsed time is also truncated to
                // seconds before use.
                currentTime = currentTime / 1000;
                long timestamp = 0;
                timestamp = AppUtils.parseTimeAny(
                        publishedDate,
                        parser.getNonEmptyString(Storage.Parser.ParserMarkers.
                                ARTICLE_UPDATE_TIME_FORMAT_KEY));
                timestamp = timestamp / 1000;

                if (timestamp >= 0) {
                    item.setModifiedTime(timestamp * 1000);
                }
                else {
                    // An undated entry takes the current second, bumped past lastTime when needed.
                    // With lastTime 1000 and the clock at 1000, the item gets 1001, which keeps
                    // order within a fast parse.
                    if (currentTime <= lastTime) {
                        currentTime = lastTime + 1;
                    }

                    item.setModifiedTime(currentTime * 1000);
                    lastTime = currentTime;
                }
            }

            // Every item is saved and counted toward totalSize whatever its status, but only
            // STATUS_IDLE items count as new.
            item.rewriteImages(null, false);
            item.save();

            if (index == 1) {
                entryCount = total;
            }

            totalSize += item.getContentSize();

            if (status == STATUS_IDLE) {
                newCount++;
            }
        }

        @Override
        public void onPageFailed(Storage.Feed feed, Storage.Parser.ParserMarkers parser,
                                 String url) {
            failed = true;
            // Marks the feed as failed with the current time and saves at once, since a pass such
            // as LinkCrawlParser's can end without onEntryEnd.
            feed.putString(ContextHelper.getAppContext().getString(
                    R.string.settings_feed_last_status_fail, AppUtils.currentTimestamp()),
                    "last_status");
            feed.save();
        }

        @Override
        public void onFeedDescription(Storage.Feed feed, Storage.Parser.ParserMarkers parser,
                                   String description) {
            feed.putString(description, Storage.Feed.DESCRIPTION_KEY);
        }

        @Override
        public void onFeedCopyright(Storage.Feed feed, Storage.Parser.ParserMarkers parser,
                                String value) {
            feed.putString(value, Storage.Feed.COPYRIGHT_KEY);
        }
    };
    /**
     * Returns false to stop work. When the task should not keep running and auto-refresh is off,
     * it first cancels the task itself.
     */
    private AppUtils.Condition cancelChecker = new AppUtils.Condition() {
        @Override
        public boolean check() {
            boolean kill = !keepRunning && !Storage.settings.isBackgroundRefreshEnabled();
            if (kill) {
                cancel(true);
                return false;
            }

            return !isCancelled();
        }
    };

    RefreshTracker(boolean keepRunningOnClose, RefreshListener callback) {
        this(keepRunningOnClose, callback, null);
    }

    RefreshTracker(boolean keepRunningOnClose, RefreshListener callback, List<Storage.Feed> feeds) {
        this.keepRunning = keepRunningOnClose;
        this.callback = callback;

        // Without an explicit list, the feed list held by FeedListAdapter after a reload is used.
        if (feeds != null) {
            this.feeds = feeds;
        }
        else {
            FeedListAdapter.loadFeeds();
            this.feeds = FeedListAdapter.feeds;
        }

        PowerManager powerManager = (PowerManager)
                ContextHelper.getAppContext().getSystemService(Context.POWER_SERVICE);
        // No wake lock is created if the power service is unavailable, and later code checks for
        // null.
        wakeLock = (powerManager != null) ? powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "MarshalReader:Refresh") : null;
    }

    /**
     * Candidates are parsers whose URL mask, as a regular expression, matches the whole feed URL.
     * A single candidate is returned at once, untested and not written to the feed. Otherwise the
     * candidates are trial-parsed first, then every other parser, and the first that yields an
     * entry is stored as the feed's parser. Cancellation at any step returns null.
     */
    private Storage.Parser findParser(Storage.Feed feed) {
        List<Storage.Parser> allParsers = Storage.getInstance().getParserStore().listParsers(false);
        List<Storage.Parser> matchedParsers = new LinkedList<Storage.Parser>();

        for (Storage.Parser p : allParsers) {
            String urlMask = p.getNonEmptyString(Storage.Parser.URL_MASK_KEY);
            if (urlMask != null) {
                String url = feed.getNonEmptyString(Storage.Feed.URL_KEY);
                if (url != null && url.matches(urlMask)) {
                    matchedParsers.add(p);
                }
            }
        }

        Storage.Parser parser = null;

        if (matchedParsers.size() == 1) {
            parser = matchedParsers.get(0);
            return parser;
        }

        for (Storage.Parser p : matchedParsers) {
            if (!cancelChecker.check()) {
                return null;
            }

            if (testParser(feed, p)) {
                parser = p;
                break;
            }
        }

        if (parser == null) {
            for (Storage.Parser p : allParsers) {
                if (!cancelChecker.check()) {
                    return null;
                }

                if (!matchedParsers.contains(p) && testParser(feed, p)) {
                    parser = p;
                    break;
                }
            }
        }

        if (parser != null) {
            feed.putString(parser.getName(), Storage.Feed.PARSER_KEY);
            feed.save();
        }

        return parser;
    }

    /**
     * Runs a full parse of the feed with a throwaway listener that only watches onEntryParsed.
     * matched is updated when an entry arrives with total above 0, and its value is the
     * answer. The entry's "hash" is dropped, so the real parse that follows dates and counts it.
     */
    private boolean testParser(Storage.Feed feed, Storage.Parser parser) {
        final org.apache.commons.lang3.mutable.MutableBoolean matched = new org.apache.commons.lang3.mutable.MutableBoolean(false);
        FeedParser.create(parser, new FeedParser.ParserListener() {
            @Override
            public void onEntryParsed(Storage.Feed feed, Storage.Parser.ParserMarkers parser,
                                      Storage.Article item,
                                      String publishedDate, int status, int index, int total) {
                item.remove("hash");
                if (total > 0 && matched.isFalse()) {
                    matched.setTrue();
                }
            }
        }).parse(feed, cancelChecker);
        return matched.isTrue();
    }

    private Integer refreshFeed(Storage.Feed feed) {
        int status;

        // Without a configured parser, the feed goes through auto-detection, which can trial-parse
        // it several times.
        Storage.Parser parser = feed.getParser(false);
        if (parser == null) {
            ErrorLog.log("No parser found for " + feed.getString("", Storage.Feed.TITLE_KEY)
                    + ". Will run auto detection.\n");
            parser = findParser(feed);
        }

        if (parser != null) {
            // The parser's return value is what doInBackground adds up; LinkCrawlParser, for one,
            // gives 1 or 0.
            status = FeedParser.create(parser, progressListener).parse(feed, cancelChecker);
        }
        else {
            feed.putString(ContextHelper.getAppContext().getString(
                    R.string.settings_feed_last_status_detection_fail,
                            AppUtils.currentTimestamp()),
                    "last_status");
            feed.save();
            status = 0;
        }

        return status;
    }

    /**
     * Refreshes the feeds in a background thread, so no UI methods should be used.
     * @param args For {@link AsyncTask}.
     * @return Sum of the results of refreshing each feed, or 0 on error.
     */
    @Override
    protected Integer doInBackground(Void... args)
    {
        try {
            Integer successCount = 0;
            FeedListAdapter.loadFeeds();

            for (Storage.Feed feed : feeds) {
                if (!cancelChecker.check()) {
                    return successCount;
                }

                Integer result = refreshFeed(feed);
                successCount += result;
                // Called with no articles after each feed, so reportProgress only tells the
                // callback that one more feed is done.
                publishProgress();
            }

            return successCount;
        }
        catch (Exception e) {
            // Cancellation returns the count reached so far, but an exception discards it and the
            // method returns 0.
            ErrorLog.logError(e, false);
        }

        return 0;
    }

    /**
     * For {@link AsyncTask}.
     * @param values For {@link AsyncTask}.
     */
    @Override
    protected void onProgressUpdate(Storage.Article... values) {
        reportProgress(values);
    }

    /**
     * For {@link AsyncTask}.
     * @param result For {@link AsyncTask}.
     */
    @Override
    protected void onPostExecute(Integer result) {
        finishRefresh(result);
    }

    /**
     * For {@link AsyncTask}.
     * @param result For {@link AsyncTask}.
     */
    @Override
    protected void onCancelled(Integer result) {
        finishCancelled(result);
    }

    /**
     * For {@link AsyncTask}.
     */
    @Override
    protected void onPreExecute()
    {
        if (wakeLock != null) {
            // The timeout caps how long the lock can be held if the task never reaches finish.
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
        }

        // The callback can veto the run. A false from start cancels the task, so the
        // first cancel check in doInBackground stops before any feed is refreshed.
        if (callback != null && !callback.start(this)) {
            cancel(true);
        }

        ErrorLog.log("RefreshingTask starts.");
    }

    /**
     * Called in main thread after RefreshTracker finishes.
     * @param result Value returned by {@link #doInBackground(Void...)}.
     */
    protected void finishRefresh(Integer result) {
        if (Storage.settings.isImagePreCacheEnabled()) {
            // Image caching runs as a separate task on the shared thread pool after every normal
            // finish.
            new ImageCacheTask().executeOnExecutor(THREAD_POOL_EXECUTOR);
        }

        if (callback != null) {
            callback.onTaskFinished(this);
        }

        // The timed wake lock may already have been released.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        ErrorLog.log("RefreshingTask finished.");
    }

    /**
     * Called in the main thread after {@link #publishProgress(Object[])} is called.
     * @param values See doc for the parameter of publishProgress().
     */
    protected void reportProgress(Storage.Article... values) {
        if (callback != null) {
            callback.onTaskProgress(this);
        }
    }

    /**
     * Called in main thread upon cancellation.
     * @param result Value returned by {@link #doInBackground(Void...)}.
     */
    protected void finishCancelled(Integer result) {
        if (callback != null) {
            callback.onTaskCancelled(this);
        }

        // The timed wake lock may already have been released.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        ErrorLog.log("RefreshingTask cancelled.");
    }
}
