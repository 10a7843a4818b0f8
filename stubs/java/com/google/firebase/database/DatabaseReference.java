/*
 * The tree lives in static maps inside the process and is shared by every reference, whereas
 * Firebase keeps its data on its server.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Realtime Database (cloud service, not served here): a location in the
 * in-memory tree. Writes apply at once; listeners of the location, its parents and its children
 * hear of them on the main thread, with the value that stands when they are told.
 */
public class DatabaseReference {
    private static final Map<String, Object> root = new LinkedHashMap<>();
    private static final List<Registration> registrations = new ArrayList<>();
    private static final Handler mainThread = new Handler(Looper.getMainLooper());

    private final List<String> path;

    DatabaseReference(List<String> path) {
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String part : pathString.split("/")) {
            if (!part.isEmpty()) {
                childPath.add(part);
            }
        }
        return new DatabaseReference(childPath);
    }

    @SuppressWarnings("unchecked")
    public Task<Void> setValue(Object value) {
        if (path.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("cannot set the root"));
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            value = ((Number) value).longValue();
        }
        synchronized (root) {
            Map<String, Object> node = root;
            for (String part : path.subList(0, path.size() - 1)) {
                Object next = node.get(part);
                if (!(next instanceof Map)) {
                    next = new LinkedHashMap<String, Object>();
                    node.put(part, next);
                }
                node = (Map<String, Object>) next;
            }
            String key = path.get(path.size() - 1);
            if (value == null) {
                node.remove(key);
            } else {
                node.put(key, value);
            }
            for (Registration registration : registrations) {
                if (related(registration.reference.path, path)) {
                    registration.post();
                }
            }
        }
        // The returned task is already complete, whereas Firebase completes it only once its
        // server has accepted the write.
        return Tasks.forResult(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Registration registration = new Registration(this, listener);
        synchronized (root) {
            registrations.add(registration);
        }
        registration.post();
        return listener;
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    @SuppressWarnings("unchecked")
    private Object read() {
        Object node = root;
        for (String part : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(part);
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
            copy.put(entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    private static class Registration {
        final DatabaseReference reference;
        final ValueEventListener listener;

        Registration(DatabaseReference reference, ValueEventListener listener) {
            this.reference = reference;
            this.listener = listener;
        }

        void post() {
            mainThread.post(() -> {
                Object value;
                synchronized (root) {
                    value = reference.read();
                }
                listener.onDataChange(new DataSnapshot(value));
            });
        }
    }

}
