// Stand-in for the ADF document model: builds and reads {"type":"doc","version":1,"content":[...]} through Jackson, and gives its plain text.
package com.atlassian.adf;

import com.atlassian.adf.block.Paragraph;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.function.Consumer;

public class Document {

    private final ObjectNode json;

    private Document(ObjectNode json) {
        this.json = json;
    }

    public static Document create() {
        ObjectNode json = JsonNodeFactory.instance.objectNode().put("type", "doc").put("version", 1);
        json.putArray("content");
        return new Document(json);
    }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static Document fromJson(JsonNode json) {
        if (!json.isObject()) {
            throw new IllegalArgumentException("Not a document: " + json);
        }
        return new Document((ObjectNode) json);
    }

    @JsonValue
    public JsonNode toJson() {
        return json;
    }

    public Document add(Paragraph paragraph) {
        json.withArray("content").add(paragraph.toJson());
        return this;
    }

    public Document paragraph(Consumer<Paragraph> content) {
        Paragraph p = Paragraph.paragraph();
        content.accept(p);
        return add(p);
    }

    /** The plain text: text nodes as written, mentions and emoji by their text, blocks on their own lines. */
    public String text() {
        StringBuilder sb = new StringBuilder();
        text(json, sb);
        return sb.toString().trim();
    }

    private static void text(JsonNode node, StringBuilder sb) {
        String type = node.path("type").asText();
        if (node.has("content") && sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
            sb.append('\n');
        }
        if ("text".equals(type)) {
            sb.append(node.path("text").asText());
        } else if ("hardBreak".equals(type)) {
            sb.append('\n');
        } else if (node.path("attrs").has("text")) {
            sb.append(node.path("attrs").path("text").asText());
        }
        for (JsonNode child : node.path("content")) {
            text(child, sb);
        }
    }
}
