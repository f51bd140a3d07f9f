// Stand-in for Firebase Realtime Database (not served on Maven Central here): an immutable copy of the
// data at a path of the in-memory tree, taken when the listener was added.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** The leaf value (String, Long, Double, Boolean), a Map of the children's values, or null. */
    public Object getValue() {
        return toPlain(value);
    }

    public DataSnapshot child(String path) {
        Object node = value;
        String last = key;
        for (String part : DatabaseReference.split(path)) {
            node = node instanceof TreeMap ? DatabaseReference.castNode(node).get(part) : null;
            last = part;
        }
        return new DataSnapshot(last, node);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof TreeMap) {
            for (Map.Entry<String, Object> e : DatabaseReference.castNode(value).entrySet()) {
                children.add(new DataSnapshot(e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    private static Object toPlain(Object node) {
        if (node instanceof TreeMap) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> e : DatabaseReference.castNode(node).entrySet()) {
                map.put(e.getKey(), toPlain(e.getValue()));
            }
            return map;
        }
        return node;
    }
}
