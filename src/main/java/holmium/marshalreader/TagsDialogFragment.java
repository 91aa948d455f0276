/*
 * Edits a tags preference as a set of checkable chips. Every known tag from the preference appears
 * unchecked, the tags in its current "|"-separated value are checked, and tags typed into the
 * field are added checked. chipMap holds one chip per normalized name, in insertion order, and
 * that is also the order in which the saved value lists them. On a positive close the checked
 * names are joined into one string, stored in the preference and passed to its change listener.
 */
package holmium.marshalreader;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public class TagsDialogFragment extends PreferenceDialogFragmentCompat {
    protected Button addButton;
    protected EditText inputField;
    protected ChipGroup tagGroup;
    /**
     * One layout params object is shared by every chip added to the group.
     */
    protected final ChipGroup.LayoutParams chipLayoutParams = new ChipGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Keys are normalized names, so a tag typed with extra spaces maps to the chip that already
     * exists.
     */
    protected LinkedHashMap<String, Chip> chipMap = new LinkedHashMap<>();

    private Chip addChip(String name, boolean checked, Context context) {
        name = normalizeTag(name);
        // Names that normalize to nothing are dropped, and no chip is made without a context.
        if (name == null || context == null) return null;
        // An existing chip is returned as it is, without applying checked; addOrCheckTag does the
        // rechecking.
        if (chipMap.containsKey(name)) return chipMap.get(name);
        Chip chip = new Chip(context);
        chipMap.put(name, chip);
        chip.setCheckable(true);
        chip.setText(name);
        setChipChecked(chip, checked);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A checkable chip has already toggled itself; this keeps its icon in step.
                boolean checked = chip.isChecked();
                TagsDialogFragment.this.setChipChecked(chip, checked);
            }
        });
        tagGroup.addView(chip, chipLayoutParams);
        return chip;
    }

    public static TagsDialogFragment newInstance(Preference preference) {
        TagsDialogFragment fragment = new TagsDialogFragment();
        Bundle args = new Bundle(1);
        // PreferenceDialogFragmentCompat finds its preference through this key and a target
        // fragment, which the caller must set before showing the dialog.
        args.putString("key", preference.getKey());
        fragment.setArguments(args);
        return fragment;
    }

    private String normalizeTag(String tag) {
        if (tag == null) return null;
        // Pipes are removed because they separate tags in the stored value; " a|b " becomes "ab".
        // An empty result returns null.
        tag = tag.replaceAll("\\|", "").trim();
        if (tag.length() <= 0) return null;
        return tag;
    }

    private void setChipChecked(Chip chip, boolean checked) {
        if (chip == null) return;
        chip.setChecked(checked);
        // The check icon is visible only while the chip is checked.
        chip.setCheckedIconVisible(checked);
    }

    private void addChips(Set<String> names, Context context) {
        if (names == null) return;
        for (String name : names) {
            addChip(name, false, context);
        }
    }

    private void addOrCheckTag(String name, boolean checked, Context context) {
        String key = normalizeTag(name);
        // Looking up by the normalized name means "x " and "x" reach the same chip.
        Chip chip = chipMap.get(key);
        if (chip != null) {
            setChipChecked(chip, checked);
        } else {
            addChip(name, checked, context);
        }
    }

    private TagsPreference getTagsPreference() {
        return (TagsPreference) getPreference();
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        addButton = view.findViewById(R.id.button_add);
        tagGroup = view.findViewById(R.id.tag_list);
        inputField = view.findViewById(R.id.input);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = normalizeTag(inputField.getText().toString());
                if (tag == null || tag.length() <= 0) return;
                // A typed tag that already exists is checked rather than duplicated, and the field
                // is cleared only after a usable tag.
                addOrCheckTag(tag, true, view.getContext());
                inputField.setText("");
            }
        });
        // Known tags go in first, unchecked; then the saved value checks its tags and adds any
        // that are unknown. With known tags a and b and value "a | z", a and z end up checked and
        // b unchecked, with z placed after b.
        addChips(getTagsPreference().getTags(), view.getContext());
        if (getTagsPreference().getValue() != null) {
            String[] tags = getTagsPreference().getValue().split("\\|");
            for (String tag : tags) {
                addOrCheckTag(tag, true, view.getContext());
            }
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            StringBuilder sb = new StringBuilder();
            Iterator<String> ite = chipMap.keySet().iterator();
            String key;
            while (ite.hasNext()) {
                key = ite.next();
                Chip chip = chipMap.get(key);
                if (chip != null && chip.isChecked()) {
                    sb.append(key);
                    sb.append(" | ");
                }
            }
            // Drops the trailing " | ": checked a and b give "a | b | " and then "a | b". No
            // checked chips give an empty string.
            if (sb.length() > 0) sb.setLength(sb.length() - 3);
            key = sb.toString();
            getTagsPreference().setValue(key);
            getTagsPreference().callChangeListener(key);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

}
