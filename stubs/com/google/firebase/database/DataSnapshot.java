// Stand-in for the Firebase Realtime Database snapshot: a key and an immutable copy of the data
// read at that place. Not the real SDK.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    /** Owned by this snapshot and never changed; getValue() hands out copies. */
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    /** The snapshot below this one; a missing child gives a snapshot that does not exist. */
    public DataSnapshot child(String path) {
        List<String> keys = DataTree.split(path);
        Object node = value;
        for (String childKey : keys) {
            node = DataTree.child(node, childKey);
        }
        return new DataSnapshot(keys.isEmpty() ? key : keys.get(keys.size() - 1), node);
    }

    /** The raw data: a Map, an ArrayList, a String, a Long, a Double, a Boolean, or null. */
    public Object getValue() {
        return DataTree.copy(value);
    }

    /**
     * The data mapped onto the type by property name; keys the type lacks are skipped, and a type
     * without a no-argument constructor can't be mapped.
     */
    public <T> T getValue(Class<T> type) {
        if (value == null) {
            return null;
        }
        if (type.isInstance(value)) {
            return type.cast(DataTree.copy(value));
        }
        try {
            // Mapping here goes by field names through Gson, so getters, setters and @PropertyName
            // play no part. Firebase's own mapper uses public getters, setters and fields instead.
            return DataTree.GSON.fromJson(DataTree.toJson(value), type);
        } catch (RuntimeException e) {
            throw new DatabaseException("Cannot convert the value at " + key + " to " + type.getName(), e);
        }
    }

    /** The children in key order (lists in index order); empty for a plain value. */
    public Iterable<DataSnapshot> getChildren() {
        return childList();
    }

    public long getChildrenCount() {
        return childList().size();
    }

    private List<DataSnapshot> childList() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            List<String> keys = new ArrayList<>();
            for (Object childKey : map.keySet()) {
                keys.add((String) childKey);
            }
            keys.sort(DataTree.KEY_ORDER);
            for (String childKey : keys) {
                children.add(new DataSnapshot(childKey, map.get(childKey)));
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != null) {
                    children.add(new DataSnapshot(String.valueOf(i), list.get(i)));
                }
            }
        }
        return children;
    }
}
