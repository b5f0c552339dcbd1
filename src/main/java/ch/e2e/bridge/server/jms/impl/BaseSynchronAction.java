package ch.e2e.bridge.server.jms.impl;

import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.jms.parameter.JMSMessageType;
import ch.e2e.bridge.server.jms.parameter.JMSSessionParameter;
import ch.e2e.bridge.server.session.Session;

/**
 * An action performed within the call (send, receive). The JMS session it uses belongs to the
 * bridge session: releaseCommit and releaseRollback of that session commit or roll it back.
 */
public abstract class BaseSynchronAction implements IAction {
	/** Index of the call's parameter record (send or receive parameters) in the input record. */
	public static final int INPUT_PARAMETER = 1;
	/** Index of the message to send (String, Blob or message record) in the input record. */
	public static final int INPUT_MESSAGE = 3;
	/** Index of the received message in the output record. */
	public static final int OUTPUT_MESSAGE = 0;

	private final JMSMessageType messageType;
	private final JMSSessionParameter sessionParameter;

	protected BaseSynchronAction(JMSMessageType messageType, JMSSessionParameter sessionParameter) {
		this.messageType = messageType;
		this.sessionParameter = sessionParameter;
	}

	/**
	 * @return the configured message type, one of JMSMessage.TYPE_*
	 */
	protected int getMessageType() {
		return messageType.getMessageType();
	}

	/**
	 * Nothing to set up or release: the only fields hold configuration.
	 */
	public void start() {
	}

	public void shutdown() {
	}

	/**
	 * Runs the action with the configured connection and the call's session.
	 */
	public boolean execute(RecordItem inputItem, RecordItem outputItem, Session session) throws Exception {
		// The copy shares the configured ConnectionInfo, so it equals the configured parameter and
		// every call borrows from the same keyed pool. Only the session differs.
		return execute(inputItem, outputItem, new JMSSessionParameter(sessionParameter, session));
	}

	protected abstract boolean execute(RecordItem inputItem, RecordItem outputItem,
			JMSSessionParameter sessionParameter) throws Exception;

	/**
	 * Borrows the connection from the pool and registers it with the call's session, so that the
	 * session's end commits or rolls back its JMS session.
	 */
	protected ConnectionAdapter borrowConnection(JMSSessionParameter sessionParameter) throws Exception {
		ConnectionAdapter connection = ConnectionAdapterPool.getInstance().borrowObject(sessionParameter);
		sessionParameter.getSession().putSessionObject(connection, connection);
		return connection;
	}

	protected void returnConnection(JMSSessionParameter sessionParameter, ConnectionAdapter connection)
			throws Exception {
		// Returning an adapter also stamps the return time that eviction uses to judge how long it
		// has been idle.
		ConnectionAdapterPool.getInstance().returnObject(sessionParameter, connection);
	}
}
