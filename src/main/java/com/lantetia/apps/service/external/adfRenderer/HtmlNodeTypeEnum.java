/*
 * Maps ADF node type strings to the constants that AdfhtmlRenderer's encodeNode switches on. When
 * the enum class initializes, the static block fills a lookup map keyed by each constant's
 * blockName. getEnum returns the matching constant, or null for a name not listed.
 */
package com.lantetia.apps.service.external.adfRenderer;

import java.util.HashMap;
import java.util.Map;

public enum HtmlNodeTypeEnum {
    TEXT("text"), BLOCKQUOTE("blockquote"), BULLETLIST("bulletList"), CODEBLOCK("codeBlock"),
    HARDBREAK("hardBreak"), HEADING("heading"), LISTITEM("listItem"), MENTION("mention"),
    EMOJI("emoji"), ORDEREDLIST("orderedList"), PARAGRAPH("paragraph"), RULE("rule"),
    MEDIAGROUP("mediaGroup"), MEDIASINGLE("mediaSingle"),MEDIA("media"),TABLE("table");

    private final String blockName;
    private static final Map<String, HtmlNodeTypeEnum> enumMap = new HashMap<>();

    static {
        for (HtmlNodeTypeEnum objEnum : values()) {
            enumMap.put(objEnum.getBlockName(), objEnum);
        }
    }

    HtmlNodeTypeEnum(String blockName) {
        this.blockName = blockName;
    }

    public String getBlockName() {
        return blockName;
    }
    public static HtmlNodeTypeEnum getEnum(String blockName) {
        return enumMap.get(blockName);
    }
}
