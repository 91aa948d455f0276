/*
 * Lists the stored parsers in a RecyclerView and lets the user open, share, copy, duplicate or
 * delete each one. The list lives in a static field that is loaded once when the class initializes
 * and reloaded after saves and duplicates. Rows index straight into that list, so it must match
 * the adapter's positions. Tapping a row configures SettingsActivity with a ParserDetailCallbacks
 * for that position; the callbacks route each setting either to the parser record or to its
 * markers, then save or roll back when editing ends. A long press opens a context menu handled by
 * each row holder.
 */
package holmium.marshalreader;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

class ParserListAdapter extends RecyclerView.Adapter<ParserListAdapter.ParserViewHolder>
        implements View.OnClickListener {
    /**
     * Shared by every adapter instance and by the nested callbacks, and set once from the Storage
     * singleton.
     */
    public static final Storage.ParserStore parserRepository;
    /**
     * Static and replaced wholesale by loadParsers, so positions read from it are valid only until
     * the next reload.
     */
    public static List<Storage.Parser> parsers;
    static {
        parserRepository = Storage.getInstance().getParserStore();
        loadParsers();
    }
    protected AppCompatActivity activity;
    protected RecyclerView recyclerView;

    public ParserListAdapter(AppCompatActivity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;
    }

    public static void loadParsers() {
        parsers = parserRepository.listParsers(false);
    }

    /**
     * Guards edits and deletes while RefreshTracker.refreshLock.isHeldBy(null) reports true. In that
     * case it shows a message and returns true so the caller stops.
     */
    private boolean blockIfRefreshing() {
        if (RefreshTracker.refreshLock.isHeldBy(null)) {
            AppUtils.showMessageDialog(activity.getString(R.string.settings_parser_is_refreshing),
                    activity, null);
            return true;
        }

        return false;
    }

    @Override
    public ParserViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.activity_parser_list_item, viewGroup, false);
        // The adapter itself is the click listener for every row, and onClick works out which row
        // from the view.
        layout.setOnClickListener(this);
        return new ParserViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(ParserViewHolder holder, int position) {
        // Rows with no name show the localized unnamed text, and a missing description shows as
        // empty.
        String name = activity.getString(R.string.unnamed);
        name = parsers.get(position).getString(name, Storage.Parser.NAME_KEY);
        holder.titleView.setText(name);

        String desc = parsers.get(position).getString("", Storage.Parser.DESCRIPTION_KEY);
        holder.descriptionView.setText(desc);
    }

    @Override
    public int getItemCount() {
        return parsers.size();
    }

    @Override
    public void onClick(View view) {
        if (blockIfRefreshing()) {
            return;
        }

        // SettingsActivity.configure is a static call that takes the callbacks, so it is made
        // before the activity is started.
        int position = recyclerView.getChildAdapterPosition(view);
        SettingsActivity.configure(R.xml.settings_parser, R.menu.settings_parser_detail,
                new ParserDetailCallbacks(position), true);
        Intent intent = new Intent(activity, SettingsActivity.class);
        intent.putExtra("refresh_current", true);
        activity.startActivity(intent);
    }

    /**
     * Connects the settings screen to one parser: it reads and writes values, decides which keys
     * are editable, and saves or rolls back when editing finishes. Name, type, description and URL
     * mask belong to the parser itself; every other key belongs to its markers object.
     */
    class ParserDetailCallbacks implements SettingsFragment.SettingsCallback {
        protected Storage.Parser parser;
        protected Storage.Parser.ParserMarkers parserSettings;
        protected int position;
        protected boolean isNew;

        /**
         * Used for a parser that does not exist yet; its position is taken as one past the current
         * last row.
         */
        public ParserDetailCallbacks() {
            parser = parserRepository.createParser();
            parserSettings = parser.getMarkers();

            isNew = true;
            position = getItemCount();
        }

        public ParserDetailCallbacks(int position) {
            parser = parsers.get(position);
            parserSettings = parser.getMarkers();

            isNew = false;
            this.position = position;
        }

        @Override
        public boolean isReadOnly(String keyName) {
            return false;
        }

        @Override
        public boolean isEnabled(String keyName) {
            // Parsers whose name starts with INTERNAL: allow only their description to be edited.
            return !parser.getName().startsWith("INTERNAL:")
                    || keyName.equals(Storage.Parser.DESCRIPTION_KEY);
        }

        @Override
        public Object getStoredValue(String keyName) {
            // This key split must stay in step with the one in onValueChanged, or a value would be
            // read from one object and written to another.
            if (keyName.equals(Storage.Parser.NAME_KEY)
                    || keyName.equals(Storage.Parser.TYPE_KEY)
                    || keyName.equals(Storage.Parser.DESCRIPTION_KEY)
                    || keyName.equals(Storage.Parser.URL_MASK_KEY)) {
                return parser.getNonEmptyString(keyName);
            }
            else {
                return parserSettings.getNonEmptyString(keyName);
            }
        }

        @Override
        public void onDirtyChanged(boolean isDirty) {
            // A dirty screen is saved and the static list reloaded before the row change is
            // signalled: an insert for a new parser, a change for an edited one. A clean exit
            // deletes a new parser and calls reset on an existing one, then rebuilds its markers.
            if (isDirty) {
                parser.save();
                parsers = parserRepository.listParsers(false);
                if (isNew) {
                    ParserListAdapter.this.notifyItemInserted(position);
                }
                else {
                    ParserListAdapter.this.notifyItemChanged(position);
                }
            }
            else {
                if (isNew) {
                    parser.delete();
                }
                else {
                    parser.reset();
                    parser.initMarkers();
                }
            }
        }

        @Override
        public void onScreenReady(PreferenceGroup root) {

        }

        @Override
        public String validate(PreferenceScreen screen, Preference preference, String key,
                               Object value) {
            // Name, type and the article title marker must not be empty. For an empty required key
            // this returns the alert_when_empty message, and null otherwise.
            if (key.equals(Storage.Parser.NAME_KEY)
                    || key.equals(Storage.Parser.TYPE_KEY)
                    || key.equals(Storage.Parser.ParserMarkers.ARTICLE_TITLE_MARKER_KEY)) {
                if (value == null || ((String) value).equals("")) {
                    return activity.getString(R.string.alert_when_empty, preference.getTitle());
                }
            }

            return null;
        }

        @Override
        public void onValueChanged(String key, Object value) {
            final JsonSettings settings;

            if (key.equals(Storage.Parser.NAME_KEY)
                    || key.equals(Storage.Parser.TYPE_KEY)
                    || key.equals(Storage.Parser.DESCRIPTION_KEY)
                    || key.equals(Storage.Parser.URL_MASK_KEY)) {
                settings = parser;
            }
            else {
                settings = parserSettings;
            }

            // A null or empty value removes the key rather than storing an empty string.
            if (value == null || ((String) value).isEmpty()) {
                settings.remove(key);
            }
            else {
                settings.putString((String)value, key);
            }
        }

        @Override
        public boolean onMenuItemSelected(MenuItem item, SettingsActivity container) {
            // Cancel and save both hand control to the container; any other item returns false as
            // not handled here.
            switch (item.getItemId()) {
                case R.id.menu_parser_detail_cancel:
                    container.discardAndExit();
                    return true;

                case R.id.menu_parser_detail_save:
                    container.saveAndExit();
                    return true;

                default:
                    return false;
            }
        }
    }

    /**
     * Row holder that keeps the title and description views and fills in the context menu for its
     * row.
     */
    public class ParserViewHolder extends RecyclerView.ViewHolder
            implements View.OnCreateContextMenuListener {
        protected ConstraintLayout itemLayout;
        public TextView titleView;
        public TextView descriptionView;

        public ParserViewHolder(ConstraintLayout view) {
            super(view);

            itemLayout = view;
            titleView = itemLayout.findViewById(R.id.parser_title);
            descriptionView = itemLayout.findViewById(R.id.description);

            itemLayout.setOnCreateContextMenuListener(this);
        }

        /**
         * Handles the context menu items for the parser shown by this holder.
         */
        private final MenuItem.OnMenuItemClickListener menuClickListener =
            new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // The position is looked up from the row view at click time, and the parser is
                    // read from the static list at that index.
                    int position = recyclerView.getChildAdapterPosition(itemLayout);
                    final Storage.Parser parser = parsers.get(position);

                    switch (menuItem.getItemId()) {
                        case R.id.menu_share:
                            // Share wraps just this parser in a BackupDocument and sends its share
                            // string as plain text through a chooser.
                            BackupDocument doc = new BackupDocument();
                            String data = doc.appendItem(parser).toShareString();
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, data);
                            activity.startActivity(Intent.createChooser(intent,
                                    activity.getString(R.string.share)));
                            return true;

                        case R.id.menu_copy_to_clipboard:
                            doc = new BackupDocument();
                            doc.appendItem(parser).copyToClipboard(activity);
                            return true;

                        case R.id.menu_delete:
                            if (blockIfRefreshing()) {
                                return true;
                            }

                            String name = parser.getString(activity.getString(R.string.unnamed),
                                    Storage.Parser.NAME_KEY);

                            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            // There are three outcomes. A built-in parser cannot be deleted, and
                            // neither can a parser still named in some feed's parser setting. Any
                            // other parser is deleted after the user confirms.
                            if (!parser.getName().startsWith("INTERNAL:")) {
                                // Make sure it's not used by any feeds.
                                FeedListAdapter.loadFeeds();
                                // Feeds are reloaded first so the check sees the current feed
                                // list, and a match is by exact parser name.
                                boolean used = false;
                                for (Storage.Feed feed : FeedListAdapter.feeds) {
                                    if (parser.getName().equals(
                                            feed.getNonEmptyString(Storage.Feed.PARSER_KEY))) {
                                        used = true;
                                        break;
                                    }
                                }

                                if (!used) {
                                    builder.setMessage(activity.getString(R.string.prompt_to_delete, name));
                                    builder.setPositiveButton(R.string.yes,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Storage is deleted first. Then the row at the
                                                    // position captured when the menu item was clicked
                                                    // is dropped, and its removal is signalled.
                                                    parser.delete();
                                                    parsers.remove(position);
                                                    ParserListAdapter.this.notifyItemRemoved(position);
                                                }
                                            });
                                    builder.setNegativeButton(R.string.no_button,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                                }
                                else {
                                    builder.setMessage(activity.getString(R.string.parser_cannot_delete));
                                    builder.setPositiveButton(R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                                }
                            }
                            else {
                                builder.setMessage(activity.getString(R.string.parser_prompt_delete_builtin));
                                builder.setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                            }

                            // One dialog is built by whichever branch ran and shown here.
                            builder.create().show();
                            return true;

                        case R.id.menu_duplicate:
                            // The copy is stored, then the whole list is reloaded and signalled as changed,
                            // with no position.
                            parserRepository.duplicateParser(parser);
                            loadParsers();
                            ParserListAdapter.this.notifyDataSetChanged();
                            return true;

                        default:
                            break;
                    }

                    return false;
                }
            };

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view,
                                    ContextMenu.ContextMenuInfo contextMenuInfo) {
            activity.getMenuInflater().inflate(R.menu.activity_parserlist_contextmenu, contextMenu);
            // Every item of the inflated menu gets the same listener, which switches on the item
            // id.
            for (int i = 0; i < contextMenu.size(); i++) {
                contextMenu.getItem(i).setOnMenuItemClickListener(menuClickListener);
            }
        }
    }
}
