/*
 * Tests the alarm-driven background refresh. setUp sets the background strategy to "always",
 * serves RefreshTest's RSS from a local site and registers a feed for it. fire() then hands
 * RefreshingAlarm an intent with a 60,000 ms interval. One test checks that the refresh runs under
 * refreshLock and that the next alarm is set one interval ahead. The other checks that a lock
 * already held for a manual refresh makes the alarm reschedule without fetching.
 */
package holmium.marshalreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundRefreshTest {
    private final TestApp.Site site = new TestApp.Site();
    private Storage.Feed feed;

    @Before
    public void setUp() throws Exception {
        TestApp.firstStart();
        Storage.settings.putString("always", Storage.Settings.BACKGROUND_REFRESH_STRATEGY_KEY);
        feed = TestApp.addFeed(site.put("/rss.xml", RefreshTest.RSS), "INTERNAL:rss");
        FeedListAdapter.loadFeeds();
    }

    @After
    public void tearDown() throws Exception {
        // The lock is static, so it is released here to keep a held lock from carrying into the
        // next test.
        RefreshTracker.refreshLock.release(null);
        site.server.shutdown();
    }

    /** The alarm fires as Android delivers it: the receiver gets the alarm's intent. */
    private static void fire() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RefreshingAlarm.class).putExtra("interval", 60000);
        new RefreshingAlarm().onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    @Test
    public void firedAlarmRefreshesAndReschedules() throws Exception {
        fire();
        // The lock is already taken when onReceive returns, before the refresh work is done.
        assertTrue(RefreshTracker.refreshLock.isHeldBy("background refresh"));
        TestApp.waitUntil(() -> !RefreshTracker.refreshLock.isHeldBy(null));
        // The served RSS is expected to yield two articles.
        assertEquals(2, feed.getArticles(false, false, false, null).size());
        // The next alarm is due one interval after now on the elapsed-realtime clock.
        assertEquals(SystemClock.elapsedRealtime() + 60000,
                MainSettingsTest.alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void firedAlarmSkipsWhileAManualRefreshHoldsTheLock() throws Exception {
        RefreshTracker.refreshLock.acquire("manually refresh", null);
        fire();
        TestApp.waitUntil(() -> MainSettingsTest.alarms().peekNextScheduledAlarm() != null);
        assertEquals(SystemClock.elapsedRealtime() + 60000,
                MainSettingsTest.alarms().peekNextScheduledAlarm().getTriggerAtMs());
        // The pause gives any refresh that had started time to reach the server before the request
        // count is checked.
        Thread.sleep(200);
        assertEquals(0, site.server.getRequestCount());
        assertTrue(RefreshTracker.refreshLock.isHeldBy("manually refresh"));
    }
}
