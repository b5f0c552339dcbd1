/*
 * Converts between a JMSReceiveParameter and the record that carries it: fill writes the
 * parameter's fields into the record, and toObject builds a fresh parameter from the record's
 * contents.
 */
package ch.e2e.bridge.server.jms.wrapper;

import ch.e2e.bridge.server.Wrapper;
import ch.e2e.bridge.server.dataitem.IntegerItem;
import ch.e2e.bridge.server.dataitem.ItemFactory;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.jms.parameter.JMSReceiveParameter;
import ch.e2e.bridge.server.session.Session;

/**
 * The receive parameter record (layout in JMSReceiveParameter) and its JMSReceiveParameter.
 */
public class JMSReceiveParameterWrapper extends Wrapper {

	public JMSReceiveParameterWrapper(Session session) {
		super(session);
	}

	public JMSReceiveParameterWrapper(RecordItem recordItem, Session session) {
		super(recordItem, session);
	}

	@Override
	public void fill(Object object) {
		JMSReceiveParameter parameter = (JMSReceiveParameter) object;
		// A null destination or selector is skipped, so the record keeps whatever it held at that
		// index.
		if (parameter.getDestinationName() != null) {
			setString(JMSReceiveParameter.DESTINATION_NAME, parameter.getDestinationName());
		}
		if (parameter.getSelector() != null) {
			setString(JMSReceiveParameter.SELECTOR, parameter.getSelector());
		}
		// The wait time is always written, as a new integer item made in this session.
		IntegerItem wait = ItemFactory.createIntegerItem(session);
		wait.setValue(parameter.getMillisecondsToWait());
		recordItem.setItem(JMSReceiveParameter.MILLISECONDS_TO_WAIT, wait, true);
	}

	@Override
	public Object toObject() {
		JMSReceiveParameter parameter = new JMSReceiveParameter();
		parameter.merge(recordItem);
		return parameter;
	}
}
