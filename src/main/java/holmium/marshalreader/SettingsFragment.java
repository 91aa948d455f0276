/*
 * Shows a preference screen loaded from an XML resource and keeps it in step with a
 * SettingsCallback. The callback supplies stored values, validates edits, decides which keys are
 * enabled or read-only, and hears about accepted changes. onCreatePreferences loads the XML, then
 * bindListeners walks the tree once: it seeds each leaf from the callback, records the leaf's XML
 * summary as a comment in SummaryStore, and attaches the change and click listeners. The XML
 * resource and the callback must be set before the fragment creates its preferences. Each accepted
 * change updates the summary and the value kept in SummaryStore, and canLeave re-validates those
 * kept values across the whole tree.
 */
package holmium.marshalreader;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SettingsFragment extends PreferenceFragmentCompat {

    protected SharedPreferences preferences;
    /**
     * Set when a change passes validation and not cleared anywhere here; read through isChanged.
     */
    protected boolean changed = false;
    protected PreferenceScreen screen;
    protected SummaryStore summaries;
    private int preferencesXmlRes;
    /**
     * Default used until setCallback is called: no stored values, every value valid, every key
     * enabled and none read-only.
     */
    private SettingsCallback callback = new SettingsCallback() {
        @Override
        public Object getStoredValue(String key) {
            return null;
        }

        @Override
        public String validate(PreferenceScreen screen, Preference pref, String key, Object newValue) {
            return null;
        }

        @Override
        public void onScreenReady(PreferenceGroup screen) {
        }

        @Override
        public void onValueChanged(String key, Object newValue) {
        }

        @Override
        public void onDirtyChanged(boolean dirty) {
        }

        @Override
        public boolean onMenuItemSelected(MenuItem item, SettingsActivity activity) {
            return false;
        }

        @Override
        public boolean isEnabled(String key) {
            return true;
        }

        @Override
        public boolean isReadOnly(String key) {
            return false;
        }
    };

    /**
     * Holds, per preference key, the last accepted value and the summary text the XML gave that
     * preference, which is reused as a trailing comment whenever the summary is rebuilt.
     */
    private static class SummaryStore {
        private String summaryPrefix;
        private String summaryPlaceholder;
        private String summarySplitter;
        private Map<String, StoredValue> entries = new LinkedHashMap<>();

        private SummaryStore(String summaryPrefix, String summaryPlaceholder, String summarySplitter) {
            this.summaryPrefix = summaryPrefix;
            this.summaryPlaceholder = summaryPlaceholder;
            this.summarySplitter = summarySplitter;
        }

        public static class StoredValue {
            private Object value = null;
            private String comment = null;

            private StoredValue(Object value, String comment) {
                this.value = value;
                this.comment = comment;
            }
        }

        public StoredValue getEntry(String key) {
            return entries.get(key);
        }

        // With fast set (switches) only the comment is shown, otherwise prefix, value and comment.
        public String buildSummary(String key, String newValue, boolean fast) {
            if (newValue == null) {
                newValue = summaryPlaceholder;
            }
            // The entry must already exist for the key, which bindListeners ensures by calling
            // applyStoredValue before updateSummary.
            String comment = getEntry(key).comment;
            if (comment == null) {
                return fast ? "" : (summaryPrefix + newValue);
            } else {
                // With prefix "Value: ", splitter " / ", value "30" and comment "Seconds", the
                // result is "Value: 30 / Seconds"; with fast set the same entry shows only
                // "Seconds".
                return fast ? comment : (summaryPrefix + newValue + summarySplitter + comment);
            }
        }

        /**
         * Only the first call for a key records the comment. Later calls replace just the value,
         * so the null extract passed by ChangeListener never erases the comment.
         */
        public void setValue(String key, Object value, String extract) {
            StoredValue entry = entries.get(key);
            if (entry != null) {
                entry.value = value;
            } else {
                entries.put(key, new StoredValue(value, extract));
            }
        }
    }

    /**
     * Recurses through screens and categories and validates each leaf's last accepted value,
     * appending every message followed by a blank line. Returns true when at least one leaf fails.
     */
    private boolean collectErrors(PreferenceGroup root, StringBuilder error) {
        boolean result = false;
        int count = root.getPreferenceCount();
        for (int i = 0; i < count; ++i) {
            Preference pref = root.getPreference(i);
            PreferenceGroup group;
            if (pref instanceof PreferenceScreen) {
                group = (PreferenceScreen) pref;
            } else if (pref instanceof PreferenceCategory) {
                group = (PreferenceCategory) pref;
            } else {
                String key = pref.getKey();
                Object value = summaries.getEntry(key).value;
                String message = callback.validate(screen, pref, pref.getKey(), value);
                if (message != null) {
                    error.append(message);
                    error.append("\n\n");
                    result = true;
                }
                continue;
            }
            // The |= keeps an earlier failure from being cleared by a subgroup that validates
            // cleanly.
            result |= collectErrors(group, error);
        }
        return result;
    }

    public SettingsFragment setSharedPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
        return this;
    }

    public SettingsFragment setCallback(SettingsCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        summaries = new SummaryStore(getString(R.string.settings_summary_prefix),
                getString(R.string.settings_summary_placeholder), getString(R.string.settings_comment_splitter));
        // SummaryStore is rebuilt from string resources before the XML loads. onScreenReady runs
        // before binding, so any preferences it adds or changes are the ones that get bound.
        setPreferencesFromResource(preferencesXmlRes, rootKey);
        screen = getPreferenceScreen();
        callback.onScreenReady(screen);
        this.bindListeners(screen, new ChangeListener(), new ClickListener());
    }

    protected void updateSummary(Preference pref, Object newValue) {
        String summary;
        if (pref instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) pref;
            List<String> values = AppUtils.toStringList(listPreference.getEntryValues());
            List<String> entries = AppUtils.toStringList(listPreference.getEntries());
            // A list summary shows the readable entry at the same index as the value. A value that
            // is not among the entry values, including null, leaves the summary unchanged.
            int index = values.indexOf((String) newValue);
            if (index < 0) {
                return;
            }
            summary = summaries.buildSummary(pref.getKey(), entries.get(index), false);
        } else if (pref instanceof SwitchPreferenceCompat) {
            // Switches pass no value, so buildSummary shows only the comment.
            summary = summaries.buildSummary(pref.getKey(), null, true);
        } else if (newValue instanceof String) {
            summary = summaries.buildSummary(pref.getKey(), (String) newValue, false);
        } else {
            // Any other case, such as a null value for a text preference, leaves the current
            // summary in place.
            return;
        }
        pref.setSummary(summary);
    }

    protected void bindListeners(PreferenceGroup screen, ChangeListener listener, ClickListener clickListener) {
        int count = screen.getPreferenceCount();
        for (int i = 0; i < count; ++i) {
            Preference pref = screen.getPreference(i);
            PreferenceGroup group;
            if (pref instanceof PreferenceScreen) {
                group = (PreferenceScreen) pref;
            } else if (pref instanceof PreferenceCategory) {
                group = (PreferenceCategory) pref;
            } else {
                pref.setOnPreferenceChangeListener(listener);
                pref.setOnPreferenceClickListener(clickListener);
                String key = pref.getKey();
                Object value = callback.getStoredValue(key);
                // This must run before updateSummary: it records the XML summary as the comment
                // before that summary is replaced, and it creates the SummaryStore entry that
                // buildSummary reads.
                applyStoredValue(pref, value);
                updateSummary(pref, value);
                // The enabled state is taken from the callback only here, at bind time.
                pref.setEnabled(callback.isEnabled(key));
                continue;
            }
            bindListeners(group, listener, clickListener);
        }
    }

    public SettingsFragment setPreferencesXmlRes(int preferencesXmlRes) {
        this.preferencesXmlRes = preferencesXmlRes;
        return this;
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // A dialog preference opens its editor before the click listener runs, so read-only keys
        // are stopped here.
        if (callback.isReadOnly(preference.getKey())) {
            return;
        }
        // A TagsPreference gets its own chip dialog. The target fragment lets that dialog find the
        // preference by key, and the dialog is shown only while a fragment manager is available.
        if (preference instanceof TagsPreference) {
            DialogFragment f = TagsDialogFragment.newInstance(preference);
            f.setTargetFragment(this, 0);
            if (getFragmentManager() != null) {
                f.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
            }
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * A null stored value becomes the type's empty default, an empty string or false. That default
     * is what SummaryStore keeps, so collectErrors later validates it instead of null. Other
     * preference types are left untouched but still get an entry.
     */
    protected void applyStoredValue(Preference pref, Object value) {
        if (pref instanceof EditTextPreference) {
            if (value == null) {
                value = "";
            }
            ((EditTextPreference) pref).setText((String) value);
        } else if (pref instanceof ListPreference) {
            if (value == null) {
                value = "";
            }
            ((ListPreference) pref).setValue((String) value);
        } else if (pref instanceof SwitchPreferenceCompat) {
            if (value == null) {
                value = false;
            }
            ((SwitchPreferenceCompat) pref).setChecked((Boolean) value);
        } else if (pref instanceof TagsPreference) {
            if (value == null) {
                value = "";
            }
            ((TagsPreference) pref).setValue((String) value);
        }
        // Because this runs before updateSummary, this is still the summary the XML set.
        CharSequence summary = pref.getSummary();
        summaries.setValue(pref.getKey(), value, summary == null ? null : summary.toString());
    }

    /**
     * When any kept value fails validation, all messages are shown together in one dialog and
     * false is returned; otherwise true.
     */
    public boolean canLeave() {
        StringBuilder message = new StringBuilder();
        if (collectErrors(screen, message)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message.toString().trim());
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
            return false;
        }
        return true;
    }

    public boolean isChanged() {
        return changed;
    }

    private class ClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Returning true marks the click as handled; dialog editors of read-only keys are
            // stopped in onDisplayPreferenceDialog and their changes in ChangeListener.
            return callback.isReadOnly(preference.getKey());
        }

    }

    private class ChangeListener implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            // Returning false rejects the change, so the preference keeps its old value.
            if (callback.isReadOnly(key)) {
                return false;
            }
            String error = callback.validate(getPreferenceScreen(), preference, key, newValue);
            if (error == null) {
                updateSummary(preference, newValue);
                // A null value is not stored, so the previous value stays in SummaryStore for
                // canLeave to check.
                if (newValue != null) {
                    summaries.setValue(preference.getKey(), newValue, null);
                }
                callback.onValueChanged(key, newValue);
                changed = true;
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(error);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
            // True lets the preference take the new value; after an error it keeps the old one
            // while the dialog shows the message.
            return error == null;
        }

    }

    /**
     * getStoredValue seeds each leaf, validate returns null for a valid value or the message to
     * show, and isEnabled and isReadOnly are asked once per key.
     */
    public interface SettingsCallback {
        Object getStoredValue(String key);

        String validate(PreferenceScreen screen, Preference pref, String key, Object newValue);

        void onScreenReady(PreferenceGroup screen);

        void onValueChanged(String key, Object newValue);

        void onDirtyChanged(boolean dirty);

        boolean onMenuItemSelected(MenuItem item, SettingsActivity activity);

        boolean isEnabled(String key);

        boolean isReadOnly(String key);
    }


}
