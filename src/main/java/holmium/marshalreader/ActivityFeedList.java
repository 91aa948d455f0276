/*
 * Shows the subscribed feeds in a list and lets the user add feeds by URL, import an OPML file or
 * a clipboard backup, and open the settings screen for a new feed. On create every feed's article
 * and read counts are set to -1, then a background task recounts them from the stored articles and
 * saves each feed. The "parameter" launch extra then picks a mode: 1 opens feed settings and
 * closes this screen when it next resumes, and 2 goes straight to the OPML picker and closes once
 * that flow ends. The feed list is static state on FeedListAdapter and is reloaded on every
 * resume.
 */
package holmium.marshalreader;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.URLUtil;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.util.List;

public class ActivityFeedList extends AppCompatActivity {
    private FeedListAdapter feedAdapter;
    /**
     * 0 is the normal list, 1 is settings-then-exit and 2 is OPML import; onCreate resets any
     * other extra value to 0.
     */
    private int launchMode = 0;
    private FeedRefreshTask refreshTask = null;
    /**
     * Set only in mode 2. It is handed to the OPML message and permission dialogs and is run when
     * the file pick is cancelled, so the one-off import flow closes the activity; in the other
     * modes those calls receive null.
     */
    private Runnable finishAction = null; // finish this activity

    /**
     * Public and static so ActivityNewUser can reuse it. On Yes it reads the dialog's text field,
     * treats each line as a link and adds every valid, not yet subscribed URL with a null second
     * argument. It then shows a toast with the count, reloads the static feed list, dismisses the
     * dialog and runs onDone if one was given.
     */
    public static void showQuickAddDialog(final Context context, final Runnable onDone) {
        final DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String longText = ((EditText) ((Dialog) dialog).findViewById(R.id.text)).getText().toString();
                // Strips carriage returns so CRLF text splits cleanly: "a\r\nb" becomes ["a", "b"]
                // instead of ["a\r", "b"].
                String[] links = longText.replace("\r", "").split("\n");
                int count = 0;

                for (String link : links) {
                    if (URLUtil.isValidUrl(link)) {
                        if (!isSubscribed(link)) {
                            FeedListAdapter.feedStore.addFeed(link, null);
                            // Reloaded at once, so the same link on a later line counts as subscribed.
                            FeedListAdapter.loadFeeds();
                            count++;
                        }
                    }
                }

                AppUtils.showToastText(context.getString(R.string.num_has_added, count), context);
                // Reloads before onDone runs, so the caller sees the new feeds.
                FeedListAdapter.loadFeeds();
                dialog.dismiss();
                if (onDone != null) onDone.run();
            }
        };

        DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        AppUtils.showEditDialog(context, context.getString(R.string.quick_add_feed_title),
                context.getString(R.string.type_url_here), true, yesListener, noListener);
    }

    public static boolean isSubscribed(String link) {
        for (Storage.Feed feed : FeedListAdapter.feeds) {
            if (feed.getString("", Storage.Feed.URL_KEY).equals(link)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns silently for a null uri, a null stream or a null read result; a failed open is logged
     * and reported in a message dialog that is given finishAction. Otherwise importOpml returns a message for the user. The static list and the
     * adapter are refreshed before that message dialog appears, and finishAction is given to the
     * dialog.
     */
    private void importOPML(Uri uri) {
        if (uri == null) return;
        InputStream fin;

        try {
            fin = getContentResolver().openInputStream(uri); // this may return null
        } catch (Throwable e) {
            ErrorLog.logError(e, false);
            AppUtils.showMessageDialog(getString(R.string.cannot_open_file, ""), this, finishAction);
            return;
        }

        if (fin == null) return;
        String opml = AppUtils.readStream(fin);
        if (opml == null) return;

        String message = Storage.getInstance().getFeedStore().importOpml(opml, this);
        FeedListAdapter.feeds = FeedListAdapter.feedStore.getFeeds(false, null);
        feedAdapter.notifyDataSetChanged();
        AppUtils.showMessageDialog(message, this, finishAction);
    }

    /**
     * configure stores its arguments in static fields that SettingsActivity reads in onCreate, so
     * it must run before startActivity. The callback is an inner class bound to this activity's
     * adapter.
     */
    private void openFeedSettings() {
        SettingsActivity.configure(R.xml.settings_feed, R.menu.settings_feed_detail,
                feedAdapter.new FeedSettingsListener(), true);
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Request code 1 is used both for the permission request and for the picker result. If a
     * rationale should be shown, the confirm dialog appears instead of another request. When
     * access is granted, onRequestPermissionsResult calls this method again, which then reaches
     * the picker. Any exception is logged and swallowed.
     */
    private void pickOpmlFile() {
        try {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                boolean showRationale;
                showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
                if (showRationale) {
                    AppUtils.showConfirmDialog(R.string.need_external_permission, this, finishAction);
                } else {
                    ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE},
                            1);
                }
            } else {
                // Launch the file picker
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Restricts the picker to text MIME types.
                intent.setType("text/*");
                startActivityForResult(intent, 1);
            }
        } catch (Throwable t) {
            ErrorLog.logError(t, false);
        }
    }

    /**
     * Only request 1 is handled. With RESULT_OK and data, the picked URI is imported. Any other
     * result code runs finishAction, which closes the activity only in mode 2.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 1 && data != null) importOPML(data.getData());
        } else {
            if (requestCode == 1 && finishAction != null) finishAction.run();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_list);
        // -1 stays until FeedRefreshTask overwrites the counts.
        for (Storage.Feed feed : FeedListAdapter.feeds) {
            feed.putInt(-1, Storage.Feed.ARTICLE_COUNT_KEY);
            feed.putInt(-1, Storage.Feed.READ_COUNT_KEY);
        }

        RecyclerView feedList = findViewById(R.id.feed_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(feedList.getContext(),
                linearLayoutManager.getOrientation());
        feedAdapter = new FeedListAdapter(this, feedList);
        feedList.setHasFixedSize(true);
        feedList.setLayoutManager(linearLayoutManager);
        feedList.setAdapter(feedAdapter);
        feedList.addItemDecoration(itemDecoration);

        // start refresh task
        refreshTask = new FeedRefreshTask();
        // Started before the mode is read, so it runs in every mode. onDestroy cancels it if it
        // has not finished.
        refreshTask.execute();
        Intent intent = this.getIntent();

        if (intent != null) {
            launchMode = intent.getIntExtra("parameter", 0);

            switch (launchMode) {
                case 1: { // feed settings and exit
                    openFeedSettings();
                    break;
                }

                case 2: { // import OPML file
                    finishAction = new Runnable() {
                        @Override
                        public void run() {
                            ActivityFeedList.this.finish();
                        }
                    };

                    pickOpmlFile();
                    break;
                }

                default:
                    // Normalised so onResume treats any unrecognised value as the normal list.
                    launchMode = 0;
            }
        }

        // Set in every mode, so the caller always receives RESULT_OK with refresh_feeds, whatever
        // the user did here.
        Intent result = new Intent();
        result.putExtra("refresh_feeds", true);
        setResult(RESULT_OK, result);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_feedlist_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // refreshTask is null once onPostExecute has run, so only a task still in progress is
        // cancelled.
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_feed_market: {
                startActivity(new Intent(this, ActivityFeedMarket.class));
                return true;
            }

            case R.id.menu_feeds_add: {
                openFeedSettings();
                return true;
            }

            // A clipboard backup can hold parsers as well as feeds, so both static lists are
            // reloaded before the adapter.
            case R.id.menu_import_from_clipboard: {
                BackupDocument.importFromClipboard(this);
                FeedListAdapter.loadFeeds();
                ParserListAdapter.loadParsers();
                feedAdapter.notifyDataSetChanged();
                return true;
            }

            case R.id.menu_import_opml: {
                pickOpmlFile();
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only request 1 is handled. An empty grantResults array counts as a denial, so it shows the
     * confirm dialog the same way as an explicit refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Successfully granted
                    pickOpmlFile();
                } else {
                    // Permission denied
                    AppUtils.showConfirmDialog(R.string.need_external_permission, this, finishAction);
                }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mode 1 never shows the list; it finishes on resume. In the other modes the static list
        // and the adapter are reloaded, so changes made in settings, the market or an import
        // appear.
        if (launchMode == 1) {
            finish();
        } else {
            FeedListAdapter.loadFeeds();
            feedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs in the background: it loads all articles, zeroes each feed's counts, adds one per
     * article to its feed and saves every feed, then returns the article total. For example, three
     * articles of feed A with two marked lastStatus give A an article count of 3 and a read count
     * of 2.
     */
    private class FeedRefreshTask extends AsyncTask<Void, Integer, Integer> {
        /**
         * Holds the article list loaded in doInBackground.
         */
        List<Storage.Article> articles = null;

        @Override
        protected Integer doInBackground(Void... params) {
            // load articles
            articles = FeedListAdapter.feedStore.getArticles(false, false, false, null);

            // reload feed statistics
            for (Storage.Feed feed : FeedListAdapter.feeds) {
                // Zeroing is required because the loop below adds to the stored values; a feed
                // left at -1 with three articles would otherwise end at 2.
                feed.putInt(0, Storage.Feed.ARTICLE_COUNT_KEY);
                feed.putInt(0, Storage.Feed.READ_COUNT_KEY);
            }

            Integer count = 0;

            for (Storage.Article article : articles) {
                Storage.Feed feed = article.getFeed();
                feed.putInt(feed.getInt(0, Storage.Feed.ARTICLE_COUNT_KEY) + 1, Storage.Feed.ARTICLE_COUNT_KEY);

                // Only articles whose lastStatus flag is true add to the read count.
                if (article.getBoolean(false, "lastStatus")) {
                    feed.putInt(feed.getInt(0, Storage.Feed.READ_COUNT_KEY) + 1, Storage.Feed.READ_COUNT_KEY);
                }

                count++;
            }

            // Saving happens on the background thread, so persisting the counts does not block the
            // UI.
            for (Storage.Feed feed : FeedListAdapter.feeds) {
                feed.save();
            }

            return count;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Integer value) {
            // Runs on the UI thread and redraws the rows with the new counts.
            // Clearing refreshTask leaves onDestroy nothing to cancel.
            feedAdapter.notifyDataSetChanged();
            refreshTask = null;
        }
    }
}
