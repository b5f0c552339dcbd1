package ch.e2e.dom;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * DOM helpers for reading configuration documents.
 */
public final class DomUtilities {

  private DomUtilities() {
  }

  public static Document parse(InputStream input, boolean validating, boolean namespaceAware)
      throws ParserConfigurationException, SAXException, IOException {
    // A new factory on every call, so one caller's settings never carry over to another.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setValidating(validating);
    factory.setNamespaceAware(namespaceAware);
    // The input stream is not closed here.
    return factory.newDocumentBuilder().parse(input);
  }

  /**
   * Removes, below the element, every node that is not an element and holds no text: comments and
   * whitespace between elements.
   */
  public static void removeAllNotElementEmptyNodes(Element element) {
    Node child = element.getFirstChild();
    while (child != null) {
      // Read before removal: once removed, the child has no next sibling.
      Node next = child.getNextSibling();
      if (child instanceof Element) {
        removeAllNotElementEmptyNodes((Element) child);
      } else if (child.getNodeType() == Node.COMMENT_NODE || child.getTextContent().trim().isEmpty()) {
        element.removeChild(child);
      }
      child = next;
    }
  }

  /**
   * @return the boolean value of the attribute, or the default if the element has no such attribute
   */
  public static boolean getBoolean(Element element, String attribute, boolean defaultValue) {
    // A present value other than "true" in any case, such as "yes" or "1", gives false, not the
    // default.
    return element.hasAttribute(attribute) ? Boolean.parseBoolean(element.getAttribute(attribute).trim()) : defaultValue;
  }
}
