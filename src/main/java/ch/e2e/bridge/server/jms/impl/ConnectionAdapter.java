package ch.e2e.bridge.server.jms.impl;

import ch.e2e.bridge.server.BridgeException;
import ch.e2e.bridge.server.JavaVirtualMachine;
import ch.e2e.bridge.server.jms.ConnectionInfo;
import ch.e2e.bridge.server.jms.JMSInitialContext;
import ch.e2e.bridge.server.jms.JMSLogger;
import ch.e2e.bridge.server.jms.PoolConfig;
import ch.e2e.bridge.server.jms.parameter.JMSSessionParameter;
import ch.e2e.bridge.server.jms.parameter.JMSWrapperException;
import ch.e2e.bridge.server.session.SessionObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Adapts one JMS connection into named client sessions borrowed from a pool, plus private sessions
 * for message listeners; it also acts as the connection's exception listener to drive reconnects.
 */
public class ConnectionAdapter implements ExceptionListener, SessionObject {
	/**
	 * Shared by all adapters, so only the first stack trace logged by any adapter in this JVM is
	 * written out in full.
	 */
	private static boolean	firstTry	= true;

	/**
	 * All sessions which are owned by this adapter.
	 */
	private Map<String, Session>			sessions				= new HashMap<String, Session>();

    /**
     * All sessions which are owned by message listener and should not be used
     * by sender!
     */
	private ArrayList<Session>				defaultSessions			= new ArrayList<Session>();

	/**
	 * Receiver received messages for this sessions.
	 */
	private Map<String, MessageReceiver>	receivers				= new HashMap<String, MessageReceiver>();

	/**
	 * Sender for which messages should be sent with this session.
	 */
	private Map<String, MessageSender>		senders					= new HashMap<String, MessageSender>();
	
	/**
	 * All message listeners which should listen.
	 */
	private ArrayList<JMSMessageListener>	messageListeners		= new ArrayList<JMSMessageListener>();

	private Connection                      connection;
	private JMSSessionParameter             sessionParameter;
    
   /**
    * Pause between reconnect attempts while automatic reconnect is enabled.
    */
   private static final int TIME_BETWEEN_RECONNECT_TRIES_IN_MILLI_SECONDS	    = 1000;

	
	private JMSInitialContext               initialContext;
    
	private GenericObjectPool<Session>			sessionPool;
	private final JMSSessionFactory sessionFactory;

	/**
	 * @param sessionParameter 
	 */
	public ConnectionAdapter(JMSSessionParameter sessionParameter, PoolConfig sessionPoolConfig) throws Exception {
		this.sessionParameter = sessionParameter;
		this.sessionFactory = new JMSSessionFactory(sessionParameter);
		this.sessionPool = new GenericObjectPool<Session>(this.sessionFactory);
		// The pool gets its connection later, through the session factory in doConnect, so it must
		// not create sessions before connect has run.
		JMSLogger.getInstance().debug("16", "ConnectionAdapter(28.06. 13:15).<init>: Initializing SessionPool with " + sessionPoolConfig);
		sessionPool.setMaxActive(sessionPoolConfig.getMaxTotal());
		sessionPool.setMinIdle(sessionPoolConfig.getMinIdle());
		sessionPool.setMaxIdle(sessionPoolConfig.getMaxIdle());
		sessionPool.setMinEvictableIdleTimeMillis(sessionPoolConfig.getMinEvictableIdleTimeMillis());
		sessionPool.setTimeBetweenEvictionRunsMillis(sessionPoolConfig.getTimeBetweenEvictionRunsMillis());
		sessionPool.setNumTestsPerEvictionRun(sessionPoolConfig.getNumTestsPerEvictionRun());
		// The configured wait is in seconds but the pool expects milliseconds; values of zero or
		// below pass through unchanged, so 5 becomes 5000 while -1 stays -1.
		sessionPool.setMaxWait(sessionPoolConfig.getMaxWaitSec() > 0 ? sessionPoolConfig.getMaxWaitSec() * 1000 : sessionPoolConfig.getMaxWaitSec());
	}

	
	/**
	 * Returns the initial context for this adapter. The returned context can be <code>null</code>, so be aware of this fact when calling
	 * this method.
	 * 
	 * @return the initial context to lookup queue's.
	 */
	public JMSInitialContext getInitialContext() {
	    return this.initialContext;
	}
	
	/**
	 * Gets receiver.
	 * <p>
	 * We must use the session because they are deliver messages in realy order.
	 * 
	 * @param sessionId
	 * @return the appending message receiver.
	 * @throws Exception
	 */
	public MessageReceiver getReceiver(String sessionId) throws Exception {
		// A receiver is bound to the session of its id, so it is created once per id and reused
		// until commit, rollback or removal clears it.
		MessageReceiver receiver = this.receivers.get(sessionId);
		if (receiver == null) {
			receiver = new MessageReceiver(getSession(sessionId), this);
			receivers.put(sessionId, receiver);
		}
		return receiver;
	}
	
	/**
	 * Gets sender.
	 * 
	 * @param sessionId
	 * @return
	 * @throws Exception
	 */
	public MessageSender getSender(String sessionId) throws Exception {
		MessageSender sender = this.senders.get(sessionId);
		if (sender == null) {
			sender = new MessageSender(getSession(sessionId), this);
			senders.put(sessionId, sender);
		}
		return sender;
	}
	
   /**
    * Closes and removes the JMS session with the given name from this ConnectionAdapter.
    * 
    * @param clientSessionName
    *           the name of the JMS session to be removed.
    */
   public void removeJMSSession(String clientSessionName) {
       // Receiver and sender are closed before the session is invalidated, so neither is left
       // working on a discarded session.
       this.clearReceiverAndSender(clientSessionName);
       Session session = this.sessions.get(clientSessionName);
      if (session != null) {
         try {
        	 // Invalidating rather than returning keeps a session that may still hold open work
        	 // out of the pool; failures are ignored so the mapping is still removed.
        	 sessionPool.invalidateObject(session);
         } catch (Exception e) {
        	 // ignore
         }
         this.sessions.remove(clientSessionName);
      }
   }
   
	/**
	 * Sets the properties of the parameter instance in the connection factory.
	 */
	private void setProperties(JMSSessionParameter sessionParameter, ConnectionFactory connectionFactory) throws JMSWrapperException {
		try {
			JavaBeanHelper.setProperties(sessionParameter.getProperties(), connectionFactory);
			JavaBeanHelper.setProperties(sessionParameter.getConnectionInfo().getProperties(), connectionFactory);
		} catch (Exception e) {
			throw new JMSWrapperException("Class '" + connectionFactory.getClass().getName() + "' does not support property '" + e.getMessage());
		}
	}
    
	/**
	 * Gets session for given id.
	 * 
	 * @param clientSessionName
	 * @return the session.
	 * @throws Exception
	 */
	public Session getSession(String clientSessionName) throws Exception {
		// Connects lazily, because a failed connection or a non-automatic reconnect leaves the
		// connection null until the next JMS action.
		if (this.connection == null) {
			connect();
		}
		Session session = this.sessions.get(clientSessionName);
		
		if(session == null) {
			try {
				// Borrowing blocks for up to the pool's max wait; running out of sessions surfaces
				// as NoSuchElementException and is reported as a borrow timeout.
				session = sessionPool.borrowObject();
			} catch (NoSuchElementException exception) {
				throw new BridgeException(exception, "TIMEOUT_BORROW_SESSION"); 
			}
			this.sessions.put(clientSessionName, session);
		}
		return session;
	}
	
	/**
	 * Closes the connection and all sessions that are associated with the connection.
	 * 
	 * @see ch.e2e.bridge.server.session.SessionObject#close()
	 */
	public void close() throws Exception {
		try {
		    // The pool is cleared and closed before the connection so its sessions go away first;
		    // listener sessions are not pooled and are closed one by one.
		    sessionPool.clear();
		    sessionPool.close();
		    for (Session session : defaultSessions) {
				JMSLogger.getInstance().debug("12", "ConnectionAdapter.close: Closing session [" + session + "].");
                session.close();
            }
			if (this.connection != null) {
				JMSLogger.getInstance().debug("14", "ConnectionAdapter.close: Closing connection [" + this + "].");
				connection.close();
			}
		}
		finally {
			try {
				// The listener is detached in finally so a failing close cannot trigger a
				// reconnect on a connection being shut down.
				if(this.connection != null) {
				this.connection.setExceptionListener(null);
				// Makes up for a close skipped above; closing a closed connection does nothing.
				this.connection.close();
			}
			} catch (Exception e) { /*nothing to do here*/}
			this.connection = null;
			if (this.initialContext != null) {
				this.initialContext.close();
			}
		}
		
	}
	
	/**
	 * Starts reconnect when an exception occurs on the connection.
	 */
	public void onException(JMSException exception) {
		// All sessions came from the broken connection, so pooled, named and listener sessions are
		// dropped before reconnecting.
		sessionPool.clear();
		for (String sessionId : new ArrayList<String>(this.sessions.keySet())) {
			// Borrowed sessions leave the pool's count, and their receivers and senders go with them.
			removeJMSSession(sessionId);
		}
		this.sessions.clear();
		this.defaultSessions.clear();
		try {
			// The lost connection is detached and closed, with or without automatic reconnect: its
			// threads would keep the JVM alive.
			connection.setExceptionListener(null);
			connection.close();
		} catch (Exception e) { /*ignored*/}
		reconnect(exception);
	}
    
	/**
	 * Reconnects to the JMS and sends an info message.
	 * 
	 * @param exception Excpetion that was thrown.
	 */
	private void reconnect(Exception exception) {
		// Without automatic reconnect, or during JVM shutdown, the code below only marks the
		// connection as lost and leaves reconnecting to the next getSession or registerListener
		// call.
		if (!JavaVirtualMachine.shutdown && this.sessionParameter != null && this.sessionParameter.isAutomaticReconnect()) {
			JMSLogger.getInstance().error("JMS9", "ConnectionAdapter.reconnect: lost JMS connection (will try to reconnect every "
					+ TIME_BETWEEN_RECONNECT_TRIES_IN_MILLI_SECONDS + " milliseconds). Reason: " + exception.toString());
			
			printStackTrace(exception);
			
			// Retries until connect succeeds, the JVM shuts down or the sleeping thread is
			// interrupted; this blocks the thread that reported the exception.
			while (!JavaVirtualMachine.shutdown) {
				try {
					connect();
					// connect returns without doing anything during shutdown, so listeners are
					// re-attached only when a connection really exists.
					if (!JavaVirtualMachine.shutdown) {
						JMSLogger.getInstance().info("9", "ConnectionAdapter.reconnect: JMS reconnected successfully");
		
						// Reconnect was successful so now it is time to add all
						// listeners again that were added before reconnect
				        for (JMSMessageListener messageListener : messageListeners) {
							appendListener(messageListener);
						}
					}
					return;
				} catch (Exception e) {
					try {
						Thread.sleep(TIME_BETWEEN_RECONNECT_TRIES_IN_MILLI_SECONDS);
					} catch (InterruptedException e1) {
						JMSLogger.getInstance().error("JMS3", "ConnectionAdapter.reconnect: give up JMS reconnect because thread is cancelled");
						break;
					}
				}
			}
			return;
		}
		
		JMSLogger.getInstance().error("JMS9", "ConnectionAdapter.reconnect: lost JMS connection. Reason: " + exception.toString()
				 + "\nTrying to reconnect on next JMS action.");
		printStackTrace(exception);
		
		try {
			// Detaching first keeps the dead connection from calling back into this adapter again.
			connection.setExceptionListener(null);
		} catch (Exception e) { /*ingnored*/}
		this.connection = null;
		this.sessions.clear();
}
    
    private void printStackTrace(Exception exception) {
		if(firstTry) {
			firstTry = false;
			StringWriter stacktrace = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stacktrace);
			exception.printStackTrace(printWriter);
			JMSLogger.getInstance().debug("JMS9", stacktrace.toString());
		}
	}
   
	     
	public boolean isTransacted() {
		return this.sessionParameter.getConnectionInfo().getTransacted();
	}
	
	public int getAcknowledgeMode() {
		return this.sessionParameter.getConnectionInfo().getAcknowledgeMode();
	}
	
	/**
	 * Determina if the instance can be destroyed at timeout.
	 * <p>
	 * We can use this session if no name sessions are allocated and the JMS message listeners are finished.
	 * 
	 * @see ch.e2e.bridge.server.session.SessionObject#isDestroyable()
	 */
	public boolean isDestroyable() {
		// Only idle once no named session is borrowed and no listener session or listener exists
		// (a reconnect clears the sessions), so an adapter with listeners is never destroyed.
		return this.sessions.size() == 0 && this.defaultSessions.size() == 0 && this.messageListeners.isEmpty();
	}
	
	private void connect() throws Exception {
	   if (!JavaVirtualMachine.shutdown) {
	      try {
	         doConnect();
	      } catch (Exception exception) {
	         // A connection that was created but failed in setExceptionListener or start is closed
	         // and cleared, so getSession will try again next time instead of using it.
	         if (this.connection != null) {
                try {
                    this.connection.close();
                } catch (Exception ex) {
                    /* ignored nothing to do here */
                }
	        	 this.connection = null;
	         }
	         throw exception;
	      }
	   }
	}
   
	private void doConnect() throws NamingException, JMSException {
		if (sessionParameter.getConnectionInfo().isNamingConnection()) {
			connection = createNamedConnection(sessionParameter.getConnectionInfo());
		} else {
			connection = createConnection();
		}
		
		// The listener is registered before start so failures reported once delivery begins reach
		// onException.
		this.connection.setExceptionListener(this);
		this.connection.start();
		// The session pool creates its sessions on whatever connection was set here last,
		// including after a reconnect.
		sessionFactory.setConnection(this.connection);
	}

	/**
	 * Creates an connection without an adapter.
	 * 
	 * @return JMS Connection.
	 * @throws JMSException 
	 */
	private Connection createConnection() throws JMSException {
		ConnectionFactory connectionFactory;
		try {
			// The factory class is loaded through the system class loader, so it must be visible
			// on the JVM class path.
			Class connectionFactoryClass = Class.forName(sessionParameter.getConnectionFactoryClass(),
					true, ClassLoader.getSystemClassLoader());
			connectionFactory = (ConnectionFactory) connectionFactoryClass.newInstance();
		} catch (Exception e) {
			throw new JMSWrapperException("Creating class ConnectionFactory '"
					+ sessionParameter.getConnectionFactoryClass() + "' failed: " + e.getMessage());
		}
		this.setProperties(sessionParameter, connectionFactory);

		Connection connection;
		String user = this.sessionParameter.getConnectionInfo().getUser();
		// A null user selects the factory's default identity; an empty string still goes through
		// the user and password variant.
		if (user == null) {

			connection = connectionFactory.createConnection();
		} else {
			connection = connectionFactory.createConnection(user, this.sessionParameter.getConnectionInfo().getPassword());
		}
		return connection;
	}

   /**
    * Creates a JMS connection with the given connection info.
    */
   private Connection createNamedConnection(ConnectionInfo connectionInfo) throws NamingException, JMSException {
      JMSLogger.getInstance().debug("JMS14", "Opening connection '" + connectionInfo.getName() + "'");
      Hashtable properties = new Hashtable();
      properties.put(Context.INITIAL_CONTEXT_FACTORY, connectionInfo.getInitialContextFactory());
      properties.put(Context.PROVIDER_URL, connectionInfo.getURL());
      // A null user or password is stored as an empty string, because Hashtable rejects null
      // values.
      properties.put(Context.SECURITY_PRINCIPAL,
            (this.sessionParameter.getConnectionInfo().getUser() == null ? "" : this.sessionParameter.getConnectionInfo().getUser())
      );
      properties.put(Context.SECURITY_CREDENTIALS, 
    		  (this.sessionParameter.getConnectionInfo().getPassword() == null ? "" : this.sessionParameter.getConnectionInfo().getPassword())
      );
      // Order matters: connection info properties override the defaults above, and session
      // parameter properties override both.
      properties.putAll(connectionInfo.getProperties()); // append the properties of the connection info.
      properties.putAll(this.sessionParameter.getProperties()); // override connection factory propeties with session parameters.

      // The context is kept after a successful lookup, because destinations are resolved through
      // it later.
      if (this.initialContext != null) {
         this.initialContext.close();
      }
      this.initialContext = new JMSInitialContext(properties);
      Connection connection = null;
      try {
     	  Object cfLookup = initialContext.lookup(connectionInfo.getConnectionFactoryName());
     	  // A lookup returning something other than a ConnectionFactory throws BridgeException,
     	  // which neither catch below handles, so the context is not closed on that path.
     	  if(cfLookup instanceof ConnectionFactory) {	
			ConnectionFactory connectionFactory = (ConnectionFactory) cfLookup;
		     
			String user = this.sessionParameter.getConnectionInfo().getUser();
			if (user == null) {
				connection = connectionFactory.createConnection();			
			} else {
				connection = connectionFactory.createConnection(user, this.sessionParameter.getConnectionInfo().getPassword());
			}
			return connection;
     	  } else {
     		  throw new BridgeException("Could not create the connection factory.\nPossible reasons:\nWrong username or password\nNot all necessary jarfiles are added to the classpath.", "910");
     	  }
      } catch (JMSException jex) {
           this.initialContext.close();
           throw jex;
      } catch (NamingException nex) {
           this.initialContext.close();
           throw nex;
      }
   }

   @Override
   public void commit(String sessionId) {
      JMSLogger.getInstance().debug("4", "ConnectionAdapter.commit: Commiting runtime session " + sessionId);
      this.clearReceiverAndSender(sessionId);
      // The session leaves the map even if commit throws, so a failed commit never leaves a
      // dangling mapping.
      Session session = this.sessions.get(sessionId);
      if (session != null) {
         try {
			this.commitAndReturn(session);
         } finally {
			sessions.remove(sessionId);
         }
      }
   }

	@Override
	public void rollback(String sessionId) {
		this.clearReceiverAndSender(sessionId);
		Session session = sessions.get(sessionId);
		if (session != null) {
			try {
				if (session.getTransacted()) {
					session.rollback();
				}
				sessionPool.returnObject(session);
			} catch (Exception e) {
				// ignore
			}
			sessions.remove(sessionId);
		}
	}
    
	private void clearReceiverAndSender(String sessionId) {
		if (this.receivers.containsKey(sessionId)) {
			MessageReceiver receiver = this.receivers.get(sessionId);
			receiver.close();
			this.receivers.remove(sessionId);
		}
		if (this.senders.containsKey(sessionId)) {
			MessageSender sender = this.senders.get(sessionId);
			sender.close();
			this.senders.remove(sessionId);
		}
	}

	/**
	 * @param session
	 */
	private void commitAndReturn(Session session) {
		boolean invalidated = false;
		try {
			// Sessions that are not transacted skip straight to being returned to the pool.
			if (session.getTransacted()) {
				try {
					JMSLogger.getInstance().debug("4", "ConnectionAdapter.commitAndReturn: Committing session [" + session + "].");
					session.commit();
					JMSLogger.getInstance().debug("4", "ConnectionAdapter.commitAndReturn: JMS session [" + session + "] comitted");
				} catch (JMSException exception) {
					try {
						session.rollback();
					} catch (Exception e) {
						JMSLogger.getInstance().debug("4", "ConnectionAdapter.commitAndReturn: Exception during rollback of session [" + session + "]. Removing session.");
					} finally {
						invalidated = true;
						sessionPool.invalidateObject(session);
					}
					throw exception;
				} catch(Exception e) {
					JMSLogger.getInstance().debug("4", "ConnectionAdapter.commitAndReturn: Exception during commit of session [" + session + "].");
					session.rollback();
					throw e;
				}
			}
		}
		catch (Exception e) {
			throw new BridgeException("Commiting JMS session [" + (session == null ? "null" : session.toString()) + "] failed", e, 
			   "JMS7");
		} finally {
			try {
				// Runs on every path but after invalidateObject; an error in returning the session is
				// only logged.
				if (!invalidated) {
					sessionPool.returnObject(session);
				}
			} catch (Exception e) {
				JMSLogger.getInstance().debug("4", "ConnectionAdapter.commitAndReturn: Exception during return session to pool.");
			}
		}
	}

	/**
	 * Register message listener.
	 * <p>
	 * The message listener consumes from an sessassion from thei connection adapter. Commit and receive will call on same session.
	 * 
	 * @param listener
	 * @throws JMSException
	 * @throws NamingException
	 */
	public void registerListener(JMSMessageListener listener) throws JMSException, NamingException {

		this.messageListeners.add(listener);

		// The listener is recorded before connecting so that reconnect can attach it if this first
		// connect fails.
		if (this.connection == null) {
			try {
				connect();
				appendListener(listener);
			} catch (Exception exception) {
				reconnect(exception);
			}
		} else {
			appendListener(listener);
		}
	}

	private void appendListener(JMSMessageListener listener) {
		try {
			// We open a new session becase we use the transaction of the connection.
			Session session = this.createListenerSession();

			Destination queue = JMSAddOnHelper.getDestination(listener.getDestination(), session, this.initialContext);
			
			MessageConsumer consumer = session.createConsumer(queue, listener.getSelector());
            consumer.setMessageListener(listener);
            
			listener.setConsumer(consumer);
			listener.setSession(session);

		} catch(JMSException exception) {
			// Failures are only logged; the listener stays registered without a consumer until the
			// next reconnect attaches it again.
			JMSLogger.getInstance().error("13", "ConnectionAdapter.appendListener: " + exception.getMessage());
		} catch (NamingException exception) {
			JMSLogger.getInstance().error("13", "ConnectionAdapter.appendListener: " + exception.getMessage());
		}

	}

	/**
	 * Creates an session that is only used by the listeners.
	 * 
	 * @return JMS Session.
	 */
	private Session createListenerSession() throws JMSWrapperException {
		try {
			JMSLogger.getInstance().debug("11", "ConnectionAdapter.createListenerSession: Creating new session");
			long start = new Date().getTime();
			// Uses the same transacted flag and acknowledge mode as the pooled sessions.
			Session session = this.connection.createSession(sessionParameter.getConnectionInfo().getTransacted(), 
					sessionParameter.getConnectionInfo().getAcknowledgeMode());
			
			// We have to add the session to an other array because we don't allow users to use this session.
			// The session cannot be used witz openJMSSession.
			defaultSessions.add(session);
			JMSLogger.getInstance().debug("11", "ConnectionAdapter.createListenerSession: Creating session took "
					+ String.valueOf((new Date().getTime() - start)) + "ms.");
			return session;
		} catch (Exception exception) {
			throw new JMSWrapperException("Creating session for '" + sessionParameter.getConnectionInfo().getName() 
					+ "' failed: " + exception.getMessage() + ".");
		}
	}
}
