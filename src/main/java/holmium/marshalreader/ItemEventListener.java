package holmium.marshalreader;

/**
 * Receives click, update, delete and long-click events for one RefreshTracker.
 */
interface ItemEventListener {
    public void onItemClick(RefreshTracker item);

    public void onItemUpdate(RefreshTracker item);

    public void onItemDelete(RefreshTracker item);

    public boolean onItemLongClick(RefreshTracker item);

}
