/*
 * Dialog preference that holds a plain string value and an ordered set of unique tags, and uses
 * R.layout.tags_input as its dialog layout. The shorter constructors chain down to the
 * four-argument one, using editTextPreferenceStyle as the default style attribute.
 */
package holmium.marshalreader;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import java.util.LinkedHashSet;
import java.util.Set;

class TagsPreference extends DialogPreference {
    private String value;
    private Set<String> tags;

    public TagsPreference(Context context) {
        this(context, null);
    }

    public TagsPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.editTextPreferenceStyle);
    }

    public TagsPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public TagsPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Keeps insertion order and drops duplicates: adding "a", "b", "a" gives [a, b].
        tags = new LinkedHashSet<>(); // unique && in order.
        setPersistent(false);
        setDialogLayoutResource(R.layout.tags_input);
    }

    public void setValue(String v) {
        value = v;
    }

    public void setTags(Set<String> tagList) {
        // Copies into the existing set instead of keeping the caller's set. A null argument would
        // make addAll throw.
        tags.clear();
        tags.addAll(tagList);
    }

    public String getValue() {
        return value;
    }

    public Set<String> getTags() {
        // Returns the internal set itself, so a caller's changes alter this preference's tags.
        return tags;
    }
}
