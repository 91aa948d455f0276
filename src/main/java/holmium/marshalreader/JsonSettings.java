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
    protected JSONObject resolveParent(final String... path) throws JSONException
    {
        JSONObject object = root;

        // Walks every path element except the last. The last element is the key inside the
        // returned parent; a path of one key returns the root.
        for (int i = 0; i < path.length - 1; ++i)
            object = object.getJSONObject(path[i]);
        return object;
    }
    /** Gets the parent node of a specified node, creating one if it does not exist. */
    protected JSONObject resolveOrCreateParent(final String... path) throws JSONException
    {
        JSONObject object = root;

        for (int i = 0; i < path.length - 1; ++i)
        {
            if (!object.has(path[i]))
            {
                // Missing intermediate objects are created as the path is walked. If an existing
                // element is not an object, a JSONException is thrown.
                JSONObject newChild = new JSONObject("{}");
                object.put(path[i], newChild);
                object = newChild;
            }
            else
                object = object.getJSONObject(path[i]);
        }
        return object;
    }
    /** Gets an integer specified by a node path. */
    public int getInt(int defValue, final String... path)
    {
        try
        {
            return resolveParent(path).getInt(path[path.length - 1]);
        }
        catch (JSONException e)
        {
            /* Hide exception. */
        }
        // Any lookup or type error yields the default value.
        return defValue;
    }
    /** Gets a long specified by a node path. */
    public long getLong(long defValue, final String... path)
    {
        try
        {
            return resolveParent(path).getLong(path[path.length - 1]);
        }
        catch (JSONException e)
        {
            /* Hide exception. */
        }
        return defValue;
    }
    /** Gets a path specified by a node path. */
    public String getString(String defValue, final String... path)
    {
        try
        {
            return resolveParent(path).getString(path[path.length - 1]);
        }
        catch (JSONException e)
        {
            /* Hide exception. */
        }
        return defValue;
    }
    /** Gets a boolean specified by a node path. */
    public boolean getBoolean(boolean defValue, final String... path)
    {
        try
        {
            return resolveParent(path).getBoolean(path[path.length - 1]);
        }
        catch (JSONException e)
        {
            /* Hide exception. */
        }
        return defValue;
    }
    /** Stores an integer to a node specified by a node path, creating any missing parents. */
    public void putInt(int value, final String... path)
    {
        try
        {
            resolveOrCreateParent(path).put(path[path.length - 1], value);
        }
        catch (JSONException e)
        {
            ErrorLog.logError(e, true);
        }
    }
    /** Stores a long to a node specified by a node path, creating any missing parents. */
    public void putLong(long value, final String... path)
    {
        try
        {
            resolveOrCreateParent(path).put(path[path.length - 1], value);
        }
        catch (JSONException e)
        {
            ErrorLog.logError(e, true);
        }
    }
    /** Stores a path to a node specified by a node path, creating any missing parents. */
    public void putString(String value, final String... path)
    {
        // A null path is ignored, so the existing value is not removed.
        if (value == null)
            return;
        try
        {
            resolveOrCreateParent(path).put(path[path.length - 1], value);
        }
        catch (JSONException e)
        {
            ErrorLog.logError(e, true);
        }
    }
    /** Stores a boolean to a node specified by a node path; the parents must already exist. */
    public void putBoolean(boolean value, final String... path)
    {
        try
        {
            // Unlike the other setters, this one does not create missing parents, so the error is
            // logged and nothing is stored.
            resolveParent(path).put(path[path.length - 1], value);
        }
        catch (JSONException e)
        {
            ErrorLog.logError(e, true);
        }
    }
    /** Gets a non-empty path specified by a node path.
     * Returns {@code null} if the node does not exist or the value is empty. */
    public String getNonEmptyString(final String... path)
    {
        String text = getString(null, path);

        return (text == null || text.equals("")) ? null : text;
    }
    /** Gets an JSON array specified by a node path, or a new JSON array if the node does not exist.*/
    public JSONArray getArray(final String... path)
    {
        try
        {
            return resolveParent(path).getJSONArray(path[path.length - 1]);
        }
        catch (JSONException e)
        {
            return new JSONArray();
        }
    }
    /** Gets an JSON object specified by a node path, {@code null} if the node does not exist. */
    public JSONObject getObject(final String... path)
    {
        try
        {
            return resolveParent(path).getJSONObject(path[path.length - 1]);
        }
        catch (JSONException e)
        {
            return null;
        }
    }
    /** Stores an array to a node specified by a node path, creating any missing parents. */
    public void putArray(JSONArray array, final String... path)
    {
        try
        {
            resolveOrCreateParent(path).put(path[path.length - 1], array);
        }
        catch (JSONException e)
        {
            ErrorLog.logError(e, true);
        }
    }
    /** Removes the node specified by a node path. */
    public void remove(final String... path)
    {
        try
        {
            // Removing a key can create empty parent objects along the path as a side effect.
            resolveOrCreateParent(path).remove(path[path.length - 1]);
        }
        catch (JSONException e)
        {
            ErrorLog.logError(e, true);
        }
    }
    /** Ensures a node to hold an object has been present. */
    public void ensureObject(final String... path)
    {
        try
        {
            JSONObject chosenParent = resolveOrCreateParent(path);

            if (!chosenParent.has(path[path.length - 1]))
                chosenParent.put(path[path.length - 1], new JSONObject("{}"));
        }
        catch (JSONException e)
        {
            ErrorLog.logError(e, true);
        }
    }
    /** Checks if a node specified by a node path exists. */
    public boolean has(final String... path)
    {
        try
        {
            return resolveParent(path).has(path[path.length - 1]);
        }
        catch (JSONException e)
        {
            /* Hide exception. */
        }
        return false;
    }
}
