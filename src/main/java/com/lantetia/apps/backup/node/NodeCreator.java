package com.lantetia.apps.backup.node;

/**
 * Adds to the node tree being written: a child node, attributes and text of the current node, and
 * the end of the current node.
 */
public interface NodeCreator {

    /**
     * Starts a child node that stays current until closeEntity.
     */
    NodeCreator addNode(String name);

    NodeCreator addAttribute(String name, String value);

    NodeCreator setContentAsString(String value);

    /**
     * Ends the current node and returns to its parent.
     */
    NodeCreator closeEntity();
}
