// Helpers for the stand-in database's tree: values are LinkedHashMap<String, Object>, ArrayList,
// String, Long, Double or Boolean, and null means absent. Not part of the real SDK.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DataTree {
    /** Builds a mapped type only through its no-argument constructor, as the real database does. */
    static final Gson GSON = new GsonBuilder().disableJdkUnsafe().create();

    /** Firebase key order: integer keys first, by value, then the other keys as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Long x = asIndex(a);
        Long y = asIndex(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (x != null) {
            return -1;
        }
        if (y != null) {
            return 1;
        }
        return a.compareTo(b);
    };

    private DataTree() {
    }

    /** Splits "a/b/c" into its keys, ignoring empty ones. */
    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** Converts anything the app stores (maps, lists, strings, numbers, booleans, plain objects). */
    static Object fromObject(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof JsonElement) {
            return fromJson((JsonElement) value);
        }
        // Objects are written field by field through Gson, private fields included and getters
        // ignored, where Firebase writes an object's public getters and fields.
        return fromJson(GSON.toJsonTree(value));
    }

    static Object fromJson(JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (json.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                Object value = fromJson(entry.getValue());
                if (value != null) {
                    map.put(entry.getKey(), value);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement element : json.getAsJsonArray()) {
                list.add(fromJson(element));
            }
            while (!list.isEmpty() && list.get(list.size() - 1) == null) {
                list.remove(list.size() - 1);
            }
            return list.isEmpty() ? null : list;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            try {
                return number.longValueExact();
            } catch (ArithmeticException notWhole) {
                return number.doubleValue();
            }
        }
        return primitive.getAsString();
    }

    static JsonElement toJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof Map) {
            JsonObject object = new JsonObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.add(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return object;
        }
        if (value instanceof List) {
            JsonArray array = new JsonArray();
            for (Object element : (List<?>) value) {
                array.add(toJson(element));
            }
            return array;
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        return new JsonPrimitive(value.toString());
    }

    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(copy(element));
            }
            return list;
        }
        return value;
    }

    /** The child of a node by key: a map entry, or a list element by index; null if none. */
    static Object child(Object node, String key) {
        if (node instanceof Map) {
            return ((Map<?, ?>) node).get(key);
        }
        if (node instanceof List) {
            List<?> list = (List<?>) node;
            Long index = asIndex(key);
            if (index != null && index < list.size()) {
                return list.get(index.intValue());
            }
        }
        return null;
    }

    /** The node as a map that may be changed in place; a list becomes a map keyed "0", "1", .... */
    @SuppressWarnings("unchecked")
    static Map<String, Object> toMap(Object node) {
        if (node instanceof Map) {
            return (Map<String, Object>) node;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (node instanceof List) {
            List<?> list = (List<?>) node;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != null) {
                    map.put(String.valueOf(i), list.get(i));
                }
            }
        }
        return map;
    }

    private static Long asIndex(String key) {
        // Keys of up to 18 digits count as integers here, where Firebase sorts first only keys
        // that fit a 32-bit integer.
        if (key.isEmpty() || key.length() > 18 || (key.length() > 1 && key.charAt(0) == '0')) {
            return null;
        }
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c < '0' || c > '9') {
                return null;
            }
        }
        return Long.parseLong(key);
    }
}
