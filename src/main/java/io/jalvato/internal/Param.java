/*
 * Fluent builder over a HashMap that becomes a JSONObject; every put returns this so calls chain.
 * JsonConvertible values are stored already converted, collections of them as a JSONArray, and
 * maybePut skips nulls.
 */
package io.jalvato.internal;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Param implements JsonConvertible {
    private HashMap<String, Object> paramMap = new HashMap<>();

    public Param put(String key, Object param) {
        paramMap.put(key, param);
        return this;
    }

    // The overload is picked by static type, so a JsonConvertible passed as Object goes to
    // put(String, Object) and is stored unconverted.
    public Param put(String key, JsonConvertible object) {
        paramMap.put(key, object.toJson());
        return this;
    }

    // An empty collection yields an empty JSONArray.
    public Param put(String key, Collection<? extends JsonConvertible> collection) {
        ArrayList<JSONObject> list = new ArrayList<>(collection.size());

        for(JsonConvertible object : collection) list.add(object.toJson());

        paramMap.put(key, new JSONArray(list));
        return this;
    }

    public Param maybePut(String key, @Nullable Object param) {
        if (param != null) {
            paramMap.put(key, param);
        }
        return this;
    }

    public Param maybePut(String key, @Nullable JsonConvertible object) {
        if (object != null) {
            paramMap.put(key, object.toJson());
        }
        return this;
    }

    // For converted values this returns the JSONObject made at put time, not the original object.
    public Object get (String key) {
        return paramMap.get(key);
    }

    public boolean isEmpty() {
        return paramMap.isEmpty();
    }

    @Override
    public JSONObject toJson() {
        // Built fresh on each call; a repeated key keeps only the last value put.
        return new JSONObject(paramMap);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
