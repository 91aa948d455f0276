/*
 * Keeps a JSON object in memory and mirrors it to one file through StoredFile. The object is read
 * at construction or later, written back only by save, and discarded and re-read by reset. delete
 * removes the file and leaves the instance closed. After that, save, setModifiedTime, getModifiedTime and
 * getFilePath return early.
 */
package holmium.marshalreader;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration file that has a json structure.
 */
class ConfigFile extends JsonSettings {
    protected StoredFile file;

    /**
     * Constructs a new config file using a original file as storage.
     * @param storageFile The file to store configurations into.
     * @param lazyLoad Whether to skip reading the file now.
     * @throws IOException If creation failed.
     */
    ConfigFile(File storageFile, boolean lazyLoad) throws IOException {
        // A failure to wrap the file is logged and rethrown, so no instance is built without a
        // file.
        try {
            file = new StoredFile(storageFile);
        } catch (IOException e) {
            ErrorLog.logError(e, false);
            throw e;
        }

        if (!lazyLoad) {
            load();
        }
    }

    private void load() {
        // Does nothing once loaded, so reload never discards in-memory edits; reset clears root
        // first to force a read.
        if (root != null || file == null) {
            return;
        }

        try {
            // Text that is not valid JSON is logged and leaves root null.
            root = new JSONObject(file.readTextOr("{}"));
        } catch (JSONException e) {
            ErrorLog.logError(e, true);
        }
    }

    /**
     * Loads the file on disk if it has not been loaded yet.
     */
    public void reload() {
        load();
    }

    /**
     * Sets the modification time of the file.
     * @param modifiedTime The new modification time.
     */
    public void setModifiedTime(long modifiedTime) {
        if (file != null) {
            file.setModifiedTime(modifiedTime);
        }
    }

    /**
     * Reads the content of the current file.
     * @param defValue Value returned when the content cannot be read.
     * @return Char sequence as String.
     */
    public String toJson(String defValue) {
        return file.readTextOr(defValue);
    }

    /**
     * Saves the content to original file.
     */
    public void save() {
        // Skips writing when the file does not exist yet and the object has no keys, so an empty
        // configuration never creates a file.
        if (file == null || (!file.file.isFile() && root.length() <= 0)) {
            return;
        }

        file.writeText(root.toString());
    }

    /**
     * Checks whether this file is closed.
     * @return If the associated file has been closed.
     */
    public boolean isClosed() {
        return file == null;
    }

    /**
     * Discards the loaded configuration and reads it again from the file.
     */
    public void reset() {
        root = null;
        load();
    }

    /**
     * Retrieves the file path of current file.
     * @return The full path of current file, or null if closed or not resolvable.
     */
    public String getFilePath() {
        if (isClosed()) {
            return null;
        }

        try {
            return file.file.getCanonicalPath();
        } catch (IOException e) {
            ErrorLog.logError(e, false);
            return null;
        }
    }

    /**
     * Compares with another object by identity.
     * @param other Another object to compare with.
     * @return Whether other is this same instance.
     */
    @Override
    public boolean equals(Object other) {
        // Compares by identity only, so two instances over the same file are never equal.
        return this == other;
    }

    /**
     * Gets the modification time of the file.
     * @return The time as found on file system, or 0 if closed.
     */
    public long getModifiedTime() {
        if (file == null) {
            return 0;
        }

        return file.getModifiedTime();
    }

    /**
     * Close the file and delete from system.
     */
    public void delete() {
        if(isClosed()) {
            return;
        }

        // file is cleared after deleting, so isClosed turns true and later saves do nothing.
        file.deleteFile();
        file = null;
    }
}
