/*
 * Reads key from a Jackson node as an Integer. Absent or non-numeric values give null.
 */
package util.json;

import org.codehaus.jackson.JsonNode;

public abstract class JsonIntReader {

    public static Integer readInt(JsonNode node, String key) {
        JsonNode value = node.get(key);
        if (value == null || !value.isNumber()) {
            return null;
        }
        return value.getIntValue();
    }
}
