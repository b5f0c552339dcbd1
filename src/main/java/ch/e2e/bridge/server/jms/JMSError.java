/*
 * Error and info codes for the JMS package, mostly PREFIX followed by a number. They are handed to
 * JMSLogger calls, such as the warning in JMSInitialContext and the connection dump in JMSAddOn.
 */
package ch.e2e.bridge.server.jms;

public interface JMSError {
	final static String PREFIX = "JMS";
	final static String INVALID_REPOSITORY = "JMS2";
	final static String CLOSE_CONNECTION = "JMS3";
	final static String CLOSE_CONSUMER = "JMS4";
	final static String CLOSE_PRODUCER = "JMS5";
	final static String CLOSE_SESSION = "JMS6";
	final static String COMMITING_SESSION = "JMS7";
	final static String ROLLBACK_SESSION = "JMS8";
	final static String LOST_CONNECTION = "JMS9";
	final static String STOP_CONNECTION = "JMS10";
	final static String CLEAR_CONNECTION_POOL = "JMS11";
	final static String RETURN_SESSION = "JMS12";
	final static String JNDI_COMMUNICATION_ERROR = "13";
	final static String JMS_DEBUG_INFO = "JMS14";

}
