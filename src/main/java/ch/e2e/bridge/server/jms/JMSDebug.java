/*
 * String codes that label debug categories for the JMS package. They are passed as the first
 * argument of JMSLogger debug calls, such as INIT and EXECUTE in JMSAddOn. DOMAIN is the name
 * JMSLogger gives its ServerLogger.
 */
package ch.e2e.bridge.server.jms;

public interface JMSDebug {
	final static String DOMAIN = "ch.e2e.bridge.server.jms";
	
	/**
	 * The category codes are distinct decimal strings from "1" to "21", one per category.
	 */
	final static String INIT = "1";
	
	final static String RECEIVE_MESSAGE = "2";
	
	final static String SEND_MESSAGE = "3";
	
	final static String COMMIT = "4";
	
	final static String ROLLBACK = "5";
	
	final static String LISTENER_REMOVED = "6";
	
	final static String CALLBACK_FAILED = "7";
	
	final static String TRY_RECONNECT = "8";
	
	final static String RECONNECTED = "9";
	
	final static String RECONNECT_FAILED = "10";
	
	final static String CREATE_SESSION = "11";
	
	final static String CLOSE_SESSION = "12";
	
	final static String CREATE_CONNECTION = "13";
	
	final static String CLOSE_CONNECTION = "14";
	
	final static String CONNECTION_ADAPTER_POOL = "15";
	
	final static String INITIALIZE_SESSION_POOL = "16";
	
	final static String EXECUTE = "17";
	
	final static String JMS_CONNECTION_POOL = "18";
	
	final static String JMS_CONNECTION_ADAPTER_FACTORY = "19";
	
	final static String CLOSE_PRODUCER = "20";
	
	final static String SHUTDOWN = "21";

}
