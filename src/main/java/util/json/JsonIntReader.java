package util.json;

import org.codehaus.jackson.JsonNode;

public abstract class JsonIntReader {

    public static Integer readInt(JsonNode node, String key) {
        return node.get(key).getIntValue();
    }
}
