/*
 * Wraps a JNDI InitialContext and keeps its environment. When a lookup hits a
 * CommunicationException, it closes the context, builds a new one from the same environment and
 * retries exactly once. A second CommunicationException, or any other NamingException, reaches the
 * caller. close releases the current context.
 */
package ch.e2e.bridge.server.jms;

import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;

public class JMSInitialContext {
	
	private InitialContext initialContext;
	/**
	 * Kept for the life of the object because every reconnect builds its new context from it.
	 */
	private Hashtable<?, ?> environment;
	
	public JMSInitialContext(Hashtable<?, ?> environment) throws NamingException {
		super();
		this.environment = environment;
		initialContext = new InitialContext(environment);
	}

	public Object lookup(String jndiConnectionFactoryName) throws NamingException {
		Object result;
		try {
			result = initialContext.lookup(jndiConnectionFactoryName);
		} catch (CommunicationException ex1) {
			// lost communication to jndi server. Reinitialize
			initialContext.close();
			JMSLogger.getInstance().warning(JMSError.JNDI_COMMUNICATION_ERROR, "JNDI communication lost, trying to reinitialize.");
			// The field is replaced, so later lookups use the new context as well.
			initialContext = new InitialContext(environment);
			try {
				result = initialContext.lookup(jndiConnectionFactoryName);
			} catch (CommunicationException ex) {
				throw ex;
			}
		}
		return result;
	}
	
	
	public Object lookup(Name name) throws NamingException {
		Object result;
		try {
			// Same single retry as the String overload, but nothing is logged.
			result = initialContext.lookup(name);
		} catch (CommunicationException ex1) {
			// lost communication to jndi server. Reinitialize
			initialContext.close();
			initialContext = new InitialContext(environment);
			result = initialContext.lookup(name);
		}
		return result;
	}

	public void close() throws NamingException {
		if(initialContext != null){
			initialContext.close();
		}
	}
}
