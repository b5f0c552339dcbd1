package ch.e2e.bridge.server;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One <code>Execute</code> element of the tabfile: the add-on's name, class and additional
 * configuration.
 */
public class Request extends RequestElement {

  public Request(Node execute) {
    super((Element) execute);
  }

  /**
   * null when the Execute element has no name attribute.
   */
  public String getName() {
    return getAttribute("name");
  }

  /**
   * Only the first AdditionalConfiguration child counts; null if there is none.
   */
  public RequestElement getAdditionalConfiguration() {
    return getRequestElement("AdditionalConfiguration");
  }
}
