/*
 * Sends one JMS message per execute call. It builds the message from the input record according to
 * the configured message type and tags it with the session id. The send parameters come from the
 * constructor's parameter merged with the input's parameter record, or, when none was given, are
 * built from that record alone. The sender is looked up on a borrowed connection that is handed
 * back before sending. A JMSException during the send drops that session's JMS session from the
 * connection and is rethrown, and entry and exit are logged around the whole call.
 */
package ch.e2e.bridge.server.jms.impl;

import ch.e2e.bridge.server.BridgeException;
import ch.e2e.bridge.server.dataitem.BlobItem;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.dataitem.StringItem;
import ch.e2e.bridge.server.jms.JMSLogger;
import ch.e2e.bridge.server.jms.parameter.JMSBytesMessage;
import ch.e2e.bridge.server.jms.parameter.JMSMessage;
import ch.e2e.bridge.server.jms.parameter.JMSMessageType;
import ch.e2e.bridge.server.jms.parameter.JMSSendParameter;
import ch.e2e.bridge.server.jms.parameter.JMSSessionParameter;
import ch.e2e.bridge.server.jms.parameter.JMSWrapperException;
import ch.e2e.bridge.server.jms.wrapper.JMSBytesMessageWrapper;
import ch.e2e.bridge.server.jms.wrapper.JMSSendParameterWrapper;
import ch.e2e.bridge.server.jms.wrapper.JMSTextMessageWrapper;
import ch.e2e.bridge.server.session.Session;

import java.util.Map;

import javax.jms.JMSException;

/**
 * "SendMessage" action
 */
public class SendMessageAction extends BaseSynchronAction {

	/**
	 * When null, every call builds its send parameters from the input record's parameter item
	 * instead.
	 */
	private JMSSendParameter sendParameter;

	/**
	 * Constructor
	 * @param msgType 
	 */
	public SendMessageAction(JMSMessageType msgType, JMSSessionParameter sessionParameter, JMSSendParameter sendParameter) {
		super(msgType, sessionParameter);
		this.sendParameter = sendParameter;
	}

	/**
	 * Executes action
	 */
	public boolean execute(RecordItem inputItem, RecordItem outputItem, JMSSessionParameter sessionParameter) throws Exception {
		sessionParameter.getSession().logEnter(3L, true, "JAVA", "SendMessageAction.execute", sessionParameter.getConnectionInfo().getURL());
		// Create message
		JMSMessage message = createMessage(inputItem, sessionParameter.getSession());
		// A missing body aborts the call before any connection is borrowed.
		if (message.getMessage() == null) {
			throw new BridgeException("No message specified !");
		}
// Get parameter
		JMSSendParameter localSendParameter;
		if (sendParameter == null) {
			localSendParameter = (JMSSendParameter)sessionParameter.getSession().createObject((RecordItem)inputItem.getItem(INPUT_PARAMETER), JMSSendParameterWrapper.class);
		} else {
			localSendParameter = sendParameter;
			// The same instance field is merged on every call, so it is shared across calls of
			// this action.
			localSendParameter.merge((RecordItem)inputItem.getItem(INPUT_PARAMETER));
		}
// Find sender
		MessageSender sender = null;
		ConnectionAdapter connection = borrowConnection(sessionParameter);
		try {
			sender = connection.getSender(sessionParameter.getSession().getSessionId());
		} finally {
			// The connection is returned right after the lookup, yet it is still used below to
			// remove the JMS session on failure.
			returnConnection(sessionParameter, connection);
		}
// Send message
		if(sender != null) {
			sessionParameter.getSession().dumpIOEntry(sessionParameter.getConnectionInfo().getURL(), localSendParameter.getDestinationName(), message.getMessage().getBytes());
			try {
				sender.send(message, localSendParameter);
			} catch(JMSException e) {
				// The cached JMS session for this session id is discarded before the exception
				// propagates.
				connection.removeJMSSession(sessionParameter.getSession().getSessionId());
				throw e;
			} finally {
				// This runs on success and failure, so each entry dump is paired with an exit dump
				// carrying no bytes.
				sessionParameter.getSession().dumpIOExit(new byte[0]);
			}
			// Log message
			JMSLogger.getInstance().debug("3", "JMS message sent: " + message.getMessage());
		}
		sessionParameter.getSession().logExit(3L, true, "JAVA", "SendMessageAction.execute", sessionParameter.getConnectionInfo().getURL());
		return true;
	}
	// ---------------------------------------------------------------------------------------------
	/**
	 * Creates the message of a special type
	 * @param inputItem
	 * @param session
	 * @return JMSMessage
	 * @throws JMSWrapperException
	 */
	private JMSMessage createMessage(RecordItem inputItem, Session session) throws JMSWrapperException {
		JMSMessage message;
		// A text message
		if(getMessageType() == JMSMessage.TYPE_JMS_STRING) {
			message = new JMSTextMessageWrapper((RecordItem)inputItem.getItem(INPUT_MESSAGE), session);
		} else if(getMessageType() == JMSMessage.TYPE_BASE_STRING) {
			message = new JMSTextMessageImpl();
			StringItem stringItem = inputItem.getStringItem(INPUT_MESSAGE);
			if(stringItem != null) {
				message.setMessage(stringItem.getValueAsString());
			}
		} else if(getMessageType() == JMSMessage.TYPE_JMS_BLOB) {
			message = new JMSBytesMessageWrapper((RecordItem)inputItem.getItem(INPUT_MESSAGE), session);
		} else if(getMessageType() == JMSMessage.TYPE_BASE_BLOB) {
			JMSBytesMessage byteMessage = new JMSBytesMessageImpl();
			BlobItem blobItem = inputItem.getBlobItem(INPUT_MESSAGE);
			if (blobItem != null) {
				byteMessage.setByteMessage(blobItem.byteValues());
			}
			message = byteMessage;
		} else {
			throw new JMSWrapperException("unknown type");
		}
		// add custom header
		addCustomHeader(message, session.getSessionId());
		return message;
	}

	private void addCustomHeader(JMSMessage message, String sessionId) {
		Map stringProperties = message.getStringProperties();
		// A session id already present in the properties is kept, so only a missing or null entry
		// is filled.
		if(stringProperties.get("E2ESessionID") == null) {
			stringProperties.put("E2ESessionID", sessionId);
		}
	}
}
