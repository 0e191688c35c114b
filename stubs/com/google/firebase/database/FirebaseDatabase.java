// Stand-in for the Firebase Realtime Database: an in-memory tree of maps, lists and plain values,
// seeded at first use from the class path resource /firebase-database-sample.json. Not the real SDK.
package com.google.firebase.database;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the whole tree in process memory, seeded once from a class path resource, instead of
 * syncing with a server, so changes last only until the process ends or reset() runs.
 */
public class FirebaseDatabase {
    static final String SAMPLE_RESOURCE = "/firebase-database-sample.json";

    private static FirebaseDatabase instance;

    /** The whole tree (see DataTree); null when empty. */
    private Object root;
    /** False until the sample has been loaded, and again after reset(). */
    private boolean loaded;

    private FirebaseDatabase() {
    }

    /**
     * No FirebaseApp is needed here, unlike the SDK, which throws when the default app has not
     * been initialised.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    /** Stand-in only: forgets every change, so the next use loads the sample catalogue again. */
    public synchronized void reset() {
        root = null;
        loaded = false;
    }

    /** A deep copy of the value at the path, or null when there is none. */
    synchronized Object read(List<String> path) {
        ensureLoaded();
        Object node = root;
        for (String key : path) {
            node = DataTree.child(node, key);
        }
        return DataTree.copy(node);
    }

    /** Replaces the value at the path; null removes it, and parents left empty go too. */
    synchronized void write(List<String> path, Object value) {
        ensureLoaded();
        root = put(root, path, 0, DataTree.fromObject(value));
    }

    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        Map<String, Object> map = DataTree.toMap(node);
        String key = path.get(index);
        Object child = put(map.get(key), path, index + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    private void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        InputStream in = FirebaseDatabase.class.getResourceAsStream(SAMPLE_RESOURCE);
        if (in == null) {
            root = null;
            return;
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            root = DataTree.fromJson(JsonParser.parseReader(reader));
        } catch (IOException e) {
            throw new DatabaseException("Cannot read " + SAMPLE_RESOURCE, e);
        }
    }
}
