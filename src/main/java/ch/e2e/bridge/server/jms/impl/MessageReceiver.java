package ch.e2e.bridge.server.jms.impl;

import ch.e2e.bridge.server.jms.JMSError;
import ch.e2e.bridge.server.jms.JMSLogger;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.naming.NamingException;

/**
 * Receives messages in the JMS session of one bridge session, with one consumer per destination
 * and selector, kept until the receiver is closed.
 */
public class MessageReceiver {
	private final Map<String, MessageConsumer> consumers = new HashMap<String, MessageConsumer>();
	private final Session session;
	private final ConnectionAdapter connection;

	public MessageReceiver(Session session, ConnectionAdapter connection) {
		this.session = session;
		this.connection = connection;
	}

	/**
	 * Receives the next message of the destination that matches the selector (null: any).
	 * 
	 * @param millisecondsToWait how long to wait for a message; 0 or less returns at once
	 * @return the message, or null if none came within the wait time
	 */
	public Message receive(String destinationName, String selector, long millisecondsToWait) throws JMSException,
			NamingException {
		// Example: "orders" with selector "prio > 4" gives "orders\nprio > 4", and each such pair
		// keeps its own consumer.
		String key = destinationName + '\n' + selector;
		MessageConsumer consumer = consumers.get(key);
		// A consumer is created once per key and reused by later receives until close().
		if (consumer == null) {
			consumer = session.createConsumer(
					JMSAddOnHelper.getDestination(destinationName, session, connection.getInitialContext()), selector);
			consumers.put(key, consumer);
		}
		// In JMS, receive(0) blocks without limit, so zero and negative wait times use
		// receiveNoWait instead.
		return millisecondsToWait > 0 ? consumer.receive(millisecondsToWait) : consumer.receiveNoWait();
	}

	/**
	 * Closes the consumers.
	 */
	public void close() {
		// A failing close is only logged, so the remaining consumers still get closed.
		for (MessageConsumer consumer : consumers.values()) {
			try {
				consumer.close();
			} catch (JMSException e) {
				JMSLogger.getInstance().debug(JMSError.CLOSE_CONSUMER, "MessageReceiver.close: " + e.getMessage());
			}
		}
		// Cleared so that a later receive creates fresh consumers.
		consumers.clear();
	}
}
