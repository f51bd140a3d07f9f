// Stand-in for Firebase Realtime Database (not served on Maven Central here): a reference to a path of
// the in-memory tree kept by FirebaseDatabase.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Resolves a path into the TreeMap tree held by the shared FirebaseDatabase. Nothing is sent to a
 * server. Writes change that tree at once, and the returned Task is already complete, unlike
 * Firebase, whose Task completes only after the server accepts the write.
 */
public class DatabaseReference {

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastPushTime;
    private static int pushCounter;

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        if (path != null) {
            for (String part : path.split("/")) {
                if (!part.isEmpty()) {
                    parts.add(part);
                }
            }
        }
        return parts;
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(split(pathString));
        return new DatabaseReference(database, childPath);
    }

    /** A child with a new unique key; keys made later sort after keys made earlier, as Firebase's do. */
    public DatabaseReference push() {
        long now = System.currentTimeMillis();
        int counter;
        synchronized (DatabaseReference.class) {
            if (now == lastPushTime) {
                pushCounter++;
            } else {
                lastPushTime = now;
                pushCounter = 0;
            }
            counter = pushCounter;
        }
        // Firebase fills the last 12 characters with random ones; this stub encodes a
        // per-millisecond counter there instead, so keys made in the same millisecond differ only
        // in that tail.
        char[] key = new char[20];
        long time = now;
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (time % 64));
            time /= 64;
        }
        long count = counter;
        for (int i = 19; i >= 8; i--) {
            key[i] = PUSH_CHARS.charAt((int) (count % 64));
            count /= 64;
        }
        return child(new String(key));
    }

    public Task<Void> setValue(Object value) {
        Object stored = toStored(value);
        synchronized (database) {
            if (stored == null) {
                remove();
            } else {
                TreeMap<String, Object> node = database.root;
                for (String part : path.subList(0, path.size() - 1)) {
                    Object next = node.get(part);
                    if (!(next instanceof TreeMap)) {
                        next = new TreeMap<String, Object>();
                        node.put(part, next);
                    }
                    node = castNode(next);
                }
                node.put(path.get(path.size() - 1), stored);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot;
        synchronized (database) {
            snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), copy(read()));
        }
        // The snapshot is copied from the tree first, and the listener is then posted to the main
        // thread; onCancelled is never called.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    private Object read() {
        Object node = database.root;
        for (String part : path) {
            if (!(node instanceof TreeMap)) {
                return null;
            }
            node = castNode(node).get(part);
        }
        return node;
    }

    /** Removes the value at this path, and parents left empty (Firebase keeps no empty nodes). */
    private void remove() {
        if (path.isEmpty()) {
            database.root.clear();
            return;
        }
        List<TreeMap<String, Object>> chain = new ArrayList<>();
        TreeMap<String, Object> node = database.root;
        chain.add(node);
        for (String part : path.subList(0, path.size() - 1)) {
            Object next = node.get(part);
            if (!(next instanceof TreeMap)) {
                return;
            }
            node = castNode(next);
            chain.add(node);
        }
        node.remove(path.get(path.size() - 1));
        for (int i = chain.size() - 1; i > 0 && chain.get(i).isEmpty(); i--) {
            chain.get(i - 1).remove(path.get(i - 1));
        }
    }

    /** Values as Firebase stores them: whole numbers as Long, other numbers as Double (the code writes String, long, null). */
    private static Object toStored(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        return value;
    }

    static Object copy(Object value) {
        if (value instanceof TreeMap) {
            TreeMap<String, Object> node = new TreeMap<>();
            for (Map.Entry<String, Object> e : castNode(value).entrySet()) {
                node.put(e.getKey(), copy(e.getValue()));
            }
            return node;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static TreeMap<String, Object> castNode(Object node) {
        return (TreeMap<String, Object>) node;
    }
}
