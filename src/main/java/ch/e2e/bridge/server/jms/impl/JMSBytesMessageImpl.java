package ch.e2e.bridge.server.jms.impl;

import ch.e2e.bridge.server.jms.wrapper.JMSBytesMessageWrapper;

/**
 * A bytes message without a record, for a plain Blob sent by the add-on.
 */
public class JMSBytesMessageImpl extends JMSBytesMessageWrapper {

	public JMSBytesMessageImpl() {
		// With no record, nothing is loaded on construction and nothing is ever stored.
		super(null, null);
	}
}
