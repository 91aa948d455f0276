package holmium.marshalreader;

import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Data adapter for the feed market. */
class FeedMarketAdapter extends RecyclerView.Adapter implements View.OnClickListener
{
    /** Parent activity. */
    private androidx.appcompat.app.AppCompatActivity activity;
    /** Recycler view containing the items. */
    private RecyclerView recyclerView;
    /** Layout manager for this data adapter. */
    private LinearLayoutManager layoutManager;
    /** Count of selected feeds. */
    private int selectedCount = 0;
    /** Action mode for selecting operations. */
    private ActionMode actionMode = null;
    /** Item view holder. */
    public class MarketViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener
    {
        /** Interface of an item. */
        ConstraintLayout itemLayout;
        /** Title view. */
        public CheckBox checkBox;
        /** URL view. */
        public TextView urlView;
        /** Creates a view holder for a feed market item. */
        MarketViewHolder(ConstraintLayout layout)
        {
            super(layout);
            itemLayout = layout;
            checkBox = itemLayout.findViewById(R.id.feed_title);
            urlView = itemLayout.findViewById(R.id.feed_url);
            layout.setOnCreateContextMenuListener(this);
        }
        /** Creates a menu for an item. */
        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view,
                ContextMenu.ContextMenuInfo contextMenuInfo)
        {
            // Not implemented.
        }
        /** Sets the item entry. */
        void bindEntry(FeedSource feed)
        {
            if (checkBox != null)
            {
                checkBox.setText(feed.title);
                checkBox.setChecked(feed.isSelected());
            }
            if (urlView != null)
                urlView.setText(feed.url);
        }
        /** Enables or disables the item. */
        void setItemEnabled(boolean enabled)
        {
            itemLayout.setEnabled(enabled);
            checkBox.setEnabled(enabled);
            urlView.setEnabled(enabled);
        }
    }

    private ActionMode.Callback actionCallback = new ActionMode.Callback()
    {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu)
        {
            activity.getMenuInflater().inflate(R.menu.activity_feedmarket_actionmenu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
        {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem)
        {
            switch (menuItem.getItemId())
            {
            case R.id.menu_select_all:
                FeedSource.selectAll();
                // Selecting all sets the count to the feeds not yet subscribed, the ones a toggle can
                // clear, so later toggles count from there.
                selectedCount = 0;
                for (FeedSource feed : FeedSource.FEEDS)
                    if (!feed.subscribed) selectedCount++;
                notifyDataSetChanged();
                return true;
            case R.id.menu_add:
                int count = FeedSource.subscribeSelected();

                AppUtils.showToastText(activity.getString(R.string.num_has_added, count), activity);
                // Finishing the action mode runs onDestroyActionMode, which clears the flags and
                // reloads the feed list.
                FeedMarketAdapter.this.actionMode.finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode)
        {
            FeedSource.resetSyncFlags();
            selectedCount = 0;
            FeedMarketAdapter.this.actionMode = null;
            notifyDataSetChanged();
            // The feed list is reloaded so newly subscribed feeds appear in it.
            FeedListAdapter.loadFeeds();
        }
    };

    /** Creates a data adapter for the feed market. */
    FeedMarketAdapter(androidx.appcompat.app.AppCompatActivity activity, RecyclerView listView,
                             LinearLayoutManager listLayoutManager)
    {
        this.activity = activity;
        this.recyclerView = listView;
        this.layoutManager = listLayoutManager;
    }
    /** Creates a view holder for a feed entry. */
    public MarketViewHolder createHolder(ViewGroup parent, int viewType)
    {
        ConstraintLayout view = (ConstraintLayout)LayoutInflater.from(parent.getContext())
            .inflate(R.layout.activity_feed_market_item, parent, false);

        view.setOnClickListener(this);
        return new MarketViewHolder(view);
    }
    /** Fills the item view. */
    public void bindItem(MarketViewHolder holder, int position)
    {
        holder.bindEntry(FeedSource.FEEDS.get(position));
        // Feeds that are already subscribed are shown disabled.
        holder.setItemEnabled(!FeedSource.FEEDS.get(position).subscribed);
    }
    /** Gets the count of items. */
    @Override
    public int getItemCount()
    {
        return FeedSource.FEEDS.size();
    }
    /** Creates a view holder for a list item. */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createHolder(parent, viewType);
    }
    /** Renders the entry in the view holder. */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindItem((MarketViewHolder)holder, position);
    }
    /** Handles clicks on items. */
    @Override
    public void onClick(View view)
    {
        int index = recyclerView.getChildAdapterPosition(view);

        // The selection counter follows each toggle. Action mode starts when the first item is
        // selected and ends when the last one is cleared.
        selectedCount = FeedSource.FEEDS.get(index).toggleSelected() ?
                selectedCount + 1 : selectedCount - 1;
        if (selectedCount > 0 && actionMode == null)
            actionMode = activity.startActionMode(actionCallback);
        if (selectedCount == 0 && actionMode != null)
        {
            actionMode.finish();
            // The field is cleared here as well as in onDestroyActionMode.
            actionMode = null;
        }
        notifyItemChanged(index);
    }
}
