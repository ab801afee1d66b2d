package com.prisavia.woad;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Export a thing to a stream. This implementation writes to XML.
 */
abstract class XmlExportTask extends FileExportTask {

    /**
     * Write a text value inside an XML element. The element is opened and then closed. Inside
     * it there is a text value that contains some data.
     *
     * @param serializer XML serializer we are writing to
     * @param elem       name of the element to open and close
     * @param value      text value to write inside the element
     */
    protected static void writeTextElement(XmlSerializer serializer, String elem, String value) throws IOException {
        // No namespace is used. The element is always closed, even for an empty value. The value
        // is written as text, so the serializer escapes markup characters in it.
        serializer.startTag(null, elem);
        serializer.text(value);
        serializer.endTag(null, elem);
    }
}
