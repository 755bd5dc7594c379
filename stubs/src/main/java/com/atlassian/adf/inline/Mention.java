// Stand-in for the ADF mention node: {"type":"mention","attrs":{"id":...,"text":...}} plus any extra attributes.
package com.atlassian.adf.inline;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class Mention {

    private final ObjectNode json = JsonNodeFactory.instance.objectNode().put("type", "mention");

    private Mention(String id, String text) {
        json.putObject("attrs").put("id", id).put("text", text);
    }

    public static Mention mention(String id, String text) {
        return new Mention(id, text);
    }

    public Mention attribute(String name, String value) {
        ((ObjectNode) json.get("attrs")).put(name, value);
        return this;
    }

    public ObjectNode toJson() {
        return json;
    }
}
