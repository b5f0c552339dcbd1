/*
 * Turns an add-on's additional configuration into one JMS action and runs it. During initialize,
 * the 'Action' element picks a parser. The parse helpers read MessageType, JMSConnection,
 * JMSContextFactory, JMSDestination and the pool elements into parameter objects, adding problems
 * to the caller's error list instead of throwing. The resulting IAction is stored in javaAction
 * and registered with ConnectionAdapterPool. doStart and execute then delegate to that action, so
 * initialize must run first. Errors raised while executing are flattened into one message that
 * includes the cause chain, and that message is recorded on the session.
 */
package ch.e2e.bridge.server.jms;

import ch.e2e.bridge.server.JavaAddOn;
import ch.e2e.bridge.server.Request;
import ch.e2e.bridge.server.RequestElement;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.jms.impl.ConnectionAdapterPool;
import ch.e2e.bridge.server.jms.impl.IAction;
import ch.e2e.bridge.server.jms.impl.ReceiveMessageAction;
import ch.e2e.bridge.server.jms.impl.ReceiveMessageAsynchronAction;
import ch.e2e.bridge.server.jms.impl.SendMessageAction;
import ch.e2e.bridge.server.jms.parameter.JMSListenerParameter;
import ch.e2e.bridge.server.jms.parameter.JMSMessageType;
import ch.e2e.bridge.server.jms.parameter.JMSReceiveParameter;
import ch.e2e.bridge.server.jms.parameter.JMSSendParameter;
import ch.e2e.bridge.server.jms.parameter.JMSSessionParameter;
import ch.e2e.bridge.server.jms.parameter.JMSWrapperException;
import ch.e2e.bridge.server.session.Session;

import java.util.ArrayList;
import java.util.HashMap;

import javax.jms.JMSException;

/**
 * The JMS AddOn performs various actions. The concrete action to be performed is defined by
 * the 'Action' element of the additional configuration
 * 
 */
public class JMSAddOn extends JavaAddOn {
	
	/**
	 * Set by initialize only for send, receive and asynchronousReceive. It stays null when
	 * 'Action' is missing, unknown or not yet implemented, and a null action makes execute throw.
	 */
	private IAction javaAction;

	
	public JMSAddOn(String name) {
		super(name);
	}

	@Override
  protected void initialize(String name, Request request, ArrayList<String> initializeErrors) {
		JMSLogger.getInstance().debug(JMSDebug.INIT, "JMSAddOn.initialize " + name);
		RequestElement additionalConfiguration = request.getAdditionalConfiguration();
		// Without an 'Action' element only the error is recorded: no pool settings are read and no
		// action is registered.
		RequestElement actionElement = additionalConfiguration.getRequestElement("Action");
		if (actionElement == null) {
			// no action is performed
			addRepositoryParseError("missing 'Action' element", initializeErrors);
		} else {
			String action = actionElement.getValue();
			// Action names are matched exactly, case included. Each known but unimplemented name
			// records a 'not yet implemented' error and leaves javaAction null.
			if (action.equals("asynchronousReceive")) {
				javaAction = parseAsynchronousReceive(additionalConfiguration, name, initializeErrors);
			} else if (action.equals("send")) {
				javaAction = parseSendAction(additionalConfiguration, initializeErrors);
			} else if (action.equals("receive")) {
				javaAction = parseReceiveAction(additionalConfiguration, initializeErrors);
			} else if (action.equals("commit")) {
				// TODO implement 'commit'
				addRepositoryParseError("action " + action + " not yet implemented", initializeErrors);
			} else if (action.equals("rollback")) {
				// TODO implement 'rollback'
				addRepositoryParseError("action " + action + " not yet implemented", initializeErrors);
			} else if (action.equals("recover")) {
				// TODO implement 'recover'
				addRepositoryParseError("action " + action + " not yet implemented", initializeErrors);
			} else if (action.equals("acknowledge")) {
				// TODO implement 'acknowledge'
				addRepositoryParseError("action " + action + " not yet implemented", initializeErrors);
			} else if (action.equals("startListener")) {
				// TODO implement 'startListener'
				addRepositoryParseError("action " + action + " not yet implemented", initializeErrors);
			} else if (action.equals("stopListener")) {
				// TODO implement 'stopListener'
				addRepositoryParseError("action " + action + " not yet implemented", initializeErrors);
			} else {
				addRepositoryParseError("unkown action " + action, initializeErrors);
			}
			
			// Pool settings are read even when the action produced errors. They are passed to the
			// pool from ConnectionAdapterPool.getInstance() before the action is registered there.
			PoolConfig connectionPoolConfig = readPoolConfig(additionalConfiguration.getRequestElement("ConnectionPool"));
			ConnectionAdapterPool.getInstance().setConnectionPoolConfig(connectionPoolConfig);
			
			PoolConfig sessionPoolConfig = readPoolConfig(additionalConfiguration.getRequestElement("SessionPool"));
			ConnectionAdapterPool.getInstance().setSessionPoolConfig(sessionPoolConfig);
			
			if (javaAction != null) {
				ConnectionAdapterPool.getInstance().registerAction(javaAction);
			}
		}
	}

	@Override
  public void doStart() {
		javaAction.start();
  }

	/**
	 * Each attribute is parsed in its own try block. A missing pool element, a missing attribute
	 * or a non-numeric value therefore leaves only that one setting at the PoolConfig default. For
	 * example, maxTotal="abc" with minIdle="2" sets only minIdle, to 2. Nothing is added to the
	 * error list.
	 */
	private PoolConfig readPoolConfig(RequestElement poolElement) {
		PoolConfig result = new PoolConfig();
		try {
    	int maxTotal = Integer.parseInt(poolElement.getAttribute("maxTotal"));
    	result.setMaxTotal(maxTotal);
    } catch (Exception e) {
    	// use default
    }
		try {
    	int minIdle = Integer.parseInt(poolElement.getAttribute("minIdle"));
    	result.setMinIdle(minIdle);
    } catch (Exception e) {
    	// use default
    }
		try {
    	int maxIdle = Integer.parseInt(poolElement.getAttribute("maxIdle"));
    	result.setMaxIdle(maxIdle);
    } catch (Exception e) {
    	// use default
    }
		try {
    	int minEvictableIdleTimeMillis = Integer.parseInt(poolElement.getAttribute("minEvictableIdleTimeMillis"));
    	result.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
    } catch (Exception e) {
    	// use default
    }
		try {
    	int timeBetweenEvictionRunsMillis = Integer.parseInt(poolElement.getAttribute("timeBetweenEvictionRunsMillis"));
    	result.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
    } catch (Exception e) {
    	// use default
    }
		try {
    	int numTestsPerEvictionRun = Integer.parseInt(poolElement.getAttribute("numTestsPerEvictionRun"));
    	result.setNumTestsPerEvictionRun(numTestsPerEvictionRun);
    } catch (Exception e) {
    	// use default
    }
		try {
    	int maxWaitSec = Integer.parseInt(poolElement.getAttribute("maxWaitSec"));
    	result.setMaxWaitSec(maxWaitSec);
    } catch (Exception e) {
    	// use default
    }
		return result;
  }

	/**
	 * Builds the action for synchronously receiving a message.
	 */
	private IAction parseReceiveAction(RequestElement additionalConfiguration, ArrayList<String> initializeErrors) {
		// messageType is null when MessageType is missing or invalid; the action is still built
		// with it.
		JMSMessageType messageType = parseConnection(additionalConfiguration, initializeErrors);
		JMSSessionParameter sessionParameter = parseSession(additionalConfiguration, false, false, initializeErrors);
		JMSReceiveParameter receiveParameter = null;
		// Receive settings are read only when parseSession returned a session, that is, when its
		// context factory checks passed. Otherwise the action gets a null receiveParameter.
		if (sessionParameter != null) {
			receiveParameter = parseReceive(additionalConfiguration, false, initializeErrors);
		}
		return new ReceiveMessageAction(messageType, sessionParameter, receiveParameter);
  }

	/**
	 * Builds the action for sending a message.
   */
	private IAction parseSendAction(RequestElement additionalConfiguration, ArrayList<String> initializeErrors) {
		JMSMessageType messageType = parseConnection(additionalConfiguration, initializeErrors);
		JMSSessionParameter sessionParameter = parseSession(additionalConfiguration, false, false, initializeErrors);
		JMSSendParameter sendParameter = null;
		// As for receive, send settings are read only for a valid session, and JMSDestination is
		// optional here.
		if (sessionParameter != null) {
			sendParameter = parseSend(additionalConfiguration, false, initializeErrors);
		}
		return new SendMessageAction(messageType, sessionParameter, sendParameter);
  }


	private IAction parseAsynchronousReceive(RequestElement additionalConfiguration, String name,
      ArrayList<String> initializeErrors) {
		JMSMessageType messageType = parseConnection(additionalConfiguration, initializeErrors);
		// This listener path is the only caller that makes the session mandatory and turns
		// automatic reconnect on by default.
		JMSSessionParameter sessionParameter = parseSession(additionalConfiguration, true, true, initializeErrors);
		// JMSDestination is required here, but its absence is only recorded as an error and
		// construction still goes ahead.
		JMSReceiveParameter receiveParameter = parseReceive(additionalConfiguration, true, initializeErrors);
		JMSListenerParameter listenerParameter = parseListener(additionalConfiguration, initializeErrors);
		
		// ListenerPool settings go to the action itself, not to ConnectionAdapterPool.
		PoolConfig poolConfig = readPoolConfig(additionalConfiguration.getRequestElement("ListenerPool"));
		// Unlike configuration problems, a failure while building the listener is thrown, wrapped
		// with the add-on name.
		try {
			return new ReceiveMessageAsynchronAction(listenerParameter, messageType, sessionParameter, receiveParameter, poolConfig);
		} catch (Exception e) {
			throw new JMSConnectingListenerException("JMSAddOn " + name + ": initializing JMS listener failed", e);
		}
  }
	
	/**
	 * This is the code that parses jms configuration parameters for sending
	 * 
	 * @param additionalConfiguration parent configuration
	 * @return the configuration
	 */
	private JMSSendParameter parseSend(RequestElement additionalConfiguration, boolean mandatory,
      ArrayList<String> initializeErrors) {
		// Always returns a parameter object; each problem only adds an error and leaves the
		// affected field unset.
		JMSSendParameter sendParameter = new JMSSendParameter();
		RequestElement destinationElement = additionalConfiguration.getRequestElement("JMSDestination");
		// When not mandatory, a missing JMSDestination is silent, but a JMSDestination without a
		// name is reported either way.
		if (mandatory && destinationElement == null) {
			addRepositoryParseError("missing JMSDestination element", initializeErrors);
		} else {
			if (destinationElement != null) {
				String nameString = destinationElement.getAttribute("name");
				if (nameString != null) {
					sendParameter.setDestinationName(nameString);
				} else {
					addRepositoryParseError("element JMSDestination missing name attribute", initializeErrors);
				}
			}
		}
		RequestElement connectionElement = additionalConfiguration.getRequestElement("JMSConnection");
		if (connectionElement != null) {
			// timeToLive comes from JMSConnection, not from JMSDestination. For example,
			// timeToLive="60000" sets 60000, while "1m" records an error and leaves it unset.
			String timeToLiveString = connectionElement.getAttribute("timeToLive");
			if (timeToLiveString != null) {
				try {
					int ttl = Integer.parseInt(timeToLiveString);
					sendParameter.setTimeToLive(ttl);
				} catch (NumberFormatException ex) {
					addRepositoryParseError("element JMSConnection attribute timeToLive is no number ("
					    + timeToLiveString + ")", initializeErrors);
				}
			}
		}
	  return sendParameter;
  }

	/**
	 * Reads 'callback' from the additional configuration element itself, not from a child element.
	 */
	private String parseCallback(RequestElement additionalConfiguration) {
	  return additionalConfiguration.getAttribute("callback");
  }

	/**
	 * This is the code that parses jms configuration parameters for listening
	 * 
	 * @param additionalConfiguration parent configuration
	 * @return the configuration
	 */
	private JMSListenerParameter parseListener(RequestElement additionalConfiguration,
      ArrayList<String> initializeErrors) {
		// The listener name is the same 'name' attribute of JMSConnection that
		// createConnectionInfo uses as the connection name. A missing JMSConnection leaves the
		// name unset and records no error.
		JMSListenerParameter listenerParameter = new JMSListenerParameter();
		RequestElement connectionElement = additionalConfiguration.getRequestElement("JMSConnection");
		if (connectionElement != null) {
			String listenerName = connectionElement.getAttribute("name");
			if (listenerName == null) {
				addRepositoryParseError("missing attribute 'name' from JMSConnection element", initializeErrors);
			} else {
				listenerParameter.setName(listenerName);
			}
		}
	  return listenerParameter;
  }

	/**
	 * This is the code that parses jms configuration parameters for receiving a message
	 * 
	 * @param additionalConfiguration parent configuration
	 * @return the configuration
	 */
	private JMSReceiveParameter parseReceive(RequestElement additionalConfiguration, boolean mandatory,
      ArrayList<String> initializeErrors) {
		JMSReceiveParameter receiveParameter = new JMSReceiveParameter();
		RequestElement destinationElement = additionalConfiguration.getRequestElement("JMSDestination");
		// Selector and callback are read only inside the JMSDestination branch. Without a
		// destination they stay unset, even when JMSConnection has a selector.
		if (mandatory && destinationElement == null) {
			addRepositoryParseError("missing JMSDestination element", initializeErrors);
		} else {
			if (destinationElement != null) {
				String queue = destinationElement.getAttribute("name");
				if (queue == null) {
					addRepositoryParseError("missing attribute 'queue' from JMSDestination element", initializeErrors);
				} else {
					receiveParameter.setDestinationName(queue);
				}
				RequestElement connectionElement = additionalConfiguration.getRequestElement("JMSConnection");
				if (connectionElement != null) {
					receiveParameter.setSelector(connectionElement.getAttribute("selector"));
				}
				receiveParameter.setCallback(parseCallback(additionalConfiguration));
			}
		}
	  return receiveParameter;
  }

	/**
	 * This is the code that parses jms configuration parameters for connecting
	 * 
	 * @param additionalConfiguration parent configuration
	 * @return the configuration, null if config was faulty
	 */
	private JMSSessionParameter parseSession(RequestElement additionalConfiguration, boolean mandatory,
      boolean defaultAutomaticReconnect, ArrayList<String> initializeErrors) {
		// Returns null only when createConnectionInfo rejected the context factory. A missing
		// JMSConnection in mandatory mode adds an error but still returns the session.
		JMSSessionParameter sessionParameter = new JMSSessionParameter();
		sessionParameter.setAutomaticReconnect(defaultAutomaticReconnect);

		RequestElement connectionElement = additionalConfiguration.getRequestElement("JMSConnection");
		RequestElement jmsContextFactory = additionalConfiguration.getRequestElement("JMSContextFactory");
		// createConnectionInfo fills the ConnectionInfo held by sessionParameter before
		// authentication and properties are added.
		boolean validParameter = createConnectionInfo(connectionElement, jmsContextFactory, sessionParameter, initializeErrors, mandatory) ;
		
		if (connectionElement != null) {
			sessionParameter.setAutomaticReconnect(defaultAutomaticReconnect);
			parseAuthentication(sessionParameter, connectionElement);
			sessionParameter.setProperties(readProperties(connectionElement));

		} else {
			if (mandatory) {
				addRepositoryParseError("missing JMSConnection element", initializeErrors);
			}
		}
		return validParameter ? sessionParameter : null;
	}

	
	/**
	 * Collects Properties/Property name-value pairs, and returns an empty map when there is no
	 * Properties element. A repeated name keeps the last value, and a missing name or value is
	 * stored as a null key or value.
	 */
	private HashMap<String, String> readProperties(RequestElement connectionElement) {
		HashMap<String, String> propertyCollection = new HashMap<String, String>();
  	RequestElement propertyElements = connectionElement.getRequestElement("Properties");
  	if(propertyElements != null){
			ArrayList<RequestElement> properties = propertyElements.getRequestElements("Property");
  		if (properties != null) {
  			for (RequestElement property : properties) {
    			String propertyName = property.getAttribute("name");
    			String propertyValue = property.getAttribute("value");
    			propertyCollection.put(propertyName, propertyValue);
    		}
  		}
  	}
	return propertyCollection;
  }

	/**
	 * Returns false only in mandatory mode, when JMSContextFactory is present but incomplete.
	 * Without a JMSContextFactory element, only name and acknowledgeMode are taken and the result
	 * is true.
	 */
	private boolean createConnectionInfo(RequestElement connectionElement, 
				RequestElement jmsContextFactory, 
				JMSSessionParameter sessionParameter, 
				ArrayList<String> initializeErrors, boolean mandatory){
		boolean validParameter = true;
		
		ConnectionInfo connectionInfo = sessionParameter.getConnectionInfo(); 

		if (connectionElement != null) {
			String nameString = connectionElement.getAttribute("name");
			if (nameString != null) {
				connectionInfo.setName(nameString);
			}
			String acknowledgeModeString = connectionElement.getAttribute("acknowledgeMode");
			if (acknowledgeModeString != null) {
				connectionInfo.setMode(acknowledgeModeString);
			}
		}
		// Missing factory attributes become empty strings so the checks below can compare lengths.
		if (jmsContextFactory != null) {
			String contextFactory = jmsContextFactory.getAttribute("initialContextFactory") == null ? ""
					: jmsContextFactory.getAttribute("initialContextFactory");
			String factoryName = jmsContextFactory.getAttribute("connectionFactoryName") == null ? ""
					: jmsContextFactory.getAttribute("connectionFactoryName");
			String className = jmsContextFactory == null ? ""
					: jmsContextFactory.getAttribute("connectionFactoryClassName") == null ? ""
							: jmsContextFactory.getAttribute("connectionFactoryClassName");
			// In mandatory mode at least one of the three attributes must be set, and
			// initialContextFactory and connectionFactoryName must come as a pair. For example,
			// initialContextFactory alone fails, while connectionFactoryClassName alone passes.
			if (mandatory && contextFactory.length() == 0 && factoryName.length() == 0 && className.length() == 0) {
				addRepositoryParseError("missing attribute 'connectionFactoryClassName' from JMSContextFactory element",
				    initializeErrors);
				validParameter = false;
			} else if (mandatory && contextFactory.length() > 0 && factoryName.length() == 0) {
				addRepositoryParseError("missing attribute 'connectionFactoryName' from JMSContextFactory element",
				    initializeErrors);
				validParameter = false;
			} else if (mandatory && contextFactory.length() == 0 && factoryName.length() > 0) {
				addRepositoryParseError("missing attribute 'initialContextFactory' from JMSContextFactory element",
				    initializeErrors);
				validParameter = false;
			} else if (mandatory && contextFactory.length() <= 0 && className.length() <= 0) {
				connectionInfo.setConnectionFactoryClassname(className);
		  } else {
				// Every non-mandatory call ends up here. Host, port, protocol and path are copied
				// only in this branch.
				connectionInfo.setInitialContextFactory(contextFactory);
				connectionInfo.setConnectionFactoryName(factoryName);
				connectionInfo.setConnectionFactoryClassname(className);
			  if(connectionElement != null){
			  	connectionInfo.setHost(connectionElement.getAttribute("host"));
			  	try {
			  		// A missing or non-integer port becomes -1; for example, port="7676" gives
			  		// 7676.
			  		connectionInfo.setPort(Integer.valueOf(connectionElement.getAttribute("port")));
			  	} catch (Throwable t) {
			  		connectionInfo.setPort(-1);
			  	}
			  	connectionInfo.setProtocol(connectionElement.getAttribute("protocol"));
			  	// TODO: for some vendors we could set the correct URL on basis of tag-data. here a config-overwrite could be helpful
			  	connectionInfo.setPath(connectionElement.getAttribute("path"));
			  }
			}
			// The dump is logged only when a JMSContextFactory element exists.
			JMSLogger.getInstance().debug(JMSError.JMS_DEBUG_INFO, connectionInfo.dumpInfo());
		}
		
		
		return validParameter;
	}

	/**
	 * User and password come from an Authentication child of JMSConnection; without that child
	 * they are left untouched.
	 */
	private void parseAuthentication(JMSSessionParameter sessionParameter, RequestElement connectionElement) {
		RequestElement authenticationElement = connectionElement.getRequestElement("Authentication");
		if (authenticationElement != null) {
			sessionParameter.getConnectionInfo().setUser(authenticationElement.getAttribute("user"));
			sessionParameter.getConnectionInfo().setPassword(authenticationElement.getAttribute("password"));
		}
	}

	/**
	 * This is the code that parses the jms message type
	 * 
	 * @param additionalConfiguration parent configuration
	 * @return the configuration, null if config was faulty
	 */
	private JMSMessageType parseConnection(RequestElement additionalConfiguration, ArrayList<String> initializeErrors) {
		// Reads only the MessageType element. It returns null and records an error when the
		// element is missing or its value is rejected by JMSMessageType.isValidMessageType.
		boolean validParameter = true;
		JMSMessageType messageType = new JMSMessageType();
		// read type of message
		RequestElement messageTypeElement = additionalConfiguration.getRequestElement("MessageType");
		if (messageTypeElement == null) {
			validParameter = false;
			addRepositoryParseError("missing element 'MessageType'", initializeErrors);
		} else {
			String messageTypeString = messageTypeElement.getValue();
			if (!JMSMessageType.isValidMessageType(messageTypeString)) {
				validParameter = false;
				addRepositoryParseError("incorrect value '" + messageTypeString + "' of element 'MessageType'",
				    initializeErrors);
			} else {
				messageType.setMessageType(messageTypeString);
			}
		}
		return validParameter ? messageType : null;
	}

	/**
	 * Every configuration problem goes through here into the caller's list, so parsing continues
	 * after a problem and all errors are collected.
	 */
	private void addRepositoryParseError(String message, ArrayList<String> initializeErrors) {
		initializeErrors.add(message);
	}

	@Override
	public boolean execute(RecordItem inputItem, RecordItem outputItem, Session session) throws Exception {
		JMSLogger.getInstance().debug(JMSDebug.EXECUTE, "executing " + getName() + " in session " + session.getSessionId());
		// Reached for a missing, unknown or not yet implemented action, each of which leaves
		// javaAction null.
		if (javaAction == null) {
			throw new JMSWrapperException("not implemented");
		}
		return javaAction.execute(inputItem, outputItem, session);
	}

	@Override
	protected void doShutDown() {
		// A failing pool shutdown is printed and does not stop the superclass shutdown.
		try {
			ConnectionAdapterPool.getInstance().shutdown();
    } catch (Exception e) {
    	e.printStackTrace();
    }
	  super.doShutDown();
  }

	@Override
	protected void doErrorHandling(Throwable t, Session session, String code) {
		
		// JMSWrapperException skips the stack trace. Other throwables print it, and a JMSException
		// also prints its linked exception's message.
		if(!(t instanceof JMSWrapperException)){
			t.printStackTrace();
			if (t instanceof JMSException) {
				final JMSException jmsException = (JMSException) t;
				final Exception linkedException = jmsException.getLinkedException();
				if (linkedException == null) {
					System.err.print("JMSException has no linked exception.");
				} else {
					System.err.print("JMSException linked exception: " + jmsException.getLinkedException().getMessage());
				}
			}
		}
		// The message is the throwable's message, or its class name when that is null, followed by
		// each cause's message. For example, 'send failed' caused by 'timeout' gives 'send
		// failed-->timeout', and a cause without a message adds '-->null'.
		String message = t.getMessage();
		if (message == null) {
			message = t.getClass().getName();
		}
		Throwable cause = t.getCause();
		while (cause != null) {
			message += "-->" + cause.getMessage();
			cause = cause.getCause();
		}
		// Recorded under this class's package name with the caller's error code.
		session.addError("External", this.getClass().getPackage().getName(), code, message);
	}

}
