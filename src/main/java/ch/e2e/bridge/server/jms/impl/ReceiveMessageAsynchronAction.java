package ch.e2e.bridge.server.jms.impl;

import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.jms.PoolConfig;
import ch.e2e.bridge.server.jms.parameter.JMSListenerParameter;
import ch.e2e.bridge.server.jms.parameter.JMSMessageType;
import ch.e2e.bridge.server.jms.parameter.JMSReceiveParameter;
import ch.e2e.bridge.server.jms.parameter.JMSSessionParameter;
import ch.e2e.bridge.server.jms.parameter.JMSWrapperException;
import ch.e2e.bridge.server.session.Session;

/**
 * Receives the messages of a destination through a pool of message listeners, each message passed
 * to the configured callback. The pool is built with the action, when the add-on is initialized.
 */
public class ReceiveMessageAsynchronAction implements IAction {
	private final JMSReceiveParameter receiveParameter;
	private final JMSMessageListenerPool listenerPool;

	/**
	 * Builds the listener pool, which registers its minIdle listeners.
	 */
	public ReceiveMessageAsynchronAction(JMSListenerParameter listenerParameter, JMSMessageType messageType,
			JMSSessionParameter sessionParameter, JMSReceiveParameter receiveParameter, PoolConfig poolConfig) throws Exception {
		this.receiveParameter = receiveParameter;
		// If the listeners cannot be built, the constructor fails, so no action exists without its
		// listeners.
		this.listenerPool = new JMSMessageListenerPool(poolConfig, messageType.getMessageType(), receiveParameter, sessionParameter);
	}

	/**
	 * The listeners already listen.
	 */
	public void start() {
	}

	/**
	 * Not called by a call: the listeners deliver the messages.
	 */
	public boolean execute(RecordItem inputItem, RecordItem outputItem, Session session) throws Exception {
		// Always throws; the message names the callback the listeners deliver to.
		throw new JMSWrapperException("asynchronousReceive delivers its messages to the callback "
				+ receiveParameter.getCallback());
	}

	public void shutdown() {
		// Closes the listeners. ConnectionAdapterPool.shutdown calls this if the action was
		// registered there.
		listenerPool.shutdown();
	}
}
