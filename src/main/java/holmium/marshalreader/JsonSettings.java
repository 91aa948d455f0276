package holmium.marshalreader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Base class that wraps settings stored in JSON format. */
class JsonSettings
{
    /** Root JSON node of the settings. */
    protected JSONObject root;

    /** Creates a JSON settings object without a root node. */
    JsonSettings()
    {
        root = null;
    }
    /** Creates a JSON settings object represented by a JSON object. */
    JsonSettings(JSONObject config)
    {
        // A null object is replaced with an empty one. The no-argument constructor leaves the root
        // null, and every accessor then fails on a null root.
        root = (config != null) ? config : new JSONObject();
    }
    /** Gets the parent node of the node to retrieve. */
    protected JSONObject resolveParent(final String... string) throws JSONException
    {
        JSONObject object = root;

        // Walks every path element except the last. The last element is the key inside the
        // returned parent; a path of one key returns the root.
        for (int i = 0; i < string.length - 1; ++i)
            object = object.getJSONObject(string[i]);
        return object;
    }
    /** Gets the parent node of a specified node, creating one if it does not exist. */
    protected JSONObject resolveOrCreateParent(final String... string) throws JSONException
    {
        JSONObject object = root;

        for (int i = 0; i < string.length - 1; ++i)
        {
            if (!object.has(string[i]))
            {
                // Missing intermediate objects are created as the path is walked. If an existing
                // element is not an object, a JSONException is thrown.
                JSONObject newChild = new JSONObject("{}");
                object.put(string[i], newChild);
                object = newChild;
            }
            else
                object = object.getJSONObject(string[i]);
        }
        return object;
    }
    /** Gets an integer specified by a node path. */
    public int getInt(int defValue, final String... string)
    {
        try
        {
            return resolveParent(string).getInt(string[string.length - 1]);
        }
        catch (JSONException e)
        {
            /* Hide exception. */
        }
        // Any lookup or type error yields the default value.
        return defValue;
    }
    /** Gets a long specified by a node path. */
    public long getLong(long defValue, final String... string)
    {
        try
        {
            return resolveParent(string).getLong(string[string.length - 1]);
        }
        catch (JSONException e)
        {
            /* Hide exception. */
        }
        return defValue;
    }
    /** Gets a string specified by a node path. */
    public String getString(String defValue, final String... string)
    {
        try
        {
            return resolveParent(string).getString(string[string.length - 1]);
        }
        catch (JSONException e)
        {
            /* Hide exception. */
        }
        return defValue;
    }
    /** Gets a boolean specified by a node path. */
    public boolean getBoolean(boolean defValue, final String... string)
    {
        try
        {
            return resolveParent(string).getBoolean(string[string.length - 1]);
        }
        catch (JSONException e)
        {
            /* Hide exception. */
        }
        return defValue;
    }
    /** Stores an integer to a node specified by a node path, creating any missing parents. */
    public void putInt(int value, final String... string)
    {
        try
        {
            resolveOrCreateParent(string).put(string[string.length - 1], value);
        }
        catch (JSONException e)
        {
            ErrorLog.logError(e, true);
        }
    }
    /** Stores a long to a node specified by a node path, creating any missing parents. */
    public void putLong(long value, final String... string)
    {
        try
        {
            resolveOrCreateParent(string).put(string[string.length - 1], value);
        }
        catch (JSONException e)
        {
            ErrorLog.logError(e, true);
        }
    }
    /** Stores a string to a node specified by a node path, creating any missing parents. */
    public void putString(String value, final String... string)
    {
        // A null string is ignored, so the existing value is not removed.
        if (value == null)
            return;
        try
        {
            resolveOrCreateParent(string).put(string[string.length - 1], value);
        }
        catch (JSONException e)
        {
            ErrorLog.logError(e, true);
        }
    }
    /** Stores a boolean to a node specified by a node path; the parents must already exist. */
    public void putBoolean(boolean value, final String... string)
    {
        try
        {
            // Unlike the other setters, this one does not create missing parents, so the error is
            // logged and nothing is stored.
            resolveParent(string).put(string[string.length - 1], value);
        }
        catch (JSONException e)
        {
            ErrorLog.logError(e, true);
        }
    }
    /** Gets a non-empty string specified by a node path.
     * Returns {@code null} if the node does not exist or the value is empty. */
    public String getNonEmptyString(final String... string)
    {
        String text = getString(null, string);

        return (text == null || text.equals("")) ? null : text;
    }
    /** Gets an JSON array specified by a node path, or a new JSON array if the node does not exist.*/
    public JSONArray getArray(final String... string)
    {
        try
        {
            return resolveParent(string).getJSONArray(string[string.length - 1]);
        }
        catch (JSONException e)
        {
            return new JSONArray();
        }
    }
    /** Gets an JSON object specified by a node path, {@code null} if the node does not exist. */
    public JSONObject getObject(final String... string)
    {
        try
        {
            return resolveParent(string).getJSONObject(string[string.length - 1]);
        }
        catch (JSONException e)
        {
            return null;
        }
    }
    /** Stores an array to a node specified by a node path, creating any missing parents. */
    public void putArray(JSONArray array, final String... string)
    {
        try
        {
            resolveOrCreateParent(string).put(string[string.length - 1], array);
        }
        catch (JSONException e)
        {
            ErrorLog.logError(e, true);
        }
    }
    /** Removes the node specified by a node path. */
    public void remove(final String... string)
    {
        try
        {
            // Removing a key can create empty parent objects along the path as a side effect.
            resolveOrCreateParent(string).remove(string[string.length - 1]);
        }
        catch (JSONException e)
        {
            ErrorLog.logError(e, true);
        }
    }
    /** Ensures a node to hold an object has been present. */
    public void ensureObject(final String... string)
    {
        try
        {
            JSONObject chosenParent = resolveOrCreateParent(string);

            if (!chosenParent.has(string[string.length - 1]))
                chosenParent.put(string[string.length - 1], new JSONObject("{}"));
        }
        catch (JSONException e)
        {
            ErrorLog.logError(e, true);
        }
    }
    /** Checks if a node specified by a node path exists. */
    public boolean has(final String... string)
    {
        try
        {
            return resolveParent(string).has(string[string.length - 1]);
        }
        catch (JSONException e)
        {
            /* Hide exception. */
        }
        return false;
    }
}
