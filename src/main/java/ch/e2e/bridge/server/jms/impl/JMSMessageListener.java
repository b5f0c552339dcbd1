/*
 * Receives asynchronous JMS messages, turns each one into a runtime data item and passes it to a
 * named callback. Depending on the outcome it commits or rolls back both the JMS session and a
 * runtime session. Around each message it tells its owning JMSMessageListenerPool that it is busy
 * and then idle again. It also records a timestamp that the pool's evictor compares against the
 * idle limit. The JMS session and consumer are injected through setters after construction, and
 * stop closes the consumer and nulls it.
 */
package ch.e2e.bridge.server.jms.impl;

import ch.e2e.bridge.server.BridgeError;
import ch.e2e.bridge.server.BridgeException;
import ch.e2e.bridge.server.Callback;
import ch.e2e.bridge.server.JavaVirtualMachine;
import ch.e2e.bridge.server.dataitem.ArrayItem;
import ch.e2e.bridge.server.dataitem.Item;
import ch.e2e.bridge.server.dataitem.ItemFactory;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.jms.JMSLogger;
import ch.e2e.bridge.server.session.SessionPool;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

public class JMSMessageListener implements MessageListener {
	
	private String destination;
	private String selector;
	private final String callback;
	private final int messageType;

	private final JMSMessageListenerPool listenerPool;	

	private MessageConsumer consumer;


	private Session session;
	
	private boolean processingMessage = false;
	/**
	 * Stays -1 until a message is handled and is reset to -1 when processing throws. Because the
	 * evictor subtracts it from the current time, such a listener counts as idle since the epoch.
	 */
	private long tstamp = -1;
	private long id;
	
	protected JMSMessageListener(String destination, String selector, String callback, int messageType, int index,
			JMSMessageListenerPool listenerPool) {
		super();
		this.destination = destination;
		this.selector = selector;
		this.callback = callback;
		this.messageType = messageType;
		this.listenerPool = listenerPool;
		// The id is the clock value plus the pool index, so a clock of 5000 and index 2 give 5002.
		// The pool keys both of its maps by this value.
		this.id = System.currentTimeMillis()+index;
	}

	/* (non-Javadoc)
	 * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
	 */
	public void onMessage(Message message) {
		invoke(message);

	}

	/**
	 * @throws Exception
	 */
	public void close() throws Exception {
		stop();

	}
	
	public void setConsumer(MessageConsumer consumer) {
		this.consumer = consumer;

	}
	
	public String getDestination() {
		return destination;
	}

	public String getSelector() {
		return selector;
	}


	public Session getSession() {
		return session;
	}
	
	public void setSession(Session session) {
		this.session = session;
	}
	

	public boolean isProcessingMessage() {
		return processingMessage;
	}


	public long getTstamp() {
		return tstamp;
	}

	public long getId() {
		return id;
	}

	private void invoke(Message message) {
		JMSLogger.getInstance().debug("2", "JMS message received: " + message.toString());
		
		// New work is refused before the pool is touched or a runtime session is created, so
		// nothing has to be undone.
		if(JavaVirtualMachine.shutdown) {
			throw new BridgeException("E2E runtime is shutting down");
		}

		processingMessage = true;
		// Moves this listener from the pool's idle map to its active map. This may create new idle
		// listeners to keep the configured minimum.
		listenerPool.borrowObject(this);
		// Stays true unless the callback and the JMS commit succeed, so any exception path rolls
		// back the runtime session in finally.
		boolean failed = true;

		SessionPool xumlSessionPool = SessionPool.getInstance();
		ch.e2e.bridge.server.session.Session session = xumlSessionPool.createSession();
		try {
			
			RecordItem inputItem = ItemFactory.createRecordItem(session, null);
			RecordItem outputItem = ItemFactory.createRecordItem(session, null);
			ArrayItem errorItem = ItemFactory.createArrayItem(session);
			
			Item result = ReceiveMessageAction.createResultItem(session, message, messageType);
			// The converted message becomes element 0 of the callback's input record. It is null
			// when the message type matches no conversion branch.
			inputItem.setItem(0, result, true);
			
			Callback.invoke(callback, inputItem, outputItem, errorItem);

			if (Callback.failed(errorItem)) {
				BridgeError error = Callback.getBridgeError(session, errorItem);
				JMSLogger.getInstance().debug("7", 
						"invoke failed with [" + error.getCategory()+"][" + error.getDomain()+"][" + error.getCode()+"][" +error.getDescription()+ "]");
				// A JAVAADSM/8 error is treated as runtime shutdown. The consumer is closed so no
				// more messages arrive, and the JMS session is not rolled back. The runtime
				// session is still rolled back in finally because failed stays true, and the catch
				// below wraps the thrown exception.
				if(error.equals("JAVAADSM", "8")) {
					//Runtime shutdown, ignore messages that are still on the queue
					stop();
					throw new BridgeException("E2E runtime is shutting down");
				} else {
					//Only roll back when no shutdown error occurred
					rollback();	
				}
				
			} else {
				// The JMS commit runs before failed is cleared, so if the commit throws, the
				// runtime session is rolled back instead of committed.
				commit();
				failed = false;
			}
			
			// The timestamp is set both on success and on a callback error that was rolled back
			// normally. Idle time is therefore measured from the last message that finished
			// without an exception.
			tstamp = System.currentTimeMillis();
			
		} catch (Exception e) {
			// Every exception, including the shutdown one raised above, clears the timestamp and
			// is rethrown wrapped with its cause.
			tstamp = -1;
			throw new BridgeException("processing received JMS message failed", e);
		} finally {
			if(failed) {
				xumlSessionPool.rollbackSession(session.getSessionId());
			} else {
				xumlSessionPool.commitSession(session.getSessionId());
			}
			
			processingMessage = false;
			// Runs on every outcome, so the listener always goes back to the pool's idle map
			// unless the runtime is shutting down.
			listenerPool.returnObject(this);
		}
	}

	/**
	 * Commits the associated session.
	 */
	private void commit() {
		try {
			if(this.session != null){
				// Only transacted sessions are committed, because JMS rejects commit on a
				// non-transacted session. A non-transacted session acknowledges according to its
				// acknowledge mode instead.
				if (this.session.getTransacted()) {
					session.commit();
					JMSLogger.getInstance().debug("4", "JMS session comitted");
				}
			}
		} catch (Exception e) {
			throw new BridgeException("Commiting JMS session failed",e, "JMS7");
		}
	}
	
	/**
	 * Rollback the associated session.
	 * 
	 * @throws JMSException
	 */
	private void rollback() throws JMSException {
		if(this.session != null){
			if (this.session.getTransacted()) {
				session.rollback();
				JMSLogger.getInstance().debug("5", "JMS session rollback");
			}	
		}
	}

	/**
	 * @throws Exception
	 */
	public void stop() throws Exception {
		// 'null' is used to identify MessageListener that are not active anymore
        if (consumer != null) {
        	// Nulling the consumer makes later stop calls no-ops and marks the listener as
        	// inactive.
        	consumer.close();
        	consumer = null;
        }		
	}
	
	
}
