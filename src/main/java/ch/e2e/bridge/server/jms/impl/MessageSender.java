/*
 * Sends JMS messages on one session and keeps a map from destination name to MessageProducer. Each
 * send gets a producer for the destination and configures its delivery mode, priority and
 * time-to-live from the message and send parameters. It then builds the JMS message with the
 * connection adapter's initial context, sends it, and copies provider-assigned headers back into
 * the caller's message object. close closes every mapped producer and empties the map.
 */
package ch.e2e.bridge.server.jms.impl;

import ch.e2e.bridge.server.jms.JMSLogger;
import ch.e2e.bridge.server.jms.parameter.JMSMessage;
import ch.e2e.bridge.server.jms.parameter.JMSSendParameter;

import java.util.HashMap;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.NamingException;

/**
 * <code>MessageSender</code>
 *
 */
public class MessageSender {

	/**
	 * Contains string, messageProducer-pairs.
	 */
	private Map<String, MessageProducer> producers = new HashMap<String, MessageProducer>();
	
	/**
	 * Current session.
	 */
	private final Session session;

	private final ConnectionAdapter connection;

    public MessageSender(Session session, ConnectionAdapter connection) {
		super();
		this.session = session;
		this.connection = connection;
	}

    /**
     * Sends the message to the destination.
     * 
	 * @param message
	 * @param producerParameter
	 * @throws NamingException 
	 * @throws JMSException 
     */
	public void send(JMSMessage message, JMSSendParameter producerParameter) throws NamingException, JMSException{
		JMSLogger.getInstance().debug("3", "Sending message with session " + session + ".");
		
    	MessageProducer producer = getMessageProducer(message, producerParameter);
    		    	
		Message msg = message.createMessage(session, connection.getInitialContext());
		producer.send(msg);
		// This runs after send so that headers the provider sets while sending, such as the
		// message id and timestamp, reach the caller's JMSMessage.
		message.assignHeaderFromMessage(msg);
		
		producer.close();
	}
    

    /**
     * Closes the MessageSender.
     */
    public void close(){
    	
    	// A failing close is logged and the loop continues, so one producer's error does not leave
    	// the rest open.
    	for(String key: producers.keySet()) {
    		MessageProducer producer = producers.get(key);
    		try {
				producer.close();
			} catch (JMSException e) {
				JMSLogger.getInstance().debug("20",  
						"MessageSender.close: Could not close MessageProducer to destination '" + key+"'");
			}
    	}
    	
    	producers.clear();
    }

	private MessageProducer getMessageProducer(JMSMessage input, JMSSendParameter producerParameter)
			throws JMSException, NamingException {
		String destinationName = producerParameter.getDestinationName();

		MessageProducer producer = producers.get(destinationName);
		if(producer == null) {
			producer = createProducer(destinationName);
		}
		
		try {
			initializeProducer(producer, input, producerParameter);
		} catch (JMSException ex) {
			// Cached producer unusable; create a fresh one and retry
			producer = createProducer(destinationName);
			// A second failure is not caught and propagates out of send.
			initializeProducer(producer, input, producerParameter);
		}
		
		return producer;
	}


	private void initializeProducer(MessageProducer producer, JMSMessage input,
			JMSSendParameter producerParameter) throws JMSException {
		// The delivery mode is set on every send because one mapped producer can serve messages
		// with different persistence settings.
		producer.setDeliveryMode(input.getJMSPersistentDeliveryMode() ? 
				DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT);

		// A priority of -1 and a TTL of 0 mean "not given", and the producer keeps its current
		// value. For a new producer that is the JMS default, while a mapped producer keeps
		// whatever an earlier send set.
		if(input.getJmsPriority() != -1) {
			producer.setPriority(input.getJmsPriority());
		}
		
		if(producerParameter.getTimeToLive() != 0) {
			producer.setTimeToLive(producerParameter.getTimeToLive());
		}
	}


	private MessageProducer createProducer(String destinationName) throws JMSException, NamingException {
		// The destination is resolved by name through the helper using the adapter's initial
		// context, and the lookup can throw NamingException.
		Destination destination = JMSAddOnHelper.getDestination(destinationName, session, 
					connection.getInitialContext());

		MessageProducer producer = session.createProducer(destination);
		
		// Stored under the destination name, replacing any earlier producer kept for that name.
		producers.put(destinationName, producer);
		return producer;
	}


	/**
	 * 
	 * @return Returns the session.
	 */
	public Session getSession() {
		return session;
	}
}
