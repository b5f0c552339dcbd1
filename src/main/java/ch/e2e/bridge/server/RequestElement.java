package ch.e2e.bridge.server;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An element of the tabfile configuration.
 */
public class RequestElement {

  private final Element element;

  public RequestElement(Element element) {
    this.element = element;
  }

  /**
   * @return the attribute's value, or <code>null</code> if the element has no such attribute
   */
  public String getAttribute(String name) {
    // DOM getAttribute returns no null for a missing attribute, so hasAttribute tells missing
    // apart from empty.
    return element.hasAttribute(name) ? element.getAttribute(name) : null;
  }

  /**
   * @return the text of the element
   */
  public String getValue() {
    // The text of all descendants joined, with surrounding whitespace trimmed.
    return element.getTextContent().trim();
  }

  /**
   * @return the first child element with the name, or <code>null</code> if there is none
   */
  public RequestElement getRequestElement(String name) {
    ArrayList<RequestElement> elements = getRequestElements(name);
    return elements.isEmpty() ? null : elements.get(0);
  }

  /**
   * @return the child elements with the name, in document order (empty if there are none)
   */
  public ArrayList<RequestElement> getRequestElements(String name) {
    ArrayList<RequestElement> result = new ArrayList<RequestElement>();
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      // Only direct children are matched, by exact node name including any prefix.
      if (child instanceof Element && name.equals(child.getNodeName())) {
        result.add(new RequestElement((Element) child));
      }
    }
    return result;
  }
}
