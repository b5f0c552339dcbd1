/*
 * Builds and tears down ConnectionAdapter instances for a commons-pool keyed pool, with each pool
 * key being a JMSSessionParameter. makeObject constructs an adapter from the key and the factory's
 * current session pool config, and logs how long construction took. destroyObject closes the
 * adapter before delegating to the base class.
 */
package ch.e2e.bridge.server.jms.impl;

import ch.e2e.bridge.server.jms.JMSLogger;
import ch.e2e.bridge.server.jms.PoolConfig;
import ch.e2e.bridge.server.jms.parameter.JMSSessionParameter;

import java.util.Date;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;

public class JMSConnectionAdapterFactory extends BaseKeyedPoolableObjectFactory<JMSSessionParameter, ConnectionAdapter> {

	/**
	 * Starts as a new PoolConfig, so makeObject works even if the setter is never called. Each
	 * adapter gets the instance that is current when it is created, so calling the setter later
	 * does not affect adapters that already exist.
	 */
	private PoolConfig sessionPoolConfig = new PoolConfig();
	
    /**
     * @see org.apache.commons.pool.KeyedPoolableObjectFactory#makeObject(java.lang.Object)
     */
    @Override
    public ConnectionAdapter makeObject(final JMSSessionParameter sessionParameter) throws Exception {
        // Start time in wall-clock milliseconds. The second log line subtracts it to report
        // construction time, so a start of 1000 and an end of 1042 logs 42ms.
        long time = new Date().getTime();
        JMSLogger.getInstance().debug("13",  
                "JMSConnectionAdapterFactory.makeObject: Creating and opening new connection.");

        ConnectionAdapter connection = new ConnectionAdapter(sessionParameter, sessionPoolConfig);
        
        JMSLogger.getInstance().debug("13", 
                "JMSConnectionAdapterFactory.makeObject: Opening connection [" + connection + "] took " +
                String.valueOf(new Date().getTime()-time) + "ms.");
        return connection;
    }

    @Override
    public boolean validateObject(JMSSessionParameter key, ConnectionAdapter obj) {
    	// The commons-pool base implementation accepts every instance, so no liveness check is
    	// made on borrow or return.
    	return super.validateObject(key, obj);
    }
    
    /**
     * @see org.apache.commons.pool.BaseKeyedPoolableObjectFactory#destroyObject(java.lang.Object, java.lang.Object)
     */
    @Override
    public void destroyObject(final JMSSessionParameter key, final ConnectionAdapter adapter) throws Exception {
        JMSLogger.getInstance().debug("19",  
                "JMSConnectionAdapterFactory.destroyObject: Destroying connection [" + adapter + "].");	

        // The adapter is closed before the base call. If close throws, the base destroyObject is
        // skipped and the exception reaches the pool.
        adapter.close();

        super.destroyObject(key, adapter);
    }

	public void setSessionPoolConfig(PoolConfig sessionPoolConfig) {
		this.sessionPoolConfig = sessionPoolConfig;
	}

}
