/*
 * Collects the parameters for one HTTP request: plain string values live in this map itself, while
 * lists, maps, sets, file arrays and stream arrays each go in their own side map, created on first
 * use. Numbers and booleans are turned into text before storing. Before sending,
 * chargeCollectionsParams flattens the list, map and set values into indexed string entries in
 * this map. toString joins only the string entries. containsKey and remove check the string
 * entries first, then lists, files and streams.
 */
package tw.com.lanvotix.android.api;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 發HTTP要求的參數包裹</br>
 * 內容可為字串(類似Map),List,Map,Set,File[],InputStream[]</br>
 * 查詢與移除時以字串為優先,</br>
 * 其後依List,File,InputStream的順序判斷
 */
public class RequestParams extends ConcurrentHashMap<String, String> {

    /**
     * Each side map stays null until the first put of its kind, which is why every reader checks
     * for null before using it.
     */
    private ConcurrentHashMap<String, List> listMap;
    private ConcurrentHashMap<String, Map> mapMap;
    private ConcurrentHashMap<String, Set> setMap;
    private ConcurrentHashMap<String, File[]> fileMap;
    private ConcurrentHashMap<String, InputStream[]> streamMap;

    public RequestParams() {
        super();
    }

    /**
     * Each constructor just calls the matching put overload, so null and replace rules are the
     * same as calling put directly.
     */
    public RequestParams(String key, String value) {
        super();
        put(key, value);
    }

    /**
     * Stored as String.valueOf text, for example 42 becomes "42", 3.5f becomes "3.5" and true
     * becomes "true".
     */
    public RequestParams(String key, int value) {
        super();
        put(key, value);
    }

    public RequestParams(String key, long value) {
        super();
        put(key, value);
    }

    public RequestParams(String key, float value) {
        super();
        put(key, value);
    }

    public RequestParams(String key, boolean value) {
        super();
        put(key, value);
    }

    public RequestParams(String key, @NonNull List value) {
        super();
        put(key, value);
    }

    public RequestParams(String key, @NonNull Map value) {
        super();
        put(key, value);
    }

    public RequestParams(String key, @NonNull Set value) {
        super();
        put(key, value);
    }

    public RequestParams(String key, @NonNull File value) {
        super();
        put(key, value);
    }

    public RequestParams(String key, @NonNull File[] value) {
        super();
        put(key, value);
    }

    public RequestParams(String key, @NonNull InputStream value) {
        super();
        put(key, value);
    }

    public RequestParams(String key, @NonNull InputStream[] value) {
        super();
        put(key, value);
    }

    /**
     * ConcurrentHashMap throws NullPointerException for a null key or value; this override skips
     * the entry and returns null instead.
     */
    @Override
    public String put(String key, String value) {
        // key或value為null時不加入
        if (key != null && value != null) {
            return super.put(key, value);
        }
        return null;
    }

    public void put(String key, int value) {
        if (key == null) {
            return;
        }
        put(key, String.valueOf(value));
    }

    public void put(String key, long value) {
        if (key == null) {
            return;
        }
        put(key, String.valueOf(value));
    }

    public void put(String key, float value) {
        if (key == null) {
            return;
        }
        put(key, String.valueOf(value));
    }

    public void put(String key, boolean value) {
        put(key, String.valueOf(value));
    }

    /**
     * Unlike the string overload, there is no null guard here: a null key or value reaches
     * ConcurrentHashMap.put, which throws NullPointerException. A second put for the same key
     * replaces the earlier list.
     */
    public void put(String key, @NonNull List value) {
        if (listMap == null) {
            listMap = new ConcurrentHashMap<>();
        }
        listMap.put(key, value);
    }

    public void put(String key, @NonNull Map value) {
        if (mapMap == null) {
            mapMap = new ConcurrentHashMap<>();
        }
        mapMap.put(key, value);
    }

    public void put(String key, @NonNull Set value) {
        if (setMap == null) {
            setMap = new ConcurrentHashMap<>();
        }
        setMap.put(key, value);
    }

    public void put(String key, @NonNull File[] value) {
        if (fileMap == null) {
            fileMap = new ConcurrentHashMap<>();
        }
        fileMap.put(key, value);
    }

    /**
     * Wraps the file in a one-element array, which replaces any files already stored under key;
     * use add to append instead.
     */
    public void put(String key, @NonNull File value) {
        File[] temp = new File[1];
        temp[0] = value;
        put(key, temp);
    }

    public void put(String key, @NonNull InputStream[] value) {
        if (streamMap == null) {
            streamMap = new ConcurrentHashMap<>();
        }
        streamMap.put(key, value);
    }

    /**
     * Same as the File overload: it replaces existing streams for key with a one-element array.
     */
    public void put(String key, @NonNull InputStream value) {
        InputStream[] temp = new InputStream[1];
        temp[0] = value;
        put(key, temp);
    }

    /**
     * Appends by copying into an array one longer and storing the new array. For example, "photo"
     * holding [a, b] plus c becomes [a, b, c]. With no files yet, an empty array, or a null value,
     * it falls back to put, which stores a one-element array holding value.
     */
    public void add(String key, File value) {
        if (value != null && fileMap != null && fileMap.get(key) != null && fileMap.get(key).length > 0) {
            File[] files = fileMap.get(key);
            files = Arrays.copyOf(files,files.length+1);
            files[files.length-1] = value;
            put(key,files);
        } else {
            put(key,value);
        }
    }

    /**
     * Same append-by-copy logic as the File version, applied to the stream store.
     */
    public void add(String key, InputStream value) {
        if (value != null && streamMap != null && streamMap.get(key) != null && streamMap.get(key).length > 0) {
            InputStream[] inputStreams = streamMap.get(key);
            inputStreams = Arrays.copyOf(inputStreams,inputStreams.length+1);
            inputStreams[inputStreams.length-1] = value;
            put(key,inputStreams);
        } else {
            put(key,value);
        }
    }

    /**
     * The first store that holds the key wins, and only that store is cleared: if "a" is both a
     * string and a file, one call removes just the string. The result is the removed value's
     * toString, or null if no store had the key.
     */
    @Override
    public String remove(@NonNull Object key) {
        String result = super.remove(key);
        if (result == null && listMap != null) {
            List removedList = listMap.remove(key);
            result = removedList != null ? removedList.toString() : null;
        }
        if (result == null && fileMap != null) {
            File[] removedFiles = fileMap.remove(key);
            result = removedFiles != null ? removedFiles.toString() : null;
        }
        if (result == null && streamMap != null) {
            InputStream[] removedStreams = streamMap.remove(key);
            result = removedStreams != null ? removedStreams.toString() : null;
        }
        return result;
    }

    /**
     * Covers string, list, file and stream entries; map and set entries are outside this check.
     */
    @Override
    public boolean containsKey(Object key) {
        return (super.containsKey(key) ||
                (listMap != null && listMap.containsKey(key))) ||
                (fileMap != null && fileMap.containsKey(key)) ||
                (streamMap != null && streamMap.containsKey(key));
    }

    /**
     * Flattened values are written into the string map and the original collections stay in their
     * stores. Lists are flattened before maps and sets, so if their generated keys clash, the
     * later kind overwrites the earlier one.
     */
    public void chargeCollectionsParams() {
        chargeListParams();
        chargeMapParams();
        chargeSetParams();
    }

    public void chargeListParams() {
        if (listMap != null) {
            for (String key : listMap.keySet()) {
                chargeCollections(key, listMap.get(key));
            }
        }
    }

    public void chargeMapParams() {
        if (mapMap != null) {
            for (String key : mapMap.keySet()) {
                chargeCollections(key, mapMap.get(key));
            }
        }
    }

    public void chargeSetParams() {
        if (setMap != null) {
            for (String key : setMap.keySet()) {
                chargeCollections(key, setMap.get(key));
            }
        }
    }

    /**
     * Recursive flattening. List items get their position as the index: "ids" holding [5, 7] gives
     * "ids[0]"="5" and "ids[1]"="7". Map entries get their key: "user" holding {name=x} gives
     * "user[name]"="x". Nesting stacks the suffixes, as in "a[0][k]". Set elements add no suffix
     * and are written under the parent key itself. Any other leaf goes through String.valueOf, so
     * a null element becomes the text "null".
     */
    public void chargeCollections(String key, Object s) {
        if (s instanceof List) {
            List list = (List) s;
            for (int i=0; i < list.size(); i++) {
                String newKey = key + "[" + i + "]";
                chargeCollections(newKey, list.get(i));
            }
        } else if (s instanceof Map) {
            Map map = (Map) s;
            for (Object k : map.keySet()) {
                String newKey = key + "[" + k + "]";
                chargeCollections(newKey, map.get(k));
            }
        } else if (s instanceof Set) {
            Set set = (Set) s;
            for (Object o : set) {
                chargeCollections(key, o);
            }
        } else {
            put(key, String.valueOf(s));
        }
    }

    /**
     * Returns the live key view of fileMap, or an immutable empty set when no file was ever added.
     */
    public Set<String> getFileKeySet() {
        return fileMap != null ? fileMap.keySet() : Collections.<String>emptySet();
    }

    public Set<String> getInputStreamKeySet() {
        return streamMap != null ? streamMap.keySet() : Collections.<String>emptySet();
    }

    /**
     * An index past the end yields null rather than an exception.
     */
    public File getFile(String key, int i) {
        File[] files = getFiles(key);
        return files.length > i ? files[i] : null;
    }

    public File getFile(String key) {
        return getFile(key, 0);
    }

    /**
     * Never returns null: an absent key gives an empty array.
     */
    public File[] getFiles(String key) {
        return fileMap != null && fileMap.containsKey(key) ? fileMap.get(key) : new File[0];
    }

    public InputStream getInputStream(String key, int i) {
        InputStream[] inputStreams = getInputStreams(key);
        return inputStreams.length > i ? inputStreams[i] : null;
    }

    public InputStream getInputStream(String key) {
        return getInputStream(key, 0);
    }

    public InputStream[] getInputStreams(String key) {
        return streamMap != null && streamMap.containsKey(key) ? streamMap.get(key) : new InputStream[0];
    }

    public boolean isListExist() {
        return listMap != null && listMap.size() > 0;
    }

    public boolean isMapExist() {
        return mapMap != null && mapMap.size() > 0;
    }

    public boolean isSetExist() {
        return setMap != null && setMap.size() > 0;
    }

    /**
     * True when at least one file or stream entry is present.
     */
    public boolean isMultiDataExist() {
        return isFileExist() || isStreamExist();
    }

    public boolean isFileExist() {
        return fileMap != null && fileMap.size() > 0;
    }

    public boolean isStreamExist() {
        return streamMap != null && streamMap.size() > 0;
    }

    /**
     * Only the string entries are included, appended as stored without encoding and in map
     * iteration order. For example, a=1 and b=2 give "a=1&b=2". Flatten collections first if they
     * should appear.
     */
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : entrySet()) {
            if (result.length() > 0) {
                result.append("&");
            }

            result.append(entry.getKey());
            result.append("=");
            result.append(entry.getValue());
        }

        return result.toString();
    }
}
