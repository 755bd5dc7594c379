// Stand-in for the ADF paragraph node: {"type":"paragraph","content":[inline nodes]}.
package com.atlassian.adf.block;

import com.atlassian.adf.inline.Mention;
import com.atlassian.adf.inline.Text;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class Paragraph {

    private final ObjectNode json = JsonNodeFactory.instance.objectNode().put("type", "paragraph");

    private Paragraph() {
        json.putArray("content");
    }

    public static Paragraph paragraph() {
        return new Paragraph();
    }

    public Paragraph add(Text text) {
        json.withArray("content").add(text.toJson());
        return this;
    }

    public Paragraph add(Mention mention) {
        json.withArray("content").add(mention.toJson());
        return this;
    }

    public Paragraph text(String text) {
        return add(Text.of(text));
    }

    public ObjectNode toJson() {
        return json;
    }
}
