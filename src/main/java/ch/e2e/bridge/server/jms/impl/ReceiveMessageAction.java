/*
 * Receives one JMS message synchronously and converts it into a runtime data item. The static
 * createResultItem is also used by the asynchronous listener for the same conversion. execute
 * resolves the receive parameters and gets the MessageReceiver for the runtime session from a
 * borrowed connection adapter. It then waits for a message and appends the converted item to the
 * output record, with enter and exit log entries around the work. The message type number selects
 * among a full JMS text record, a plain string, a full JMS bytes record and a plain blob.
 */
package ch.e2e.bridge.server.jms.impl;

import ch.e2e.bridge.server.dataitem.BlobItem;
import ch.e2e.bridge.server.dataitem.Item;
import ch.e2e.bridge.server.dataitem.ItemFactory;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.dataitem.StringItem;
import ch.e2e.bridge.server.jms.JMSLogger;
import ch.e2e.bridge.server.jms.parameter.JMSMessage;
import ch.e2e.bridge.server.jms.parameter.JMSMessageType;
import ch.e2e.bridge.server.jms.parameter.JMSReceiveParameter;
import ch.e2e.bridge.server.jms.parameter.JMSSessionParameter;
import ch.e2e.bridge.server.jms.parameter.JMSWrapperException;
import ch.e2e.bridge.server.jms.wrapper.JMSBytesMessageWrapper;
import ch.e2e.bridge.server.jms.wrapper.JMSReceiveParameterWrapper;
import ch.e2e.bridge.server.jms.wrapper.JMSTextMessageWrapper;
import ch.e2e.bridge.server.session.Session;

import java.io.UnsupportedEncodingException;

import javax.jms.JMSException;
import javax.jms.Message;

/** 
 * <code>ReceiveMessageAction</code>
 *
 */
public class ReceiveMessageAction extends BaseSynchronAction {
	private JMSReceiveParameter receiveParameter;

	public ReceiveMessageAction(JMSMessageType messageType, JMSSessionParameter sessionParameter, JMSReceiveParameter receiveParameter) {
		super(messageType, sessionParameter);
		this.receiveParameter = receiveParameter;
	}

	@Override
	protected boolean execute(RecordItem inputItem, RecordItem outputItem, JMSSessionParameter sessionParameter)
			throws Exception {

		sessionParameter.getSession().logEnter(
				3L,
				true,
				"JAVA",
				"ReceiveMessageAction.execute",
				sessionParameter.getConnectionInfo().getURL()
				);

		JMSReceiveParameter localReceiveParameter;
		// Without preset parameters, they are built entirely from the input record. With preset
		// ones, the input is merged into the instance this action holds, not into a copy.
		if(receiveParameter == null) {
			localReceiveParameter = (JMSReceiveParameter)sessionParameter.getSession().createObject((RecordItem)inputItem.getItem(INPUT_PARAMETER), JMSReceiveParameterWrapper.class);
		} else {
			localReceiveParameter = receiveParameter;
			localReceiveParameter.merge((RecordItem)inputItem.getItem(INPUT_PARAMETER));
		}

		Message resultMessage = receiveMessage(localReceiveParameter, sessionParameter);
		
		// Receiving nothing is reported as an error instead of an empty output, so the exit log
		// entry is skipped in that case.
		if(resultMessage == null) {
			throw new JMSWrapperException("No message received");
		}
		
		JMSLogger.getInstance().debug("2", "JMS message received" + resultMessage.toString());
		
		Item resultItem = createResultItem(sessionParameter.getSession(), resultMessage, getMessageType());
		
		outputItem.addItem(resultItem);
		
		sessionParameter.getSession().logExit(
				3L,
				true,
				"JAVA",
				"ReceiveMessageAction.execute",
				sessionParameter.getConnectionInfo().getURL()
				);
		return true;
	}
	


	/**
	 * Returns the message from the destination.
	 * 
	 * @return the received message, or null
	 */
	public Message receiveMessage(JMSReceiveParameter input, JMSSessionParameter sessionParameter)
		throws Exception {
		
		String destinationName = input.getDestinationName();
	
		// The connection is held only to look up the receiver for this runtime session id and is
		// returned in finally. The receiver is still used after the connection goes back.
		ConnectionAdapter connection = borrowConnection(sessionParameter);
		
		MessageReceiver receiver = null;
		try {
			receiver = connection.getReceiver(sessionParameter.getSession().getSessionId());
		} finally {
			returnConnection(sessionParameter, connection);
		}
		
		Message result = null;
		// A null receiver yields a null result without any I/O dump, and execute turns that into
		// the no-message error.
		if (receiver != null) {
			sessionParameter.getSession().dumpIOEntry(sessionParameter.getConnectionInfo().getURL(), input.toString(), new byte[0]);
			try {
				result = receiver.receive(destinationName, input.getSelector(), input.getMillisecondsToWait()); 
			} catch (JMSException e) {
				// Remove session from pool and fail.
				connection.removeJMSSession(sessionParameter.getSession().getSessionId());
				// The JMS session is removed from the adapter before the original exception
				// propagates.
				throw e;
			} finally {
				// The exit dump is always written. It holds an empty byte array when nothing was
				// received or the receive threw; otherwise it holds the message's toString bytes
				// in the platform default charset.
				sessionParameter.getSession().dumpIOExit((result == null ? new byte[0] : result.toString().getBytes()));
			}

			JMSLogger.getInstance().debug("2", "JMS message received: " +result);
		}

		return result;
	}


	public static Item createResultItem(Session session, Message resultMessage, int messageType) throws JMSException, 
	UnsupportedEncodingException {
		Item resultItem = null;
		
		// The JMS text and bytes types copy headers and body into a record, while the base types
		// keep only the body. Any other type number returns null to the caller.
		if (messageType == JMSMessage.TYPE_JMS_STRING) {
			JMSTextMessageWrapper jmsTextMessageWrapper = new JMSTextMessageWrapper(session);
			jmsTextMessageWrapper.assignHeaderFromMessage(resultMessage);
			jmsTextMessageWrapper.assignBodyFromMessage(resultMessage);
			resultItem = jmsTextMessageWrapper.getRecordItem();
		} else if(messageType == JMSMessage.TYPE_BASE_STRING) {
			StringItem resultStringItem = ItemFactory.createStringItem(session);
			resultStringItem.setValueFromString(JMSAddOnHelper.getText(resultMessage));
			resultItem = resultStringItem;
		} else if (messageType == JMSMessage.TYPE_JMS_BLOB) {
			JMSBytesMessageWrapper jmsBytesMessageWrapper = new JMSBytesMessageWrapper(session);
			jmsBytesMessageWrapper.assignHeaderFromMessage(resultMessage);
			jmsBytesMessageWrapper.assignBodyFromMessage(resultMessage);
			resultItem = jmsBytesMessageWrapper.getRecordItem();
		} else if(messageType == JMSMessage.TYPE_BASE_BLOB) {
			BlobItem resultBlobItem = ItemFactory.createBlobItem(session);
			resultBlobItem.setValueFromByteArray(JMSAddOnHelper.getBytes(resultMessage));
			resultItem = resultBlobItem;
		}
		return resultItem;
	}
}
