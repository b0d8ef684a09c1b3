// Stand-in for the com.catcode.odf library, which no package registry serves: it holds only
// what the aggregator calls, and reads meta.xml with the JDK.
package com.catcode.odf;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ODFMetaFileAnalyzer
{
  private static final String OFFICE_NS =
    "urn:oasis:names:tc:opendocument:xmlns:office:1.0";

  /**
   * Reads the meta.xml of an OpenDocument file. Gives null for a file that
   * is not a zip, has no meta.xml or whose meta.xml can't be parsed.
   */
  public static OpenDocumentMetadata analyzeFile (File file)
  {
    OpenDocumentMetadata metadata = null;
    try (ZipFile zip = new ZipFile(file)) {
      ZipEntry entry = zip.getEntry("meta.xml");
      if (entry != null) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc =
          factory.newDocumentBuilder().parse(zip.getInputStream(entry));
        metadata = new OpenDocumentMetadata();
        NodeList metaList = doc.getElementsByTagNameNS(OFFICE_NS, "meta");
        for (int m = 0; m < metaList.getLength(); m++) {
          NodeList children = metaList.item(m).getChildNodes();
          for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element)
              addElement(metadata, (Element) children.item(i));
          }
        }
      }
    } catch(Exception ex) {
      metadata = null;
    }
    return metadata;
  }

  // The statistics element gives a field for each attribute; any other
  // element gives one for its text, and a repeated one (meta:keyword) is
  // joined with ", ".
  private static void addElement (OpenDocumentMetadata metadata, Element element)
  {
    if (element.getLocalName().equals("document-statistic")) {
      NamedNodeMap attributes = element.getAttributes();
      for (int a = 0; a < attributes.getLength(); a++) {
        Node attribute = attributes.item(a);
        metadata.fields.put(attribute.getLocalName(),
                            toValue(attribute.getNodeValue()));
      }
    } else {
      String text = element.getTextContent();
      Object previous = metadata.fields.get(element.getLocalName());
      if (previous != null)
        text = previous + ", " + text;
      metadata.fields.put(element.getLocalName(), toValue(text));
    }
  }

  private static Object toValue (String text)
  {
    try {
      return Integer.valueOf(text.trim());
    } catch(NumberFormatException ex) {
      return text;
    }
  }
}
