/*
 * Shows every stored feed in a RecyclerView, reading from one static list that is loaded from the
 * feed store when the class loads and is shared by all instances. Each row shows the title, URL,
 * read and total counts, and last status. A long press opens a context menu to share or copy a
 * backup, clear articles, or delete the feed. Tapping a row opens the settings screen with a
 * FeedSettingsListener. That listener writes the edits into the feed, and on save it stores the
 * feed, reloads the shared list and tells the adapter which row changed.
 */
package holmium.marshalreader;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Data adapter for the feed list. */
class FeedListAdapter extends RecyclerView.Adapter implements View.OnClickListener
{
    /** Feed data source. */
    static final Storage.FeedStore feedStore = Storage.getInstance().getFeedStore();
    /** List of feed entries. */
    static List<Storage.Feed> feeds;
    /** Activity context. */
    private androidx.appcompat.app.AppCompatActivity activity;
    /** Reference to the list view. */
    private RecyclerView recyclerView;

    // Loads the feeds.
    static
    {
        // Runs once when the class is first loaded, so the list exists before any adapter asks for
        // its item count; later calls to loadFeeds replace the list without notifying any adapter.
        loadFeeds();
    }

    /** View holders for each item. */
    public class FeedViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener
    {
        /** Container of item UI. */
        protected ConstraintLayout itemLayout;
        /** Listener for context menu selection. */
        private final MenuItem.OnMenuItemClickListener menuListener
                = new MenuItem.OnMenuItemClickListener()
        {
            /** Gets backup document of a feed. */
            private BackupDocument buildBackup(Storage.Feed feed)
            {
                // The backup always starts with the feed itself.
                BackupDocument doc = new BackupDocument().appendItem(feed);
                Storage.Parser parser = feed.getParser(false);

                // Parser names that start with "INTERNAL:", such as the auto-detect value new
                // feeds store, are left out, so only a parser with a stored definition goes into
                // the backup with the feed.
                if (parser != null && !parser.getName().startsWith("INTERNAL:"))
                    doc.appendItem(parser);
                return doc;
            }
            /** Performs actions on a feed. */
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // The position is looked up from the row's layout when the menu item is clicked
                // rather than stored at bind time, so it follows any rows inserted or removed
                // since then.
                int index = recyclerView.getChildAdapterPosition(itemLayout);
                Storage.Feed feed = feeds.get(index);
                // The localized "unnamed" text is the fallback used in the confirm prompts when
                // the feed has no title.
                String feedTitle = activity.getString(R.string.unnamed);

                feedTitle = feed.getString(
                    feedTitle, Storage.Feed.TITLE_KEY);
                switch (item.getItemId())
                {
                case R.id.menu_share:
                    // Share sends the backup as plain text through the system chooser; copy puts
                    // the same backup text on the clipboard.
                    String backup = buildBackup(feed).toShareString();
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);

                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, backup);
                    activity.startActivity(Intent.createChooser(shareIntent,
                        activity.getString(R.string.share)));
                    break;
                case R.id.menu_copy_to_clipboard:
                    buildBackup(feed).copyToClipboard(activity);
                    break;
                case R.id.menu_clear:
                    // Clearing and deleting are refused while a refresh runs; blockIfRefreshing
                    // has already shown the alert, so the menu just stops here.
                    if (blockIfRefreshing())
                        break;
                    new androidx.appcompat.app.AlertDialog.Builder(activity).setMessage(activity.getString(
                        R.string.prompt_to_clear, feedTitle)).setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Articles are purged and both counters are set to zero before
                                // saving, so the redrawn row reads zero read of zero.
                                feed.purgeArticles();
                                feed.putInt(0, Storage.Feed.ARTICLE_COUNT_KEY);
                                feed.putInt(0, Storage.Feed.READ_COUNT_KEY);
                                feed.save();
                                // The dialog callback reuses the position taken when the menu item
                                // was clicked, not a fresh lookup.
                                FeedListAdapter.this.notifyItemChanged(index);
                            }
                        }).setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                dialogInterface.dismiss();
                            }
                        }).create().show();
                    break;
                case R.id.menu_delete:
                    if (blockIfRefreshing())
                        break;
                    new androidx.appcompat.app.AlertDialog.Builder(activity).setMessage(activity.getString(
                        R.string.prompt_to_delete, feedTitle)).setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // The feed is removed from storage first, then from the shared
                                // list at the same position, and notifyItemRemoved updates the
                                // view without reloading the whole list.
                                feed.delete();
                                feeds.remove(index);
                                FeedListAdapter.this.notifyItemRemoved(index);
                            }
                        }).setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                dialogInterface.dismiss();
                            }
                        }).create().show();
                    break;
                }
                // Every menu item counts as handled, including ids that match no case.
                return true;
            }
        };
        /** Title view. */
        public TextView titleView;
        /** URL view. */
        public TextView urlView;
        /** Unread number and total number of articles. */
        public TextView countView;
        /** Status of the last refresh */
        public TextView statusView;

        /** Constructs the view holder for UI components of an item. */
        public FeedViewHolder(ConstraintLayout item)
        {
            super(item);
            itemLayout = item;
            titleView = itemLayout.findViewById(R.id.feed_title);
            urlView = itemLayout.findViewById(R.id.feed_url);
            countView = itemLayout.findViewById(R.id.feed_num);
            statusView = itemLayout.findViewById(R.id.last_status);
            // The holder registers itself, so a long press on the row builds the menu below.
            item.setOnCreateContextMenuListener(this);
        }
        /** Builds the context menu of a feed. */
        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view,
                                        ContextMenu.ContextMenuInfo contextMenuInfo)
        {
            // All inflated items share one listener, which tells them apart by item id.
            activity.getMenuInflater().inflate(R.menu.activity_feedlist_contextmenu, contextMenu);
            for (int i = 0; i < contextMenu.size(); ++i)
                contextMenu.getItem(i).setOnMenuItemClickListener(menuListener);
        }
    }

    /** Listener for settings changes of a feed. */
    class FeedSettingsListener implements SettingsFragment.SettingsCallback
    {
        /** Target feed entry. */
        protected Storage.Feed feed;
        /** Whether this feed entry is new. */
        protected boolean isNew;
        /** Index of the feed in the list. */
        protected int feedIndex;

        /** Creates a new feed entry listener. */
        public FeedSettingsListener()
        {
            // A new feed is created in the store with the auto-detect parser, title changes
            // allowed and a zero time offset; it only joins the list once onDirtyChanged saves it.
            feed = feedStore.createFeed();
            feed.putString("INTERNAL:AUTO",
                Storage.Feed.PARSER_KEY);
            feed.putBoolean(true, Storage.Feed.ALLOW_TITLE_CHANGE_KEY);
            feed.putInt(0, Storage.Feed.TIME_OFFSET_KEY);
            isNew = true;
            // A new feed goes after the last row, so with 5 feeds it gets index 5, which is later
            // written as its order and used for the insert notification.
            feedIndex = getItemCount();
        }
        /** Edits an existing feed entry. */
        public FeedSettingsListener(int index)
        {
            feed = feeds.get(index);
            isNew = false;
            feedIndex = index;
        }
        /** Gets the stored value of a feed setting. */
        @Override
        public Object getStoredValue(String key)
        {
            // The boolean keys fall back to true, except the open-link key, which falls back to
            // false. The time offset is returned as text, with 0 as the default. Any other key
            // gives null when it is missing or empty.
            if (key.equals(Storage.Feed.ALLOW_TITLE_CHANGE_KEY) ||
                key.equals(Storage.Feed.SHOWN_ON_HOME_KEY))
                return feed.getBoolean(true, key);
            else if (key.equals(Storage.Feed.OPEN_LINK_KEY))
                return feed.getBoolean(false, key);
            else if (key.equals(Storage.Feed.TIME_OFFSET_KEY))
                return Integer.toString(feed.getInt(0, Storage.Feed.TIME_OFFSET_KEY));
            return feed.getNonEmptyString(key);
        }
        /** Validates new settings of a field. */
        @Override
        public String validate(PreferenceScreen screen, Preference preference, String key,
                               Object newValue)
        {
            // Returns an error message to show, or null when the value is accepted.
            if (key.equals(Storage.Feed.URL_KEY))
            {
                String url = (String)newValue;
                // A missing URL or one URLUtil.isValidUrl rejects gets the format error.
                if (url == null || !URLUtil.isValidUrl(url))
                    return activity.getString(
                        R.string.alert_format_error, preference.getTitle());
            }
            else if (key.equals(Storage.Feed.PARSER_KEY))
            {
                if (newValue == null || ((String)newValue).length() == 0)
                    return activity.getString(
                        R.string.alert_when_empty, preference.getTitle());
            }
            else if (key.equals(Storage.Feed.PROXY_KEY))
            {
                String proxy = (String)newValue;
                if (proxy.length() != 0 &&
                    !Pattern.compile("(https?|socks5)://[^:]*:[0-9]{1,5}").
                        matcher(proxy).matches())
                    return activity.getString(
                        R.string.alert_format_error, preference.getTitle());
            }
            return null;
        }
        /** Loads parser list to a screen. */
        @Override
        public void onScreenReady(PreferenceGroup screen)
        {
            List<String> entries = new ArrayList<>();
            List<String> values = new ArrayList<>();
            ListPreference listPref;

            // Auto-detect is always the first choice, with the value "INTERNAL:AUTO" that new
            // feeds start with. Each known parser follows, labelled by its stored name and keyed
            // by getName().
            entries.add(activity.getString(R.string.settings_feed_parser_auto_detect));
            values.add("INTERNAL:AUTO");
            for (Storage.Parser parser : ParserListAdapter.parsers)
            {
                entries.add(parser.getString("", Storage.Parser.NAME_KEY));
                values.add(parser.getName());
            }
            // Build the list.
            listPref = screen.findPreference(Storage.Feed.PARSER_KEY);
            // Entries and values are parallel arrays in the same order, so the label at position i
            // selects the value at position i.
            listPref.setEntries(entries.toArray(new String[0]));
            listPref.setEntryValues(values.toArray(new String[0]));
            // Initializes the tags.
            ((TagsPreference)screen.findPreference(Storage.Feed.TAGS_KEY)).
                    setTags(feedStore.getTags(null));
        }
        /** Saves new settings to a field. */
        @Override
        public void onValueChanged(String key, Object newValue)
        {
            String value;
            Matcher matcher;

            // Boolean keys are stored only when a value is given, and they return early. Other
            // keys that are not handled below are stored as non-empty text or removed when null or
            // empty.
            if (key.equals(Storage.Feed.ALLOW_TITLE_CHANGE_KEY) ||
                key.equals(Storage.Feed.OPEN_LINK_KEY) ||
                key.equals(Storage.Feed.SHOWN_ON_HOME_KEY))
            {
                if (newValue != null)
                    feed.putBoolean((Boolean)newValue, key);
                return;
            }
            else if (key.equals(Storage.Feed.TIME_OFFSET_KEY))
                feed.putInt(Integer.parseInt((String)newValue), Storage.Feed.TIME_OFFSET_KEY);
            else if (key.equals(Storage.Feed.PROXY_KEY))
            {
                if (newValue != null && (value = (String)newValue).length() != 0)
                {
                    matcher = Pattern.compile("(https?|socks5)://([^:]*):([0-9]{1,5})").
                        matcher(value);
                    if (!matcher.matches())
                        return;
                    feed.putString(matcher.group(1), "proxy_scheme");
                    feed.putString(matcher.group(2), "proxy_domain");
                    feed.putInt(Integer.valueOf(matcher.group(3)), "proxy_port");
                    feed.putString(value, key);
                }
                else
                {
                    // A null or empty proxy removes the key and all three derived parts, so no
                    // partial proxy settings are left behind.
                    feed.remove(key);
                    feed.remove("proxy_scheme");
                    feed.remove("proxy_domain");
                    feed.remove("proxy_port");
                }
            }
            else if (newValue != null && !(value = (String)newValue).isEmpty())
                feed.putString(value, key);
            else
                feed.remove(key);
        }
        /** Saves and cancels modifications. */
        @Override
        public void onDirtyChanged(boolean dirty)
        {
            // A true flag saves the feed and updates the list. A false flag drops the edits: a new
            // feed is deleted from storage and an existing one is reset.
            if (dirty)
            {
                // The stored order is the feed's list position, the end of the list for a new
                // feed.
                feed.putInt(feedIndex, Storage.Feed.ORDER_KEY);
                feed.save();
                // The list is read again from the store so it includes the saved feed; the
                // notification then uses feedIndex as the row to insert or redraw.
                feeds = feedStore.getFeeds(false, null);
                if (isNew)
                    notifyItemInserted(feedIndex);
                else
                    notifyItemChanged(feedIndex);
            }
            else if (isNew)
                feed.delete();
            else
                feed.reset();
        }
        /** Filters menu actions. */
        @Override
        public boolean onMenuItemSelected(MenuItem item, SettingsActivity context)
        {
            // Save hands off to the activity. Cancel first undoes the feed the same way
            // onDirtyChanged does for a false flag, then discards. Any other item returns false so
            // it gets the default handling.
            switch (item.getItemId())
            {
            case R.id.menu_feed_detail_save:
                context.saveAndExit();
                return true;
            case R.id.menu_feed_detail_cancel:
                if (isNew)
                    feed.delete();
                else
                    feed.reset();
                context.discardAndExit();
                return true;
            }
            return false;
        }
        /** Determines if a field is enabled. */
        @Override
        public boolean isEnabled(String key)
        {
            // Every field is always enabled and editable for feeds.
            return true;
        }
        /** Determines if a field is read-only. */
        @Override
        public boolean isReadOnly(String key)
        {
            return false;
        }
    }
    /** Constructs the data adapter of the feed list. */
    public FeedListAdapter(androidx.appcompat.app.AppCompatActivity activity, RecyclerView recyclerView)
    {
        this.activity = activity;
        this.recyclerView = recyclerView;
    }
    /** Reloads all feeds. */
    static void loadFeeds()
    {
        // Replaces the shared static list; adapters showing the old list are not notified here.
        feeds = feedStore.getFeeds(false, null);
    }
    /** Checks if a refreshing task is running. */
    private boolean blockIfRefreshing()
    {
        // When the refresh lock check holds, an alert is shown and true tells the caller to abort
        // the action.
        if (RefreshTracker.refreshLock.isHeldBy(null))
        {
            AppUtils.showMessageDialog(activity.getString(R.string.alert_feed_is_refreshing),
                activity, null);
            return true;
        }
        return false;
    }
    /** Creates a new view holder for a feed. */
    public FeedViewHolder createHolder(ViewGroup parent, int viewType)
    {
        // The row is inflated without attaching it to the parent, since RecyclerView attaches it.
        // The adapter becomes its click listener, and the holder sets the context menu.
        ConstraintLayout view = (ConstraintLayout)LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_feed_list_item, parent, false);

        view.setOnClickListener(this);
        return new FeedViewHolder(view);
    }
    /** Renders the entry in the view holder. */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindFeed((FeedViewHolder)holder, position);
    }
    /** Fills the item view with the feed info. */
    public void bindFeed(FeedViewHolder holder, int position)
    {
        // Rows without a title show the localized "unnamed" text; rows without a URL show empty
        // text.
        String text, blank = activity.getString(R.string.unnamed);
        int totalCount, readCount;

        text = feeds.get(position).getString(blank, Storage.Feed.TITLE_KEY);
        holder.titleView.setText(text);
        text = feeds.get(position).getString("", Storage.Feed.URL_KEY);
        holder.urlView.setText(text);
        totalCount = feeds.get(position).getInt(0, Storage.Feed.ARTICLE_COUNT_KEY);
        readCount = feeds.get(position).getInt(0, Storage.Feed.READ_COUNT_KEY);
        // Both counts default to 0. With 3 read out of 10 the row formats settings_feed_num with 3
        // and 10; if either count is negative, the reading text is shown instead.
        if (totalCount >= 0 && readCount >= 0)
            text = activity.getString(R.string.settings_feed_num, readCount, totalCount);
        else
            text = activity.getString(R.string.settings_feed_num_reading);
        holder.countView.setText(text);
        // The last refresh status is stored under "last_status"; a feed never refreshed shows the
        // initial-status text.
        text = feeds.get(position).getString(
            activity.getString(R.string.settings_feed_last_status_initial),
            "last_status");
        holder.statusView.setText(text);
    }
    /** Gets the count of items. */
    @Override
    public int getItemCount()
    {
        // The count comes from the shared static list, so it changes whenever loadFeeds or
        // onDirtyChanged replaces that list.
        return feeds.size();
    }
    /** Creates a view holder for a list item. */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createHolder(parent, viewType);
    }
    /** Handles clicks on items. */
    @Override
    public void onClick(View view)
    {
        int position;
        Intent intent;

        // Tapping is refused during a refresh, like clearing and deleting.
        if (blockIfRefreshing())
            return;
        // The settings activity is configured with the feed layout, its menu and a listener bound
        // to this position before it is started.
        position = recyclerView.getChildAdapterPosition(view);
        SettingsActivity.configure(R.xml.settings_feed,
            R.menu.settings_feed_detail, new FeedSettingsListener(position), true);
        intent = new Intent(activity, SettingsActivity.class);
        activity.startActivity(intent);
    }
}
