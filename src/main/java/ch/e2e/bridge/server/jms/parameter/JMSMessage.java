package ch.e2e.bridge.server.jms.parameter;

import ch.e2e.bridge.server.jms.JMSInitialContext;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.naming.NamingException;

/**
 * The base methods of the JMSMessageWrapper classes.
 */
public interface JMSMessage {

	/**
	 * Message kinds checked by the send action: BASE types carry a plain value taken from the
	 * record, JMS types are built by a wrapper from a nested record.
	 */
	static final int TYPE_BASE_STRING = 1;
	static final int TYPE_BASE_BLOB = 2;
	static final int TYPE_JMS_STRING = 3;
	static final int TYPE_JMS_BLOB = 4;

	/**
	 * Sentinel value kept apart from the four message kinds above.
	 */
	static final int DEFAULT = -1;

/**
 * Creates a JMS message.
 * This methods delegates the native JMS call only.
 * There no access to the message or an other parameter, so use also the "createMessage" from the impl classes.
 * The arguments must be the same as that of the JMS implementation.
 * @param session The JMS session.
 * @param initialContext environment for start JMS
 * @return the new JMS message.
 * @throws JMSException if an possible JMS error occurs.
 */
public abstract Message createMessage(Session session, JMSInitialContext initialContext) throws JMSException, NamingException;


/**
 * Fills a message from a JMS message.
 * This methods only fills the standard body part.
 * If everything is filled the JMS message must be returned to the application server.
 * @param session The JMS session.
 * @param message A JMS message of the normal JMS API.
 * @param initialContext environment for start JMS
 * @throws javax.jms.JMSException throws only in JMS implementation.
 */
public abstract void fillMessage(Session session, Message message, JMSInitialContext initialContext) throws JMSException, NamingException;


/**
 * For all header properties
 * This methods does not set the JMS properties, you should use the "fillMessage" method to do all settings.
 * @param message A JMS message from an application server.
 * @throws javax.jms.JMSException Only JMS allowed
 */
public abstract void assignHeaderFromMessage(Message message) throws javax.jms.JMSException;


/**
 * Assigns the data from normal JMS message object to an extended JMS object.
 * This part must be defined in the flavours.
 * @param message A JMS Message from an application server.
 * @throws javax.jms.JMSException Only JMS allowed.
 */
public abstract void assignBodyFromMessage(Message message) throws javax.jms.JMSException;



	// ----------------------------------------------------------------------------------------
	public void setMessage(String message);
	/**
	 * The send action treats null here as "no message" and refuses to send.
	 */
	public String getMessage();
	public void setLongProperties(Map longProperties);
	public Map getLongProperties();
	public void setByteProperties(Map byteProperties);
	public Map getByteProperties();
	public Map getBooleanProperties();
	public void setBooleanProperties(Map booleanProperties);
	public Map getDoubleProperties();
	public void setDoubleProperties(Map doubleProperties);
	/**
	 * The send action writes into the returned map directly, so implementations must return a
	 * live, modifiable map.
	 */
	public Map getStringProperties();
	public void setStringProperties(Map stringProperties);
	public Map getIntegerProperties();
	public void setIntegerProperties(Map integerProperties);
	public Map getFloatProperties();
	public void setFloatProperties(Map floatProperties);
	public Map getShortProperties();
	public void setShortProperties(Map shortProperties);
	
	public String getJmsMessageID();
	public void setJmsMessageID(String jmsMessageID);
	
	public long getJMSTimestamp();
	public void setJMSTimestamp(long timestamp);
	
	public void setJMSCorrelationID(String correlationID);
	public String getJMSCorrelationID();
	
	public void setJMSCorrelationIDAsBytes(byte[] correlationID);
	public byte[] getJMSCorrelationIDAsBytes();
	
	/**
	 * Reply-to and destination are held as names (strings), not as JMS Destination objects.
	 */
	public String getJMSReplyTo();
	public void setJMSReplyTo(String jmsReplyTo);
	
	public String getJmsDestination();
	public void setJmsDestination(String jmsDestination);
	
	/**
	 * True stands for persistent delivery and false for non-persistent; JMS itself uses an int
	 * code for this.
	 */
	public boolean getJMSPersistentDeliveryMode();
	public void setJMSPersistentDeliveryMode(boolean jMSPersistentDeliveryMode);
	
	public boolean getJMSRedelivered();
	public void setJMSRedelivered(boolean jMSRedelivered);
	
	public String getJMSType();
	public void setJMSType(String jMSType);
	
	public long getJmsExpiration();
	public void setJmsExpiration(long jmsExpiration);
	
	/**
	 * JMS priorities range from 0 to 9.
	 */
	public int getJmsPriority();
	public void setJmsPriority(int jmsPriority);
}
