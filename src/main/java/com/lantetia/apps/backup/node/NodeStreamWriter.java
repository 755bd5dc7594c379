package com.lantetia.apps.backup.node;

import java.io.Closeable;
import java.io.IOException;

/**
 * Writes a tree of named nodes (an XML document) to a stream.
 */
public interface NodeStreamWriter extends Closeable {

    /**
     * Starts the document with its root node.
     */
    NodeCreator addRootNode(String name);

    /**
     * Pushes buffered output to the stream without ending the document.
     */
    void flush() throws IOException;

    /**
     * Ends the document; the underlying stream stays open.
     */
    @Override
    void close() throws IOException;
}
