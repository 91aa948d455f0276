package holmium.marshalreader;

/**
 * Receives the start, progress, cancel and finish events of one RefreshTracker.
 */
interface RefreshListener {
    public void onTaskProgress(RefreshTracker task);

    public void onTaskCancelled(RefreshTracker task);

    public void onTaskFinished(RefreshTracker task);

    public boolean start(RefreshTracker task);

}
