/*
 * Streams the node tree straight to a StAX XMLStreamWriter: the constructor writes the XML
 * declaration, addRootNode opens the root element in the default namespace, and the returned
 * creator writes elements, attributes, text and end tags to the same writer. Nothing is held back,
 * so calls must come in document order, with attributes right after their addNode. StAX errors
 * become ImportExportException while writing and IOException in flush and close.
 */
package com.lantetia.apps.backup.node.stax;

import com.lantetia.apps.backup.ImportExportException;
import com.lantetia.apps.backup.node.NodeCreator;
import com.lantetia.apps.backup.node.NodeStreamWriter;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the node tree as XML in the given namespace through StAX. Closing ends the document and
 * flushes, but leaves the underlying writer open.
 */
public class StaxStreamWriter implements NodeStreamWriter {

    private final Writer writer;
    private final XMLStreamWriter xml;
    private final String namespace;
    /**
     * Lets close end the document only when a root element was opened; writeEndDocument also
     * closes any elements still open.
     */
    private boolean rootWritten;

    public StaxStreamWriter(Writer writer, Charset charset, String namespace) {
        this.writer = writer;
        this.namespace = namespace;
        try {
            this.xml = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
            // The charset is only named in the declaration; the Writer does the encoding, so both
            // must agree.
            xml.writeStartDocument(charset.name(), "1.0");
        } catch (XMLStreamException e) {
            throw new ImportExportException("Failed to start the XML document", e);
        }
    }

    @Override
    public NodeCreator addRootNode(String name) {
        try {
            xml.writeStartElement(name);
            // Must directly follow writeStartElement, since it adds an xmlns attribute to the
            // element just opened.
            xml.writeDefaultNamespace(namespace);
            rootWritten = true;
        } catch (XMLStreamException e) {
            throw new ImportExportException("Failed to write node " + name, e);
        }
        return new StaxNodeCreator();
    }

    @Override
    public void flush() throws IOException {
        try {
            xml.flush();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        try {
            if (rootWritten) {
                xml.writeEndDocument();
            }
            // Closing the StAX writer leaves the underlying Writer open, so that one is only
            // flushed.
            xml.close();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
        writer.flush();
    }

    /**
     * Every creator writes through the outer xml writer and returns itself, so the current node is
     * the StAX writer's position, not an object.
     */
    private class StaxNodeCreator implements NodeCreator {

        @Override
        public NodeCreator addNode(String name) {
            try {
                xml.writeStartElement(name);
            } catch (XMLStreamException e) {
                throw new ImportExportException("Failed to write node " + name, e);
            }
            return this;
        }

        @Override
        public NodeCreator addAttribute(String name, String value) {
            try {
                if (value != null) {
                    xml.writeAttribute(name, value);
                }
            } catch (XMLStreamException e) {
                throw new ImportExportException("Failed to write attribute " + name, e);
            }
            return this;
        }

        @Override
        public NodeCreator setContentAsString(String value) {
            try {
                if (value != null) {
                    xml.writeCharacters(value);
                }
            } catch (XMLStreamException e) {
                throw new ImportExportException("Failed to write content", e);
            }
            return this;
        }

        @Override
        public NodeCreator closeEntity() {
            try {
                xml.writeEndElement();
            } catch (XMLStreamException e) {
                throw new ImportExportException("Failed to close node", e);
            }
            return this;
        }
    }
}
