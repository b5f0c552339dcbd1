/*
 * Keeps JMSMessageListener instances registered on pooled connections for one receive destination,
 * split into an idle map and an active map keyed by listener id. A listener moves from idle to
 * active through borrowObject when a message arrives and back through returnObject. Each borrow
 * tops the idle map up toward minIdle without exceeding maxTotal. A timer thread periodically
 * evicts idle listeners that have been quiet too long and then tops the map up again. Both maps
 * are guarded by the instance lock, while listeners are closed outside it.
 */
package ch.e2e.bridge.server.jms.impl;

import ch.e2e.bridge.server.JavaVirtualMachine;
import ch.e2e.bridge.server.jms.JMSLogger;
import ch.e2e.bridge.server.jms.PoolConfig;
import ch.e2e.bridge.server.jms.parameter.JMSReceiveParameter;
import ch.e2e.bridge.server.jms.parameter.JMSSessionParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.jcip.annotations.GuardedBy;

public class JMSMessageListenerPool {

	private final PoolConfig poolConfig;

	private final int messageType;
	private final JMSReceiveParameter receiveParameter;
	private final JMSSessionParameter sessionParameter;

	@GuardedBy("this")
	private final HashMap<Long, JMSMessageListener> messageListeners;
	@GuardedBy("this")
	private final HashMap<Long, JMSMessageListener> activeListeners;
	private Timer evictionTimer;
		
	
	JMSMessageListenerPool(PoolConfig poolConfig,
			int messageType, JMSReceiveParameter receiveParameter,
			JMSSessionParameter sessionParameter) throws Exception {
		super();
		this.poolConfig = poolConfig;
		this.messageType = messageType;
		this.receiveParameter = receiveParameter;
		this.sessionParameter = sessionParameter;
		
		this.messageListeners = new HashMap<Long, JMSMessageListener>();
		this.activeListeners = new HashMap<Long, JMSMessageListener>();
		
		// Construction already opens minIdle listeners. A failure here leaves the constructor
		// before the eviction timer is started.
		ensureMinIdle();
		startEnvictor();
	}
	
	
	/**
	 * Marks the listener as active and refills the idle listeners.
	 * 
	 * @param listener
	 */
	synchronized void borrowObject(JMSMessageListener listener) {
		
		// During shutdown the maps are left as shutdown cleared them.
		if(JavaVirtualMachine.shutdown){
			return;
		}
		
		messageListeners.remove(Long.valueOf(listener.getId()));

		activeListeners.put(listener.getId(), listener);
		
		try{
			// Failures to create replacement listeners are ignored so that message handling
			// continues. The evictor tries the top-up again on its next run.
			ensureMinIdle();
		} catch (Exception e) {		
		}
	}


	/**
	 * Marks the listener as idle again.
	 * 
	 * @param listener
	 */
	synchronized void returnObject(JMSMessageListener listener) {

		if(JavaVirtualMachine.shutdown)
			return;
		
		activeListeners.remove(Long.valueOf(listener.getId()));
		
		messageListeners.put(Long.valueOf(listener.getId()), listener);
	}
	

	/**
	 * Clears both maps and then closes the idle and active listeners they held. Like evict, it
	 * closes them after releasing the lock.
	 */
	public void shutdown() {
		
		JMSLogger.getInstance().debug("2", "JMSMessageListenerPool received shutdownInternal signal.");
		
		if(evictionTimer != null) {
			// Cancelling first stops future eviction runs, which would otherwise create new
			// listeners while the maps are being emptied.
			evictionTimer.cancel();
		}
		
		List<JMSMessageListener> listeners;
		synchronized (this) {
			// The listeners are copied and the maps cleared under the lock, so a concurrent borrow
			// or return never sees a listener that is about to be closed.
			listeners = new ArrayList<JMSMessageListener>(messageListeners.values());
			listeners.addAll(activeListeners.values());
			messageListeners.clear();
			activeListeners.clear();
		}
		
		for(JMSMessageListener messageListener : listeners) {
			try {
				messageListener.close();
			} catch (Exception e) {
				//ignore
			}
		}
		
	}

	private synchronized void ensureMinIdle() throws Exception {
		
		int start = messageListeners.size();
		
		// The loop counts from the current idle size up to minIdle and stops once idle plus active
		// reaches maxTotal. For example, with minIdle 3, maxTotal 5, one idle and three active,
		// i=1 adds one listener, and then 2+3=5 ends the loop with two idle.
		for(int i = start; i < poolConfig.getMinIdle() && messageListeners.size() + activeListeners.size() < poolConfig.getMaxTotal(); i++) {
		
			// The connection is borrowed only to register the listener and is returned in finally,
			// even when registration throws.
			ConnectionAdapter connection = ConnectionAdapterPool.getInstance().borrowObject(sessionParameter);				

			// The loop index is used as the id offset, so listeners created within the same
			// millisecond by one call still get distinct ids.
			JMSMessageListener messageListener = new JMSMessageListener(receiveParameter.getDestinationName(), receiveParameter.getSelector(), receiveParameter.getCallback(), 
					messageType, i, this);		

			try {
				connection.registerListener(messageListener);
			} finally {
				ConnectionAdapterPool.getInstance().returnObject(sessionParameter, connection);
			}

			// A listener enters the idle map only after it has registered. A registration failure
			// ends the loop with the exception.
			messageListeners.put(messageListener.getId(), messageListener);
		}
	}
	

	private void evict() throws Exception {
		List<JMSMessageListener> shouldBeClosed = new ArrayList<JMSMessageListener>();
		synchronized (this) {
			Iterator<JMSMessageListener> listeners = messageListeners.values().iterator();
			long time = System.currentTimeMillis();
			// Eviction stops as soon as the idle count reaches minIdle, so it never goes below it;
			// for example, with minIdle 2 and five stale listeners, three are removed. HashMap
			// iteration order decides which stale listeners go.
			while(listeners.hasNext() && messageListeners.size() > poolConfig.getMinIdle()) {
				JMSMessageListener listener = listeners.next();
				// Stale listeners are removed under the lock but closed after it is released, so a
				// slow close does not block borrow or return.
				if(time - listener.getTstamp() > poolConfig.getMinEvictableIdleTimeMillis()) {
					shouldBeClosed.add(listener);
					listeners.remove();
				}
			}
		}
		
		for(JMSMessageListener listener : shouldBeClosed) {
			listener.close();
		}
	}

	
	
	private void startEnvictor() {
        // A non-positive interval disables both eviction and the periodic top-up. The first run
        // waits one full interval.
        if (poolConfig.getTimeBetweenEvictionRunsMillis() > 0) {
            this.evictionTimer = new Timer();
	
            this.evictionTimer.schedule(new Evictor(), 
            		poolConfig.getTimeBetweenEvictionRunsMillis(),
            		poolConfig.getTimeBetweenEvictionRunsMillis());	
           
        }

		
	}
	
    private class Evictor extends TimerTask {

      /* (non-Javadoc)
       * @see java.lang.Runnable#run()
       */
      @Override
      public void run() {
          try {
				evict();
			} catch (Exception e) {
				//ignore
			}catch (OutOfMemoryError oome) {
        	  oome.printStackTrace(System.err);
          }
          
          try {
				// The top-up runs even if eviction threw, which keeps the idle minimum restored.
				ensureMinIdle();
			} catch (Exception e) {
				//ignore
			}
          
          JMSLogger.getInstance().debug("EVICTION called", 
   				  "idle listeners: " + messageListeners.size() + ", activeListeners: " + activeListeners.size());
      }
  }		
}
