/*
 * Exercises the main settings screen under Robolectric. setUp starts the app past its first-start
 * screen, opens settings through the home drawer item, and builds SettingsActivity from the intent
 * that item started. Tests reach preferences through the activity's first fragment and call their
 * change listeners directly. They then check what the listeners write to Storage.settings, which
 * pages they open and which alarms they leave on the shadow alarm manager.
 */
package holmium.marshalreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainSettingsTest {
    private ActivityArticleList home;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        home = TestApp.firstStart();
        // Drains the activity that the home screen started on its own, so the next call returns
        // the intent sent by the settings item.
        shadowOf(home).getNextStartedActivity();
        home.onNavigationItemSelected(new RoboMenuItem(R.id.menu_main_settings));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the activity from the captured intent so it gets that intent's extras. Idling the
        // main looper lets the preference fragment attach before preference() looks it up.
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Takes the fragment at index 0 as the preference screen. findPreference returns null for an
     * unknown key, so a wrong key shows up as a NullPointerException in the caller.
     */
    private Preference preference(String key) {
        return ((PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0)).findPreference(key);
    }

    /**
     * Package-visible static helper that returns the shadow of the application's AlarmManager, so
     * tests can inspect scheduled alarms instead of waiting for them.
     */
    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void settingsShowStoredValuesAndStoreChangesWithTheirTypes() throws Exception {
        assertEquals("5", ((ListPreference) preference(Storage.Settings.ARTICLE_EXPIRE_DAYS_KEY)).getValue());
        assertEquals("MarshalReader 0.3.5 Beta", preference(home.getString(R.string.version_key)).getSummary().toString()
                .replace(home.getString(R.string.settings_summary_prefix), ""));
        ListPreference browsers = (ListPreference) preference(Storage.Settings.BROWSER_PREFERENCE_KEY);
        assertEquals("system_default", browsers.getEntryValues()[0].toString());

        // callChangeListener returns the listener's verdict, where true means the value is
        // accepted. The list preference hands over the string "10", yet the stored JSON holds the
        // int 10, so the listener converts each value to its setting's type.
        assertTrue(preference(Storage.Settings.ARTICLE_EXPIRE_DAYS_KEY).callChangeListener("10"));
        assertTrue(preference(Storage.Settings.SHOW_EXTRACT_KEY).callChangeListener(false));
        assertTrue(preference(Storage.Settings.SEARCH_ENGINE1_NAME_KEY).callChangeListener("Finder"));
        JSONObject stored = new JSONObject(Storage.settings.toJson("{}"));
        assertEquals(10, stored.get(Storage.Settings.ARTICLE_EXPIRE_DAYS_KEY));
        assertEquals(false, stored.get(Storage.Settings.SHOW_EXTRACT_KEY));
        assertEquals("Finder", stored.get(Storage.Settings.SEARCH_ENGINE1_NAME_KEY));
        // The listener updates this static flag as well as the stored setting. The test puts it
        // back to true so the change does not carry into code that reads the flag later.
        assertFalse(ActivityArticleList.showExtract);
        ActivityArticleList.showExtract = true;
    }

    @Test
    public void licencesAndLogEntriesOpenTheirPages() {
        // Each page item starts an activity whose html_path extra names the page file to show.
        preference(home.getString(R.string.licences_key)).performClick();
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals("licenses.html", page.getStringExtra("html_path"));
        preference(home.getString(R.string.logcat_key)).performClick();
        assertEquals("logcat.html", shadowOf(settings).getNextStartedActivity().getStringExtra("html_path"));
    }

    @Test
    public void strategyAndIntervalSetOrCancelTheAlarm() {
        assertTrue(preference(Storage.Settings.BACKGROUND_REFRESH_STRATEGY_KEY).callChangeListener("never"));
        // The "never" strategy leaves no alarm scheduled.
        assertNull(alarms().peekNextScheduledAlarm());

        // An interval never saved counts as the two hours the screen shows.
        Storage.settings.remove(Storage.Settings.BACKGROUND_REFRESH_INTERVAL_KEY);
        assertTrue(preference(Storage.Settings.BACKGROUND_REFRESH_STRATEGY_KEY).callChangeListener("always"));
        // 120 minutes times 60000 ms is 7,200,000 ms after now, on the elapsedRealtime clock. The
        // exact match relies on the test clock not moving between the listener call and the check.
        assertEquals(SystemClock.elapsedRealtime() + 120 * 60000, alarms().peekNextScheduledAlarm().getTriggerAtMs());

        assertTrue(preference(Storage.Settings.BACKGROUND_REFRESH_STRATEGY_KEY).callChangeListener("always"));
        // After a change to 30 minutes the trigger is 1,800,000 ms ahead. A count of one shows
        // that rescheduling replaces the earlier alarm rather than adding a second.
        assertTrue(preference(Storage.Settings.BACKGROUND_REFRESH_INTERVAL_KEY).callChangeListener("30"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + 30 * 60000, alarm.getTriggerAtMs());
        assertEquals(1, alarms().getScheduledAlarms().size());

        // A later start after the alarm was cancelled sets it again.
        assertTrue(preference(Storage.Settings.BACKGROUND_REFRESH_STRATEGY_KEY).callChangeListener("never"));
        // putString takes the value first and the key second. Writing straight to storage skips
        // the listener, so only the new home screen start below can set the alarm again.
        Storage.settings.putString("always", Storage.Settings.BACKGROUND_REFRESH_STRATEGY_KEY);
        // Reads the clock before the build, which works because setup does not advance it.
        long start = SystemClock.elapsedRealtime();
        Robolectric.buildActivity(ActivityArticleList.class).setup();
        assertEquals(start + 30 * 60000, alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }
}
