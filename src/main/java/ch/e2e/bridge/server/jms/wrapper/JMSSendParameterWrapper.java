/*
 * Converts between a JMSSendParameter and its record: fill copies the destination name and time to
 * live into the record, and toObject builds a new parameter merged from the record.
 */
package ch.e2e.bridge.server.jms.wrapper;

import ch.e2e.bridge.server.Wrapper;
import ch.e2e.bridge.server.dataitem.IntegerItem;
import ch.e2e.bridge.server.dataitem.ItemFactory;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.jms.parameter.JMSSendParameter;
import ch.e2e.bridge.server.session.Session;

/**
 * The send parameter record (layout in JMSSendParameter) and its JMSSendParameter.
 */
public class JMSSendParameterWrapper extends Wrapper {

	public JMSSendParameterWrapper(Session session) {
		super(session);
	}

	public JMSSendParameterWrapper(RecordItem recordItem, Session session) {
		super(recordItem, session);
	}

	@Override
	public void fill(Object object) {
		JMSSendParameter parameter = (JMSSendParameter) object;
		// A null destination name leaves that record entry untouched.
		if (parameter.getDestinationName() != null) {
			setString(JMSSendParameter.DESTINATION_NAME, parameter.getDestinationName());
		}
		// The time to live is written on every call, as a new integer item of this session.
		IntegerItem ttl = ItemFactory.createIntegerItem(session);
		ttl.setValue(parameter.getTimeToLive());
		recordItem.setItem(JMSSendParameter.TIME_TO_LIVE, ttl, true);
	}

	@Override
	public Object toObject() {
		JMSSendParameter parameter = new JMSSendParameter();
		parameter.merge(recordItem);
		return parameter;
	}
}
