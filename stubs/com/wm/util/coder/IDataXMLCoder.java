/*
 * Stand-in for the integration server's API: writes an IData to an XML file. A document is a
 * record element, a list an array element and any other value a value element holding its text;
 * entries carry their key in a name attribute.
 */
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IDataXMLCoder {

    public void writeToFile(File file, IData data) throws IOException
    {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(element(doc, data));
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(file));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static Element element(Document doc, Object value)
    {
        Element e;
        if(value instanceof IData) {
            e = doc.createElement("record");
            IDataCursor cursor = ((IData)value).getCursor();
            while(cursor.next()) {
                Element child = element(doc, cursor.getValue());
                child.setAttribute("name", cursor.getKey());
                e.appendChild(child);
            }
        } else if(value instanceof Object[]) {
            e = doc.createElement("array");
            for(Object item : (Object[])value) {
                e.appendChild(element(doc, item));
            }
        } else if(value == null) {
            e = doc.createElement("null");
        } else {
            e = doc.createElement("value");
            e.setTextContent(value.toString());
        }
        return e;
    }
}
