// Stand-in for the ADF text node: {"type":"text","text":...}.
package com.atlassian.adf.inline;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class Text {

    private final ObjectNode json;

    private Text(String text) {
        json = JsonNodeFactory.instance.objectNode().put("type", "text").put("text", text);
    }

    public static Text of(String text) {
        return new Text(text);
    }

    public ObjectNode toJson() {
        return json;
    }
}
