/*
 * Converts an ADF JSON tree into an HTML string using a DOM built in memory. build stores the root
 * JSON node and creates a new Document. getHtml then walks the root's content array, where
 * encodeFragment and encodeNode recurse through child nodes and send each node type to its own
 * encoder, with text marks turned into nested inline elements. Every element is created from the
 * instance's own Document, because a DOM node can only be appended within the document that
 * created it. The result is wrapped in a div and serialized with a JAXP Transformer.
 */
package com.lantetia.apps.service.external.adfRenderer;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdfhtmlRenderer {

    /**
     * Root ADF node; its content array holds the top-level blocks.
     */
    private JsonNode adfJson;
    /**
     * Owner of every node this renderer creates; build gives each instance its own, so separate
     * renders never share DOM nodes.
     */
    private Document htmDocument;
    /**
     * Shared by all instances and set once in the static block; build calls newDocument on it.
     */
    private static DocumentBuilder docBuilder;
    private static final String ATTRS = "attrs";
    private static final String TEXT = "text";
    private static final String SPAN = "span";

    static {
        try {
            docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * The two instance fields are set only here, and getHtml reads both, so a renderer must come
     * from this factory rather than the implicit constructor.
     */
    public static AdfhtmlRenderer build(JsonNode node) {
        AdfhtmlRenderer htmlRenderer = new AdfhtmlRenderer();
        htmlRenderer.adfJson = node;
        htmlRenderer.htmDocument = docBuilder.newDocument();
        return htmlRenderer;
    }

    /**
     * Encodes the top-level content, wraps it in one div and serializes that element. Example: a
     * doc whose content is one paragraph with the text Hi yields <div><p>Hi</p></div>.
     */
    public String getHtml() {
        // A root without a content field gives an empty fragment, so the div ends up with no
        // children.
        DocumentFragment encodeFragment = encodeFragment(Optional.ofNullable(adfJson.get("content")));
        Element createElement = htmDocument.createElement("div");
        createElement.appendChild(encodeFragment);
        // A Transformer created without a stylesheet is an identity transform: it copies the DOM
        // to the writer unchanged.
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        DOMSource domSource = new DOMSource(createElement);
        StringWriter writer = new StringWriter();
        StreamResult streamResult = new StreamResult(writer);
        Transformer transformer = null;
        try {
            transformer = transformerFactory.newTransformer();
            transformer.transform(domSource, streamResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String html = writer.getBuffer().toString();
        // Removes the XML declaration when it matches this exact text, then trims surrounding
        // whitespace.
        html = html.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "").trim();
        if(html == "<p></p>"){
            return "";
        }
        html.replaceAll("/<br><\\/br>/g", "<br />")
                .replaceAll("/<br>/g", "<br />")
                .replaceAll("/<hr><\\/hr>/g", "<hr />")
                .replaceAll("/<hr>/g", "<hr />")
                .replaceAll("/&amp;/g", "&");
        return html;
    }

    /**
     * Encodes each element of a content array and appends it to a new fragment. Appending a
     * fragment to a parent moves the fragment's children into that parent, so callers get the
     * encoded nodes directly under their own element. An absent content node returns the fragment
     * empty.
     */
    private DocumentFragment encodeFragment(Optional<JsonNode> contentOpt) {
        DocumentFragment documentFragment = htmDocument.createDocumentFragment();
        contentOpt.map(content -> {
            content.forEach(node -> {
                documentFragment.appendChild(encodeNode(node));
            });
            return documentFragment;
        }).orElse(htmDocument.createDocumentFragment());
        return documentFragment;
    }

    /**
     * Picks the encoder from the node's type string through HtmlNodeTypeEnum. Every enum constant
     * has a case below, so the placeholder div is replaced whenever the type is one of them.
     */
    private Node encodeNode(JsonNode node) {
        HtmlNodeTypeEnum nodeType = Optional.ofNullable(node.get("type"))
                .map(textNode -> HtmlNodeTypeEnum.getEnum(textNode.asText())).orElse(null);
        Node ele = htmDocument.createElement("div");
        switch (nodeType) {
            case TEXT:
                ele = encodeText(node);
                break;
            case HEADING:
                ele = encodeHeading(node);
                break;
            case RULE:
                ele = encodeHorizontalRule(node);
                break;
            case PARAGRAPH:
                ele = encodeParagraph(node);
                break;
            case HARDBREAK:
                ele = encodeHardBreak(node);
                break;
            case BULLETLIST:
                ele = encodeBulletList(node);
                break;
            case ORDEREDLIST:
                ele = encodeOrderedList(node);
                break;
            case LISTITEM:
                ele = encodeListItem(node);
                break;
            case MENTION:
                ele = encodeMention(node);
                break;
            case EMOJI:
                ele = encodeEmoji(node);
                break;
            case CODEBLOCK:
                ele = encodeCodeBlock(node);
                break;
            case BLOCKQUOTE:
                ele = encodeBlockQuote(node);
                break;
            case MEDIAGROUP:
                ele = encodeMediaGroup(node);
                break;
            case MEDIASINGLE:
                ele = encodeMediaSingle(node);
                break;
            case MEDIA:
                ele = encodeMedia(node);
                break;
            case TABLE:
                ele = encodeTable(node);
                break;
        }
        return ele;
    }

    /**
     * Builds table > tbody > tr > th or td from the table's rows and each row's cells. The table
     * node needs a content array, because get() on an empty Optional throws
     * NoSuchElementException.
     */
    private Element encodeTable(JsonNode node) {
        Element ele = htmDocument.createElement("table");
        Element body = Optional.ofNullable(node.get("content")).map(content -> {
            Element tBody = htmDocument.createElement("tbody");
            content.elements().forEachRemaining(trNode -> {
                Element tableRow = htmDocument.createElement("tr");
                // A row without content still adds an empty tr.
                Optional.ofNullable(trNode.get("content")).map(tr -> {
                    tr.elements().forEachRemaining(col -> {
                        String type = Optional.ofNullable(col).map(cell -> cell.get("type")).map(JsonNode::asText).orElse("");
                        // Only tableHeader cells become th; any other or missing cell type gives
                        // td. Example: tableHeader gives th with class confluenceTh, tableCell
                        // gives td with class confluenceTd.
                        String colType = "tableHeader".equals(type) ? "h" : "d";
                        Element cellElement = htmDocument.createElement("t" + colType);
                        cellElement.setAttribute("class", "confluenceT" + colType);
                        // Cell content is encoded like any other block list, so paragraphs inside
                        // cells stay as p elements.
                        cellElement.appendChild(encodeFragment(Optional.ofNullable(col.get("content"))));
                        tableRow.appendChild(cellElement);
                    });
                    return null;
                });
                tBody.appendChild(tableRow);
            });
            return tBody;
        }).get();
        ele.appendChild(body);
        ele.setAttribute("class", "confluenceTable");
        return ele;
    }

    /**
     * Drops every character at or below the space code point (spaces, tabs, line breaks and other
     * control characters), lower-cases the rest, then checks for the javascript:, vbscript: and
     * data: schemes. Example: a space, then Java, a tab and Script:x compacts to javascript:x and
     * returns true.
     */
    private static boolean hasScriptScheme(String href) {
        StringBuilder compact = new StringBuilder();
        for (char c : href.toCharArray()) {
            if (c > ' ') {
                compact.append(c);
            }
        }
        String value = compact.toString().toLowerCase(java.util.Locale.ROOT);
        return value.startsWith("javascript:") || value.startsWith("vbscript:") || value.startsWith("data:");
    }

    /**
     * Media nodes render as an empty span; none of their attributes are read.
     */
    private Element encodeMedia(JsonNode node) {
        return htmDocument.createElement(SPAN);
    }

    /**
     * mediaSingle renders as an empty paragraph, and its child media node is not visited.
     */
    private Element encodeMediaSingle(JsonNode node) {
        return htmDocument.createElement("p");
    }

    /**
     * mediaGroup likewise gives an empty paragraph without encoding its children.
     */
    private Element encodeMediaGroup(JsonNode node) {
        return htmDocument.createElement("p");
    }

    private Element encodeBlockQuote(JsonNode node) {
        Element ele = htmDocument.createElement("blockquote");
        ele.appendChild(encodeFragment(Optional.ofNullable(node.get("content"))));
        return ele;
    }

    /**
     * Nests the code as div.code.panel > div.codeContent.panelContent > pre, so the pre keeps the
     * text's line breaks and spacing.
     */
    private Element encodeCodeBlock(JsonNode node) {
        Element ele = htmDocument.createElement("div");
        ele.setAttribute("class", "code panel");
        Element content = htmDocument.createElement("div");
        content.setAttribute("class", "codeContent panelContent");
        Element pre = htmDocument.createElement("pre");
        pre.appendChild(encodeFragment(Optional.ofNullable(node.get("content"))));
        content.appendChild(pre);
        ele.appendChild(content);
        return ele;
    }

    /**
     * Shows the emoji's attrs.text as plain text; a node without attrs or without text fails with
     * a NullPointerException.
     */
    private Element encodeEmoji(JsonNode node) {
        Element elem = htmDocument.createElement(SPAN);
        elem.appendChild(htmDocument.createTextNode(node.get(ATTRS).get(TEXT).asText()));
        return elem;
    }

    /**
     * Reads attrs.text the same way as the emoji case, but marks the span with class user-hover.
     */
    private Element encodeMention(JsonNode node) {
        Element elem = htmDocument.createElement(SPAN);
        elem.setAttribute("class", "user-hover");
        elem.appendChild(htmDocument.createTextNode(node.get(ATTRS).get(TEXT).asText()));
        return elem;
    }

    /**
     * Builds an li from the item's children: nested bulletList or orderedList nodes are encoded as
     * whole lists and appended, while paragraph nodes are unwrapped so only their inline content
     * lands in the li. Example: a listItem holding a paragraph with text a gives <li>a</li>, not
     * <li><p>a</p></li>.
     */
    private Element encodeListItem(JsonNode node) {
        Element elem = htmDocument.createElement("li");
        Optional.ofNullable(node.get("content")).map(content -> {
            Boolean hasBlocks = false;
            content.elements().forEachRemaining(childNode -> {
                // Each child must have a type field, because asText is called on it with no null
                // check.
                String type = childNode.get("type").asText();
                if ("bulletList".equals(type) || "orderedList".equals(type)) {
                    Element ele = (Element) encodeNode(childNode);
                    if (ele.getTagName() == "UL") {
                        ele.setAttribute("type", "circle");
                        NodeList nodeList = ele.getElementsByTagName("ul");
                        for (int i = 0; i < nodeList.getLength(); i++) {
                            Node item = nodeList.item(i);
                            Element itemEle = (Element) item;
                            itemEle.setAttribute("type", "square");
                        }
                    }
                    elem.appendChild(ele);
                } else if ("paragraph".equals(type) && !hasBlocks) {
                    elem.appendChild(
                            encodeFragment(Optional.ofNullable(childNode.get("content"))));
                } else if (type == "blockNode") {
                    encodeNode(childNode);
                }
            });
            return null;
        });
        return elem;
    }

    /**
     * Encodes the items into an ol with class alternate and type disc, then marks each direct
     * child with data-parent=ol. Because of the cast, every child must encode to an element, as
     * listItem nodes do.
     */
    private Element encodeOrderedList(JsonNode node) {
        Element elem = htmDocument.createElement("ol");
        elem.setAttribute("class", "alternate");
        elem.setAttribute("type", "disc");
        elem.appendChild(encodeFragment(Optional.ofNullable(node.get("content"))));
        NodeList nodeList = elem.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node item = nodeList.item(i);
            Element itemEle = (Element) item;
            itemEle.setAttribute("data-parent", "ol");
        }
        return elem;
    }

    /**
     * Same as the ordered list, but builds a plain ul and marks each direct child with
     * data-parent=ul; each child must likewise encode to an element.
     */
    private Element encodeBulletList(JsonNode node) {
        Element elem = htmDocument.createElement("ul");
        elem.appendChild(encodeFragment(Optional.ofNullable(node.get("content"))));
        NodeList nodeList = elem.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node item = nodeList.item(i);
            Element itemEle = (Element) item;
            itemEle.setAttribute("data-parent", "ul");
        }
        return elem;
    }

    private Element encodeHardBreak(JsonNode node) {
        return htmDocument.createElement("br");
    }

    /**
     * Inline children such as text and hardBreak go straight into the p through the fragment.
     */
    private Element encodeParagraph(JsonNode node) {
        Element elem = htmDocument.createElement("p");
        elem.appendChild(encodeFragment(Optional.ofNullable(node.get("content"))));
        return elem;
    }

    private Element encodeHorizontalRule(JsonNode node) {
        return htmDocument.createElement("hr");
    }

    /**
     * The heading tag comes from attrs.level. Example: level 2 gives h2.
     */
    private Element encodeHeading(JsonNode node) {
        String level = Optional.ofNullable(node).map(hNode -> hNode.get(ATTRS)).map(attrs -> attrs.get("level"))
                .map(levelNode -> levelNode.asText()).orElse(null);
        // level 6 headings are rendered as h5
        Element elem = htmDocument.createElement("h" + ("6".equals(level) ? "5" : level));
        elem.appendChild(encodeFragment(Optional.ofNullable(node.get("content"))));
        return elem;
    }

    /**
     * Returns a fragment holding the text, wrapped in one nested element per mark, or an empty
     * text node when the text field is missing. Example: text Hi with marks strong then em yields
     * <b><em>Hi</em></b>, because each mark becomes a child of the one before it.
     */
    private Node encodeText(JsonNode node) {
        String text = Optional.ofNullable(node).map(textNode -> textNode.get(TEXT)).map(t -> t.asText()).orElse(null);
        if (text != null) {
            DocumentFragment docFrag = htmDocument.createDocumentFragment();
            JsonNode marks = Optional.ofNullable(node).map(textNode -> textNode.get("marks")).orElse(null);
            if (marks != null) {
                // each mark wraps the text in one more nested element
                Node elem = docFrag;
                // elem always points at the innermost node so far; appendChild returns the
                // appended child, which becomes the parent for the next mark.
                Iterator<JsonNode> elements = marks.elements();
                while (elements.hasNext()) {
                    JsonNode mark = elements.next();
                    String type = mark.get("type").asText();
                    MarksTypeEnum markType = MarksTypeEnum.getEnum(type);
                    switch (markType) {
                        case CODE:
                            elem = elem.appendChild(htmDocument.createElement("tt"));
                            break;
                        case EM:
                            elem = elem.appendChild(htmDocument.createElement("em"));
                            break;
                        case LINK:
                            // The anchor takes href and title from the mark's attrs.
                            Element linkElem = htmDocument.createElement("a");
                            String hrefString = Optional.ofNullable(mark).map(marksNode -> marksNode.get(ATTRS))
                                    .map(attrs -> attrs.get("href")).map(href -> href.asText()).orElse(null);
                            if (hrefString != null && hrefString.matches("/^#/")) {
                                linkElem.setAttribute("class", "external-link");
                                linkElem.setAttribute("rel", "nofollow");
                            }
                            // A href that hasScriptScheme flags is not set, so such a link keeps
                            // its text and title but has no target.
                            if (hrefString == null || !hasScriptScheme(hrefString)) {
                                linkElem.setAttribute("href", hrefString);
                            }
                            String titleText = Optional.ofNullable(mark).map(marksNode -> marksNode.get(ATTRS))
                                    .map(attrs -> attrs.get("title")).map(title -> title.asText()).orElse(null);
                            if (titleText != null) {
                                linkElem.setAttribute("title", titleText);
                            }
                            elem = elem.appendChild(linkElem);
                            break;
                        case STRIKE:
                            elem = elem.appendChild(htmDocument.createElement("del"));
                            break;
                        case STRONG:
                            elem = elem.appendChild(htmDocument.createElement("b"));
                            break;
                        case SUBSUP:
                            // Reads attrs.type: sub gives a sub element, and any other value gives
                            // sup.
                            elem = elem.appendChild(htmDocument.createElement(
                                    "sub".equals(mark.get(ATTRS).get("type").asText()) ? "sub" : "sup"));
                            break;
                        // typeAheadQuery adds no wrapper, so the text stays in the element built
                        // by the earlier marks.
                        case TYPE_AHEAD_QUERY:
                            break;
                        case UNDERLINE:
                            elem = elem.appendChild(htmDocument.createElement("ins"));
                            break;
                        case TEXT_COLOR:
                            Element fontElem = htmDocument.createElement("font");
                            // The attrs.color string is copied unchanged into the font color
                            // attribute.
                            fontElem.setAttribute("color", mark.get(ATTRS).get("color").asText());
                            elem = elem.appendChild(fontElem);
                            break;
                        default:
                            throw new RuntimeException("Unable to encode mark " + type);
                    }
                }
                // The text is set once on the innermost element, after all marks are nested.
                elem.setTextContent(text);
            } else {
                // Without marks the text is set directly on the fragment, which gives it a single
                // text node child.
                docFrag.setTextContent(text);
            }
            return docFrag;
        } else {
            // A missing text field yields an empty text node rather than null, so the caller's
            // appendChild still has a node to append.
            return htmDocument.createTextNode("");
        }
    }
}
