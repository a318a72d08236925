/*
 * Implemented by objects that can produce a JSON object of themselves.
 */
package io.jalvato.internal;

import org.json.JSONObject;

public interface JsonConvertible {
    JSONObject toJson();
}
