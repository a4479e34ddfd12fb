/*
 * Turns a JSON object text into an insertion-ordered map from each key to its value as a string.
 * Any failure during parsing or conversion yields null, never a partial map.
 */
package com.selnovan.engine;

import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.FailureResult;
import unnamed.JsonCodec;
import unnamed.JsonNode;
import unnamed.JsonNullNode;
import unnamed.JsonObjectNode;
import unnamed.JsonPrimitiveNode;
import unnamed.MapSupport;

public abstract class PhoneTypingKt {
    // Returns null when the text is not a JSON object.
    public static final Map<String, String> parsePhoneForm(String text) {
        Object result;
        try {
            // Malformed JSON and a non-object top level both throw here or at the cast below, and
            // the catch turns that into a null result.
            JsonNode parsed = JsonCodec.DEFAULT.parse(text);
            Map entries = ((JsonObjectNode) parsed).content;
            LinkedHashMap<Object, String> map = new LinkedHashMap<>(MapSupport.capacityFor(entries.size()));
            result = map;
            for (Object element : entries.entrySet()) {
                Map.Entry entry = (Map.Entry) element;
                Object key = entry.getKey();
                JsonNode value = (JsonNode) entry.getValue();
                JsonPrimitiveNode primitive = value instanceof JsonPrimitiveNode ? (JsonPrimitiveNode) value : null;
                // Nested objects, arrays and JSON null all become "", so every key in the text is
                // kept with a non-null value.
                String str = primitive != null && !(primitive instanceof JsonNullNode) ? primitive.content() : null;
                if (str == null) {
                    str = "";
                }
                map.put(key, str);
            }
        } catch (Throwable e) {
            result = new FailureResult(e);
        }
        return (Map) (!(result instanceof FailureResult) ? result : null);
    }
}
