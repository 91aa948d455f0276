package holmium.marshalreader;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 以json数组形式缓存配置文件中指定key的数据。
 */
class JsonCache extends ConfigFile {
    JSONArray entries;
    /**
     * Caches the last entry returned by getEntry. The -1 start value means nothing is cached yet,
     * because no valid index is negative.
     */
    private int currentIndex = -1;
    private JSONObject current;
    
    private final String lookupKey;
    /**
     * JsonCache类的构造函数。详细参见 {@link #load()}
     *
     * @param lookupKey   json数组对应的key
     * @param cacheFile   已存储的json文件
     * @param isOverwrite 为true时不加载已存储的数据
     * @throws IOException 创建文件失败
     * @see ConfigFile#ConfigFile(File, boolean)
     */
    JsonCache(String lookupKey, File cacheFile, boolean isOverwrite) throws IOException {
        super(cacheFile, isOverwrite);
        this.lookupKey = lookupKey;
        if(isOverwrite) {
            // Stored data is not read: the cache starts empty and save() overwrites the file.
            root = new JSONObject();
            entries = new JSONArray();
        } else {
            load();
        }
    }
    /**
     * 从配置中加载json数组，移除已标记删除的项，有变动时保存。
     */
    private void load(){
        if(this.entries == null) {
            boolean doSave = false;
            this.entries = getArray(lookupKey);
            try {
                // Walks backwards so that removing index i does not shift the entries still to be
                // checked.
                for (int i = entries.length()-1; i >= 0; --i){
                    JSONObject entry = this.entries.getJSONObject(i);
                    if(!entry.has("deletion")) continue;
                    entries.remove(i);
                    doSave = true;
                }
            } catch (JSONException e) {
                // A bad entry stops the scan, but entries already removed before it are still
                // saved below.
                ErrorLog.logError(e, true);
            }
            if(doSave) save();
        }
    }
    @Override
    public void save() {
        putArray(entries, lookupKey);
        super.save();
    }
    /**
     * 获取指定Index的json
     * @param index 指定的index
     * @return 找到的json
     */
    public JSONObject getEntry(int index){
        // A cached hit skips the bounds check. An entry marked deleted after it was cached is
        // still reported as null.
        if(currentIndex == index) return current.has("deletion") ? null : current;
        if(index<0 || index>=entries.length()) return null;
        try {
            JSONObject o = entries.getJSONObject(index);
            if (o.has("deletion")) return null;
            currentIndex = index;
            current = o;
            return o;
        } catch (JSONException e) {
            ErrorLog.logError(e, true);
        }
        return null;
    }
    /**
     * 添加mapData到内存缓存中
     * @param mapData 源数据
     * @return 生成的json的引用
     */
    public JSONObject addEntry(Map<String, Object> mapData) {
        // The new entry lives in memory only until save() writes the array back.
        JSONObject jsonData = new JSONObject(mapData);
        this.entries.put(jsonData);
        return jsonData;
    }
    @Override
    public void reload() {
        super.reload();
        // The array is handed back to the configuration and read again, so entries marked deleted
        // are removed while unsaved additions stay; indices shift, so the cached entry is dropped.
        putArray(entries, lookupKey);
        entries = null;
        currentIndex = -1;
        load();
    }
    public int size(){
        return entries.length();
    }
    
    public void markDeleted(int n) {
        try {
            JSONObject jsonData = getEntry(n);
            // Marks the entry for deletion instead of removing it now, so indices stay stable.
            // load() removes it on the next reload.
            if (jsonData != null) jsonData.put("deletion", true);
        } catch (JSONException e) {
            ErrorLog.logError(e, true);
        }
    }
}
