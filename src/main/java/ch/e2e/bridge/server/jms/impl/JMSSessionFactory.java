/*
 * Creates and closes JMS sessions for a commons-pool object pool, all on the single Connection
 * given through setConnection, which must be set before the first makeObject. The transaction flag
 * and acknowledge mode come from the connection info of the session parameter. removeObject lets a
 * session leave the pool without being closed.
 */
package ch.e2e.bridge.server.jms.impl;

import ch.e2e.bridge.server.jms.JMSLogger;
import ch.e2e.bridge.server.jms.parameter.JMSSessionParameter;
import ch.e2e.bridge.server.jms.parameter.JMSWrapperException;

import java.util.Date;

import javax.jms.Connection;
import javax.jms.Session;

import org.apache.commons.pool.BasePoolableObjectFactory;

public class JMSSessionFactory extends BasePoolableObjectFactory<Session> {

	private Connection connection;
	private final JMSSessionParameter sessionParameter;
	
	
	/**
	 * @param sessionParameter
	 */
	public JMSSessionFactory(JMSSessionParameter sessionParameter) {
		this.sessionParameter = sessionParameter;
	}

	
  /**
   * Creates the session.
   * 
   * @return Object (jms.Session)
   */
    @Override
    public Session makeObject() throws Exception {
    	long time = new Date().getTime(); 
        try{
        	// Any failure, including a connection that is still null, is rethrown as
        	// JMSWrapperException. The message holds the connection name, the cause's message and
        	// the elapsed time, but not the original exception as a cause.
        	Session session = connection.createSession(
        		sessionParameter.getConnectionInfo().getTransacted(), 
        		sessionParameter.getConnectionInfo().getAcknowledgeMode());
        	JMSLogger.getInstance().debug("11",  
        			"JMSSessionFactory.makeObject: Creating session " + session + " took "
        			+ String.valueOf(new Date().getTime() - time)+"ms.");
        	
        	return session;
        } catch (Exception e){
        	throw new JMSWrapperException("Creating session for '" + sessionParameter.getConnectionInfo().getName() 
        			+ "' failed: " + e.getMessage() + " and took "
        			+ String.valueOf(new Date().getTime() - time)+"ms.");        	

        } 
    }

    /**
     * Closes the session.
     */
    @Override
    public void destroyObject(Session session) throws Exception {
			JMSLogger.getInstance().debug("12", "JMSSessionFactory.destroyObject: "
					+ "Closing session ["+(session == null ? "null" : session.toString())+"] ...");

    	try {
    		// The base destroyObject runs through finally even when close throws, and the close
    		// exception still propagates.
    		session.close();
		} finally {
			super.destroyObject(session);
		}
    }

	public void removeObject(Session session) throws Exception {
		// Unlike destroyObject, this does not close the session; it only calls the base
		// implementation.
		super.destroyObject(session);
	}
	
	public void setConnection(Connection connection) {
		this.connection = connection;
	}
}
