// Stand-in for the Firebase Realtime Database reference: a path into FirebaseDatabase's in-memory
// tree. Not the real SDK.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    /** The reference below this one; the path may hold several keys separated by "/". */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(DataTree.split(pathString));
        return new DatabaseReference(database, childPath);
    }

    /** The last key of the path, or null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * Stores the value at once: maps, lists, strings, numbers, booleans, or plain objects by their
     * property names. Whole numbers are kept as Long, other numbers as Double; null removes.
     */
    public Task<Void> setValue(Object value) {
        database.write(path, value);
        // The Task is already complete here; the SDK completes it only once the server has
        // accepted the write.
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Reads the data now and hands a snapshot of it to the listener later, on the main looper. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(getKey(), database.read(path));
        // onCancelled is never called here, unlike the SDK, which calls it when the read is
        // refused.
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }
}
