package holmium.marshalreader;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

/** Task for caching remote images. */
public class ImageCacheTask extends AsyncTask<Void, Void, Void>
{
    /** Lock for cache tasks. */
    private final static AppUtils.TagLock cacheLock = new AppUtils.TagLock();
    /** Keeps the CPU awake while caching. */
    private PowerManager.WakeLock wakeLock;

    /** Creates a new caching task. */
    ImageCacheTask()
    {
        PowerManager pm = (PowerManager)ContextHelper.getAppContext().getSystemService(
            Context.POWER_SERVICE);
        // When no power service is available, caching runs without a wake lock; every use checks
        // for null.
        wakeLock = (pm != null) ? pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MR:") : null;
    }
    /** Caches the content of articles that are not cached yet. */
    protected Void cacheImages(Void... voids)
    {
        // Only one caching task runs at a time; a second task returns at once. Even so,
        // onPostExecute still calls release, which the lock class must tolerate.
        if (!cacheLock.acquire("cache", null))
        {
            ErrorLog.log("Won't execute multiple image caching tasks.");
            return null;
        }
        ErrorLog.log("Image caching starts.");
        for (Storage.Article article : Storage.getInstance().getFeedStore().getArticles(
            false, true, false, null))
        {
            // The loop stops when the task is cancelled or when pre-caching is no longer enabled.
            // Articles that are already cached are skipped.
            if (isCancelled() || !Storage.settings.isImagePreCacheEnabled())
                break;
            else if (article.isCached())
                continue;
            article.rewriteImages(null, true);
        }
        return null;
    }
    /** Called when the task is complete. */
    protected void finishCaching(Void aVoid)
    {
        releaseCache(aVoid);
    }
    /** Resets task status. */
    protected void releaseCache(Void aVoid)
    {
        cacheLock.release("cache");
        // A wake lock whose ten minutes ran out is no longer held, and releasing it would throw.
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        ErrorLog.log("Image caching ends.");
    }
    /** Updates caching progress. */
    protected void publishCacheProgress(Void... voids)
    {
        return;
    }
    /** Caches the images. */
    @Override
    protected Void doInBackground(Void... voids)
    {
        return cacheImages(voids);
    }
    /** Handles task cancellation. */
    @Override
    protected void onCancelled(Void aVoid)
    {
        // A cancelled task takes this path instead of onPostExecute, so the lock and wake lock are
        // released in both cases.
        releaseCache(aVoid);
    }
    /** Handles task completion. */
    @Override
    protected void onPostExecute(Void aVoid)
    {
        finishCaching(aVoid);
    }
    /** Acquires the lock. */
    @Override
    protected void onPreExecute()
    {
        if (wakeLock != null)
            wakeLock.acquire(600000);
    }
    /** Updates the caching progress. */
    @Override
    protected void onProgressUpdate(Void... values)
    {
        publishCacheProgress(values);
    }
}
