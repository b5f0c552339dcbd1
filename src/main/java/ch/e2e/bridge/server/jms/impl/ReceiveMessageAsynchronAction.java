package ch.e2e.bridge.server.jms.impl;

import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.jms.JMSConnectingListenerException;
import ch.e2e.bridge.server.jms.PoolConfig;
import ch.e2e.bridge.server.jms.parameter.JMSListenerParameter;
import ch.e2e.bridge.server.jms.parameter.JMSMessageType;
import ch.e2e.bridge.server.jms.parameter.JMSReceiveParameter;
import ch.e2e.bridge.server.jms.parameter.JMSSessionParameter;
import ch.e2e.bridge.server.jms.parameter.JMSWrapperException;
import ch.e2e.bridge.server.session.Session;

/**
 * Receives the messages of a destination through a pool of message listeners, each message passed
 * to the configured callback. The pool is built on start.
 */
public class ReceiveMessageAsynchronAction implements IAction {
	private final JMSListenerParameter listenerParameter;
	private final int messageType;
	private final JMSSessionParameter sessionParameter;
	private final JMSReceiveParameter receiveParameter;
	private final PoolConfig poolConfig;
	private JMSMessageListenerPool listenerPool;

	public ReceiveMessageAsynchronAction(JMSListenerParameter listenerParameter, JMSMessageType messageType,
			JMSSessionParameter sessionParameter, JMSReceiveParameter receiveParameter, PoolConfig poolConfig) {
		this.listenerParameter = listenerParameter;
		this.messageType = messageType.getMessageType();
		this.sessionParameter = sessionParameter;
		this.receiveParameter = receiveParameter;
		this.poolConfig = poolConfig;
	}

	/**
	 * Builds the listener pool, which registers its minIdle listeners.
	 */
	public synchronized void start() {
		try {
			listenerPool = new JMSMessageListenerPool(poolConfig, messageType, receiveParameter, sessionParameter);
		} catch (Exception e) {
			throw new JMSConnectingListenerException("JMS listener " + listenerParameter.getName() + ": starting failed", e);
		}
	}

	/**
	 * Not called by a call: the listeners deliver the messages.
	 */
	public boolean execute(RecordItem inputItem, RecordItem outputItem, Session session) throws Exception {
		throw new JMSWrapperException("asynchronousReceive delivers its messages to the callback "
				+ receiveParameter.getCallback());
	}

	public synchronized void shutdown() {
		if (listenerPool != null) {
			listenerPool.shutdown();
		}
	}
}
