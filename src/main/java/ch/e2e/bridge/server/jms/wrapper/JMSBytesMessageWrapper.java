/*
 * Carries the body of a JMS BytesMessage as a byte array between a message record and JMS. Built
 * from a record, loadBody reads the Blob at BODY. For sending, createMessage uses
 * createEmptyMessage and then fillBody. After a receive, setBody reads the JMS message and
 * storeBody writes the bytes back as a new Blob.
 */
package ch.e2e.bridge.server.jms.wrapper;

import ch.e2e.bridge.server.dataitem.BlobItem;
import ch.e2e.bridge.server.dataitem.ItemFactory;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.jms.impl.JMSAddOnHelper;
import ch.e2e.bridge.server.jms.parameter.JMSBytesMessage;
import ch.e2e.bridge.server.session.Session;

import java.nio.charset.StandardCharsets;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * A bytes message in a message record, its body a Blob at BODY.
 */
public class JMSBytesMessageWrapper extends JMSMessageWrapper implements JMSBytesMessage {
	/**
	 * Null means no body; getMessage then returns null and storeBody writes nothing.
	 */
	private byte[] byteMessage;

	public JMSBytesMessageWrapper(Session session) {
		super(session);
	}

	public JMSBytesMessageWrapper(RecordItem recordItem, Session session) {
		super(recordItem, session);
	}

	public byte[] getByteMessage() {
		return byteMessage;
	}

	public void setByteMessage(byte[] byteMessage) {
		this.byteMessage = byteMessage;
	}

	/**
	 * @return the body's bytes as UTF-8 text, or null without a body
	 */
	public String getMessage() {
		return byteMessage == null ? null : new String(byteMessage, StandardCharsets.UTF_8);
	}

	public void setMessage(String message) {
		// Encodes as UTF-8 so that getMessage returns the same text, for example "é" stored as two
		// bytes.
		byteMessage = message == null ? null : message.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	protected void loadBody() {
		BlobItem body = recordItem.getBlobItem(BODY);
		// A record without a Blob at BODY leaves the bytes as they were, null for a new wrapper.
		if (body != null) {
			byteMessage = body.byteValues();
		}
	}

	@Override
	protected void storeBody() {
		// With no bytes, the BODY place of the record is left untouched rather than cleared.
		if (byteMessage != null) {
			BlobItem body = ItemFactory.createBlobItem(session);
			body.setValueFromByteArray(byteMessage);
			recordItem.setItem(BODY, body, true);
		}
	}

	@Override
	protected Message createEmptyMessage(javax.jms.Session session) throws JMSException {
		return session.createBytesMessage();
	}

	@Override
	protected void fillBody(Message message) throws JMSException {
		((BytesMessage) message).writeBytes(byteMessage);
	}

	@Override
	protected void setBody(Message message) throws JMSException {
		JMSAddOnHelper.setBody(this, message);
	}
}
