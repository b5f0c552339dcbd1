/*
 * Holds a text message's body in a field between the message record and a JMS TextMessage:
 * loadBody and storeBody move it to and from the record's BODY, while createEmptyMessage and
 * fillBody build the JMS message.
 */
package ch.e2e.bridge.server.jms.wrapper;

import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.jms.impl.JMSAddOnHelper;
import ch.e2e.bridge.server.jms.parameter.JMSTextMessage;
import ch.e2e.bridge.server.session.Session;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

/**
 * A text message in a message record, its body a String at BODY.
 */
public class JMSTextMessageWrapper extends JMSMessageWrapper implements JMSTextMessage {
	private String message;

	public JMSTextMessageWrapper(Session session) {
		super(session);
	}

	public JMSTextMessageWrapper(RecordItem recordItem, Session session) {
		super(recordItem, session);
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	protected void loadBody() {
		message = getString(BODY);
	}

	@Override
	protected void storeBody() {
		// A null body is not written, so BODY keeps its previous content.
		if (message != null) {
			setString(BODY, message);
		}
	}

	@Override
	protected Message createEmptyMessage(javax.jms.Session session) throws JMSException {
		return session.createTextMessage();
	}

	/**
	 * The cast assumes the message came from createEmptyMessage, which makes a TextMessage.
	 */
	@Override
	protected void fillBody(Message message) throws JMSException {
		((TextMessage) message).setText(this.message);
	}

	@Override
	protected void setBody(Message message) throws JMSException {
		JMSAddOnHelper.setBody(this, message);
	}
}
