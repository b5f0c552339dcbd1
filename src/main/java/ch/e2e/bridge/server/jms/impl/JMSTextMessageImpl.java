package ch.e2e.bridge.server.jms.impl;

import ch.e2e.bridge.server.jms.wrapper.JMSTextMessageWrapper;

/**
 * A text message without a record, for a plain String sent by the add-on.
 */
public class JMSTextMessageImpl extends JMSTextMessageWrapper {

	public JMSTextMessageImpl() {
		// With no record, nothing is loaded on construction and nothing is ever stored.
		super(null, null);
	}
}
