/*
 * Packs parser and feed settings into a JSON object whose "root" array holds one node per item,
 * each with a type, a name and the item's serialized content. It also restores such nodes into the
 * local stores. An export is Base64 of that JSON placed between -----START: and :END----- markers.
 * Import scans a text for any number of these blocks and decodes and restores each one in turn.
 * appendItem builds a document, and toShareString or copyToClipboard exports it; importData or
 * importFromClipboard reads it back through the parsing constructor and restoreAll.
 */
package holmium.marshalreader;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BackupDocument extends JsonSettings {
    /**
     * The array of item nodes; restoreItem and appendItem address nodes in it by position.
     */
    JSONArray items;

    BackupDocument() {
        root = new JSONObject();
        items = getArray("root");
        // Stores the array under "root" so a fresh document carries the key that the parsing
        // constructor requires.
        putArray(items, "root");
    }

    /**
     * Throws on malformed JSON and also when the "root" key is absent, so a JSON object that is
     * not a backup is rejected rather than read as empty.
     */
    BackupDocument(String json) throws JSONException {
        root = new JSONObject(json);
        if (root.has("root")) {
            items = getArray("root");
        } else {
            throw new JSONException("No root key");
        }
    }

    private JsonSettings getOrCreateNode(int position) {
        try {
            // When position is past the end, JSONArray.put fills the gap with nulls; with length 2
            // and position 4, indices 2 and 3 become null. appendNode passes the current length,
            // so it adds exactly one node.
            if (items.length() - 1 < position) items.put(position, new JSONObject());
            return new JsonSettings(items.getJSONObject(position));
        } catch (JSONException e) {
            // A non-object element at this position yields null, which restoreItem turns into an
            // IOException.
            return null;
        }
    }

    public static void importData(String restoreData) throws IOException, JSONException {
        if (restoreData == null) throw new IOException();
        // For "x-----START:B64:END-----y" the split gives "x", which has no end marker and is
        // skipped, and "B64:END-----y", which is cut down to "B64". Text before the first start
        // marker and after each end marker is ignored.
        String[] blocks = restoreData.split("-----START:");
        for (String block : blocks) {
            int i = block.indexOf(":END-----");
            if (i < 0) continue;
            block = block.substring(0, i);
            block = AppUtils.decodeBase64(org.apache.commons.lang3.StringUtils.deleteWhitespace(block));
            // A block whose JSON fails to parse throws out of the loop, and blocks before it stay
            // restored.
            new BackupDocument(block).restoreAll();
        }
    }

    public static void importFromClipboard(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        try {
            // Catching Throwable means any failure along this chain, including a null clip, ends
            // in the failure toast and an error log entry instead of a crash.
            importData(clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            AppUtils.showToast(R.string.has_been_imported, context);
        } catch (Throwable e) {
            AppUtils.showToast(R.string.import_failed, context);
            ErrorLog.logError(e, false);
        }
    }

    private JsonSettings appendNode() {
        return getOrCreateNode(items.length());
    }

    public ConfigFile restoreItem(int i, String typeName) throws IOException, JSONException {
        // An index past the end returns null instead of creating a node.
        if (items.length() - 1 < i) return null;
        JsonSettings node = getOrCreateNode(i);
        if (node == null) throw new IOException();
        String type = node.getNonEmptyString("type");
        String uuid = node.getNonEmptyString("uuid");
        String content = node.getNonEmptyString("content");
        // An item missing any one of the three fields counts as corrupt.
        if ((type == null) || (uuid == null) || (content == null)) throw new IOException();
        // Items of another type are skipped with null, which lets restoreAll make one pass per
        // type.
        if (typeName != null && !typeName.equals(type)) {
            return null;
        }

        ConfigFile saver = null;
        if ("parser".equals(type)) {
            Storage.ParserStore store = Storage.getInstance().getParserStore();
            // Names with the INTERNAL: prefix are never overwritten: the existing parser is
            // returned unchanged and nothing is saved.
            if (uuid.startsWith("INTERNAL:")) return store.loadParser(uuid, false);
            Storage.Parser parser = store.loadParser(uuid, false);
            if (parser != null) {
                // Only a parser that came from an earlier import is overwritten in place. A
                // locally created one with the same name is kept, and the content goes into a
                // newly created parser.
                if (parser.getBoolean(false, "is_imported")) {
                    saver = parser;
                } else { // A self-created parser with same name exists
                    saver = store.createParser();
                }
            } else { // A parser with random uuid is supposed to be imported
                saver = store.getParser(uuid);
            }
        } else if ("feed".equals(type)) {
            Storage.FeedStore store = Storage.getInstance().getFeedStore();
            Storage.Feed feed = store.getFeedNamed(uuid, false);
            if (feed != null) {
                if (feed.getBoolean(false, "is_imported")) {
                    saver = feed;
                } else { // A self-created feed with same name exists
                    saver = store.createFeed();
                }
            } else { // A non-existing feed is supposed to be imported
                saver = store.newFeedNamed(uuid);
            }
        }
        if (saver == null) throw new IOException();
        // The stored content replaces the target's whole settings object; the flags below are then
        // applied on top of it.
        saver.root = new JSONObject(content);
        if (saver instanceof Storage.Parser) {
            saver.putBoolean(true, "is_imported");
            ((Storage.Parser) saver).initMarkers();
        } else if (saver instanceof Storage.Feed) {
            saver.putBoolean(true, "is_imported");
            // The imported feed starts with zero read and article counts and no last status,
            // whatever the content held.
            saver.putInt(0, Storage.Feed.READ_COUNT_KEY);
            saver.putInt(0, Storage.Feed.ARTICLE_COUNT_KEY);
            saver.remove("last_status");
        } else {
            throw new IOException();
        }
        saver.save();
        return saver;
    }

    /**
     * Returns null for an item that is neither a parser nor a feed, and otherwise returns this
     * document, so calls can be chained.
     */
    public BackupDocument appendItem(ConfigFile item) {
        String type = null;
        String uuid = null;
        if (item instanceof Storage.Parser) {
            type = "parser";
            uuid = ((Storage.Parser) item).getName();
        } else if (item instanceof Storage.Feed) {
            type = "feed";
            uuid = ((Storage.Feed) item).getName();
        } else {
            return null;
        }
        JsonSettings node = appendNode();
        node.putString(type, "type");
        node.putString(uuid, "uuid");
        // The item's full JSON is nested as a string, which restoreItem parses back with new
        // JSONObject(content).
        node.putString(item.toJson("{}"), "content");
        return this;
    }

    public void restoreAll() throws IOException, JSONException {
        // Every parser is restored in a full pass before any feed, whatever their order in the
        // array.
        for (int i = 0; i < items.length(); i++) {
            restoreItem(i, "parser");
        }
        for (int i = 0; i < items.length(); i++) {
            restoreItem(i, "feed");
        }
    }

    public void copyToClipboard(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Shared", toShareString());
        clipboard.setPrimaryClip(clip);
    }

    public String toShareString() {
        // Line breaks and other whitespace are stripped so the Base64 forms one unbroken run
        // between the markers that importData searches for.
        return "-----START:" + org.apache.commons.lang3.StringUtils.deleteWhitespace(AppUtils.encodeBase64(toString()).replace("\r", "").replace("\n", "")) + ":END-----";
    }

    @Override
    public String toString() {
        return root.toString();
    }

}
