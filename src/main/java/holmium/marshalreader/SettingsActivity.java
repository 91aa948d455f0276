/*
 * Generic preference screen configured through static fields. configure must set the XML, menu,
 * callback and save-on-exit flag before the activity is launched. onCreate clears this activity's
 * private preferences and hosts a SettingsFragment on them. Back either discards at once or asks
 * yes/no/cancel, and both exit paths report the saved flag through onDirtyChanged. Menu items go
 * to the callback first, and the result is always RESULT_OK with refresh_current.
 */
package holmium.marshalreader;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Static so the values survive from configure to onCreate. A later configure overwrites
     * whatever an earlier launch set.
     */
    protected static SettingsFragment.SettingsCallback listener = null;
    protected static boolean saveOnExit = true;
    protected static Integer xmlResId = null, menuResId = null;
    protected SettingsFragment settingsFragment = null;
    /**
     * Starts true and only discardAndExit sets it to false, so saveAndExit always reports true.
     */
    protected boolean saved = true;

    public static void configure(Integer xmlResId, Integer menuResId,
                                 SettingsFragment.SettingsCallback listener, boolean saveOnExit) {
        SettingsActivity.xmlResId = xmlResId;
        SettingsActivity.menuResId = menuResId;
        SettingsActivity.listener = listener;
        SettingsActivity.saveOnExit = saveOnExit;
    }

    public void discardAndExit() {
        saved = false;
        // listener is used without a null check, so configure must have supplied one.
        listener.onDirtyChanged(saved);
        finish();
    }

    public void saveAndExit() {
        // When canLeave returns false the activity stays open and the callback is not notified.
        if (settingsFragment.canLeave()) {
            listener.onDirtyChanged(saved);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // With saveOnExit false or no changes, back discards without prompting, so the callback
        // receives false.
        if (!saveOnExit || !settingsFragment.isChanged()) {
            discardAndExit();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().
                    getString(R.string.parser_prompt_to_save));
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveAndExit();
                }
            });
            builder.setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    discardAndExit();
                }
            });
            builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            AlertDialog dlg = builder.create();
            dlg.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // clear all settings of the activity
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();

        // load settings
        settingsFragment = new SettingsFragment().setPreferencesXmlRes(xmlResId).setCallback(listener).setSharedPreferences(prefs);
        getSupportFragmentManager()
                .beginTransaction().replace(android.R.id.content, settingsFragment).commit();
        Intent intent = new Intent();
        intent.putExtra("refresh_current", true);
        setResult(RESULT_OK, intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With no menu resource the menu stays empty, but true is still returned.
        if (menuResId != null) {
            getMenuInflater().inflate(menuResId, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The callback gets the first chance to handle the item; the default handling runs only if
        // it returns false.
        return (listener.onMenuItemSelected(item, this) || super.onOptionsItemSelected(item));
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
