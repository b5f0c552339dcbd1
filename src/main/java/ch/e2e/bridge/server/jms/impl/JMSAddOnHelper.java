/*
 * Translates between the bridge's own JMSMessage objects and javax.jms messages, in both
 * directions. assignFrom copies headers and properties from a received message, while assign
 * copies properties, correlation ID, reply-to and type onto an outgoing one. setBody, getText and
 * getBytes move the body across, converting between text and bytes as needed. Destinations are
 * resolved by JNDI lookup when an initial context exists and by session.createQueue otherwise.
 */
package ch.e2e.bridge.server.jms.impl;

import ch.e2e.bridge.server.jms.JMSInitialContext;
import ch.e2e.bridge.server.jms.parameter.JMSBytesMessage;
import ch.e2e.bridge.server.jms.parameter.JMSMessage;
import ch.e2e.bridge.server.jms.parameter.JMSTextMessage;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.NamingException;

public class JMSAddOnHelper {
	/**
	 * With no initial context the name is passed to the provider as a queue name; otherwise it is
	 * a JNDI name and the bound object is cast to Destination, so a binding of another type fails
	 * with a ClassCastException.
	 */
	public static Destination getDestination(String destinationName, Session session, JMSInitialContext initialContext) throws JMSException, NamingException {
		if(initialContext == null) {
			return session.createQueue(destinationName);
		}		
		return (Destination) initialContext.lookup(destinationName);
	}
	
	public static void assignFrom(JMSMessage jmsMessage, Message message) throws JMSException {
		Enumeration names = message.getPropertyNames();
		Map stringProperties = new HashMap();
		Map longProperties = new HashMap();
		Map byteProperties = new HashMap();
		Map booleanProperties = new HashMap();
		Map doubleProperties = new HashMap();
		Map integerProperties = new HashMap();
		Map floatProperties = new HashMap();
		Map shortProperties = new HashMap();
		// Each property goes into the map for its boxed type; a value that matches none of the
		// eight types is dropped.
		for (;names.hasMoreElements();) {
			String propertyName = (String) names.nextElement();
			Object property = message.getObjectProperty(propertyName);
			if(property == null) {
				jmsMessage.getStringProperties().put(propertyName, null);
			} else if(property instanceof String) {
				stringProperties.put(propertyName, property);
			} else if(property instanceof Long) {
				longProperties.put(propertyName, property);
			} else if(property instanceof Byte) {
				byteProperties.put(propertyName, property);
			} else if(property instanceof Boolean) {
				booleanProperties.put(propertyName, property);
			} else if(property instanceof Double) {
				doubleProperties.put(propertyName, property);
			} else if(property instanceof Integer) {
				integerProperties.put(propertyName, property);
			} else if(property instanceof Float) {
				floatProperties.put(propertyName, property);
			} else if(property instanceof Short) {
				shortProperties.put(propertyName, property);
			}
		}

		// These setters replace the message's maps with the freshly built ones, so properties from
		// an earlier assignment do not survive.
		jmsMessage.setStringProperties(stringProperties);
		jmsMessage.setLongProperties(longProperties);
		jmsMessage.setByteProperties(byteProperties);
		jmsMessage.setBooleanProperties(booleanProperties);
		jmsMessage.setDoubleProperties(doubleProperties);
		jmsMessage.setIntegerProperties(integerProperties);
		jmsMessage.setFloatProperties(floatProperties);
		jmsMessage.setShortProperties(shortProperties);
		jmsMessage.setJMSCorrelationID(message.getJMSCorrelationID());
		// The byte form of the correlation ID is copied only when the string form is present.
		if(message.getJMSCorrelationID() != null) {
			jmsMessage.setJMSCorrelationIDAsBytes(message.getJMSCorrelationIDAsBytes());
		}
		// Only DeliveryMode.PERSISTENT maps to true; NON_PERSISTENT becomes false.
		jmsMessage.setJMSPersistentDeliveryMode(message.getJMSDeliveryMode() == DeliveryMode.PERSISTENT);
		if(message.getJMSDestination() != null) {
			// Destination and reply-to are carried as their toString text, not as Destination
			// objects.
			jmsMessage.setJmsDestination(message.getJMSDestination().toString());
		}
		jmsMessage.setJmsExpiration(message.getJMSExpiration());
		jmsMessage.setJmsMessageID(message.getJMSMessageID());
		jmsMessage.setJmsPriority(message.getJMSPriority());
		jmsMessage.setJMSRedelivered(message.getJMSRedelivered());
		if(message.getJMSReplyTo() != null) {
			jmsMessage.setJMSReplyTo(message.getJMSReplyTo().toString());
		}
		jmsMessage.setJMSTimestamp(message.getJMSTimestamp());
		jmsMessage.setJMSType(message.getJMSType());
	}
	/**
	 * Sets properties from <code>jmsMessage</code> into the JMS message <code>msg</code>.
	 * 
	 * @param jmsMessage
	 * @param msg
	 * @throws JMSException
	 */
	public static void assign(JMSMessage jmsMessage, Session session, Message msg, JMSInitialContext initialContext) throws JMSException, NamingException {
		// Every map is written through setObjectProperty in this order, so a name found in two
		// maps keeps the later value; for example, a name in both the long and string maps ends up
		// as a String.
		JMSAddOnHelper.setProperties(jmsMessage.getLongProperties(), msg);
		JMSAddOnHelper.setProperties(jmsMessage.getByteProperties(), msg);
		JMSAddOnHelper.setProperties(jmsMessage.getBooleanProperties(), msg);
		JMSAddOnHelper.setProperties(jmsMessage.getDoubleProperties(), msg);
		JMSAddOnHelper.setProperties(jmsMessage.getStringProperties(), msg);
		JMSAddOnHelper.setProperties(jmsMessage.getIntegerProperties(), msg);
		JMSAddOnHelper.setProperties(jmsMessage.getFloatProperties(), msg);
		JMSAddOnHelper.setProperties(jmsMessage.getShortProperties(), msg);
		msg.setJMSCorrelationID(jmsMessage.getJMSCorrelationID());

		// The reply-to is resolved the same way as getDestination; a null or empty name leaves
		// msg's reply-to untouched.
		if (jmsMessage.getJMSReplyTo() != null && !jmsMessage.getJMSReplyTo().equals("")) {
			Destination q;
			if(initialContext == null) {
				q = session.createQueue(jmsMessage.getJMSReplyTo());
			} else {
				q = (Destination) initialContext.lookup(jmsMessage.getJMSReplyTo());
			}
			
			msg.setJMSReplyTo(q);
		}
		msg.setJMSType(jmsMessage.getJMSType());
	}
	
	private static void setProperties(Map properties, Message msg) throws JMSException {
    	// Keys are cast to String, so a map with a non-String key fails with a ClassCastException.
    	for (Iterator iterator = properties.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry property = (Map.Entry) iterator.next();
			String propertyName = (String)property.getKey();
			msg.setObjectProperty(propertyName, property.getValue());
    	}
    }

   	public static void setBody(JMSTextMessage jmsTextMessage, Message msg) throws JMSException {
        String text = JMSAddOnHelper.getText(msg);
        // For a message that is neither text nor bytes, getText returns null and the previously
        // set text is kept.
        if(text != null) {
        	jmsTextMessage.setMessage(text);
        }
      }
    
    /**
     * Gets the text of the given <code>msg</code>.
     * 
     * @param msg
     *           text or binary JMS Message
     * @return the clear text message of <code>msg</code>.
     * @throws JMSException
     */
    public static String getText(Message msg) throws JMSException {
        String text = null;
        if (msg instanceof TextMessage) {
            TextMessage txtMsg = (TextMessage) msg;
            text = txtMsg.getText();
        } else if (msg instanceof BytesMessage) {
            BytesMessage byteMessage = (BytesMessage) msg;
            // The whole body is read in one call into an array sized by the body length cast to
            // int, then decoded with the platform default charset.
            long length = byteMessage.getBodyLength();
            byte[] bytes = new byte[(int) length];            
            byteMessage.readBytes(bytes);
            text = new String(bytes);
        }
        return text;
    }
    

    public static void setBody(JMSBytesMessage jmsBytesMessage, Message msg) throws JMSException {
        // A null result, meaning the message is neither bytes nor text, leaves the existing byte
        // content unchanged.
        byte[] bytes = getBytes(msg);
        if(bytes != null) {
        	jmsBytesMessage.setByteMessage(bytes);
        }
    }
    

    /**
     * Gets the byte content of the given message.
     * 
     * @param msg
     * @return
     * @throws JMSException
     */
    public static byte[] getBytes(Message msg) throws JMSException {
        byte[] bytes = null;

        if (msg instanceof BytesMessage) {
            BytesMessage byteMessage = (BytesMessage) msg;
            long length = byteMessage.getBodyLength();
            bytes = new byte[(int) length];            
            byteMessage.readBytes(bytes);
        } else if (msg instanceof TextMessage) {
            TextMessage textMessage = (TextMessage) msg;
            // Text is encoded with the platform default charset, so a text containing non-ASCII
            // characters may give different bytes on different hosts.
            bytes = textMessage.getText().getBytes();
        }
        return bytes;
    }
}
