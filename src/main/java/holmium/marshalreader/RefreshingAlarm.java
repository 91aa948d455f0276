/*
 * Schedules an exact wakeup alarm that runs a background refresh, then schedules the next one. All
 * three pending intents use the same request code and component, so they refer to one alarm; the
 * interval travels as an extra and is reused for each reschedule. onReceive starts a
 * RefreshTracker whose listener gives the verdict: start returns false and reschedules
 * when background refresh is off or the lock is taken. Otherwise it records the task and holds the
 * "background refresh" lock until a cancel or finish releases it and reschedules. runningTask lets
 * cancelRunningTask stop a run in progress and release its lock at once.
 */
package holmium.marshalreader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;

public class RefreshingAlarm extends BroadcastReceiver {
    /**
     * Set only while a run holds the lock, and cleared in onTaskCancelled.
     */
    private static RefreshTracker runningTask;

    public static void cancelRunningTask() {
        if (runningTask != null) {
            runningTask.cancel(true);
            RefreshTracker.refreshLock.release("background refresh");
        }
    }

    public static void cancelAlarm(Context context) {
        // PendingIntent matching ignores extras, so this finds the alarm whatever interval it
        // carried. FLAG_UPDATE_CURRENT creates the pending intent if none exists; it is cancelled
        // with the alarm, so scheduleAlarm's existence check no longer finds it.
        PendingIntent sender = PendingIntent.getBroadcast(context,
                352745,
                new Intent(context, RefreshingAlarm.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        if (sender == null) {
            return;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (am == null) {
            return;
        }

        am.cancel(sender);
        sender.cancel();
        ErrorLog.log("Alarm cancelled.");
    }

    /**
     * interval is in milliseconds, since it is added to elapsedRealtime. A value of zero or less
     * does nothing. With cancelExisting false, an existing alarm is kept unchanged; with true, it
     * is replaced.
     */
    public static void scheduleAlarm(Context context, int interval, boolean cancelExisting) {
        if (interval <= 0) {
            return;
        }

        if (!cancelExisting) {
            // FLAG_NO_CREATE returns null when no matching pending intent exists, which is how an
            // existing alarm is detected.
            PendingIntent existingIntent = PendingIntent.getBroadcast(context,
                    352745,
                    new Intent(context, RefreshingAlarm.class),
                    PendingIntent.FLAG_NO_CREATE);

            if (existingIntent != null) {
                ErrorLog.log("Alarm already exists.");
                return;
            }
        } else {
            cancelAlarm(context);
        }

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        Intent startIntent = new Intent(context, RefreshingAlarm.class);
        startIntent.putExtra("interval", interval);

        // FLAG_UPDATE_CURRENT puts the new interval extra into any matching pending intent.
        // setExact fires once; repetition comes only from the reschedules done in the listener.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context,
                352745,
                startIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the alarm
        manager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval, alarmIntent);
        ErrorLog.log("Alarm set.");
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        ErrorLog.log("Alarm fired.");
        // A missing extra falls back to Integer.MAX_VALUE, which puts the next alarm about 24.8
        // days (2147483647 ms) away.
        final int interval = intent.getIntExtra("interval", Integer.MAX_VALUE);

        RefreshListener listener = new RefreshListener() {
            @Override
            public void onTaskProgress(RefreshTracker task) {
            }

            @Override
            public boolean start(RefreshTracker task) {
                // A skipped run still reschedules, so the chain of alarms continues while
                // background refresh is disabled or the lock is taken.
                if (!Storage.settings.isBackgroundRefreshEnabled() || !RefreshTracker.refreshLock.acquire("background refresh", null)) {
                    scheduleAlarm(context, interval, true);
                    return false;
                }

                runningTask = task;
                return true;
            }

            @Override
            public void onTaskFinished(RefreshTracker task) {
                // A finish is handled exactly like a cancel.
                onTaskCancelled(task);
            }

            @Override
            public void onTaskCancelled(RefreshTracker task) {
                // Releases the lock taken in start before scheduling the next alarm.
                RefreshTracker.refreshLock.release("background refresh");
                runningTask = null;
                scheduleAlarm(context, interval, true);
            }
        };

        // THREAD_POOL_EXECUTOR lets this run in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor.
        new RefreshTracker(false, listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
