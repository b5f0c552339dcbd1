package ch.e2e.bridge.server.jms;

import ch.e2e.bridge.server.ServerLogger;

/**
 * 
 * This class provides a singleton Logger for this JMS package.
 * 
 */
public abstract class JMSLogger {
	
	/**
	 * Lazily created without synchronization, so concurrent first calls may each build a
	 * ServerLogger and only one is kept.
	 */
	private static ServerLogger jmsLogger;
	
	public static ServerLogger getInstance() {
		if (jmsLogger == null) {
			jmsLogger = new ServerLogger(JMSDebug.DOMAIN);
		}
		return jmsLogger;
	}
}
