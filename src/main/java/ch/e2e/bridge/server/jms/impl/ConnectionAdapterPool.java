package ch.e2e.bridge.server.jms.impl;

import ch.e2e.bridge.server.jms.JMSDebug;
import ch.e2e.bridge.server.jms.JMSLogger;
import ch.e2e.bridge.server.jms.PoolConfig;
import ch.e2e.bridge.server.jms.parameter.JMSSessionParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * The connection adapters of all JMS add-ons, pooled per configured connection (the
 * JMSSessionParameter), and the actions to shut down with them.
 */
public class ConnectionAdapterPool {
	private static final ConnectionAdapterPool instance = new ConnectionAdapterPool();

	/** When each adapter was last handed back. */
	private final Map<ConnectionAdapter, Long> returnTimes = Collections.synchronizedMap(new WeakHashMap<ConnectionAdapter, Long>());
	/**
	 * Volatile because setConnectionPoolConfig writes it, while the evictor reads it through
	 * validateObject.
	 */
	private volatile long minEvictableIdleTimeMillis;

	/**
	 * Adapters are handed back while their sessions and listeners are still in use, so an eviction
	 * run, which tests the idle adapters, destroys only those idle long enough and destroyable.
	 */
	private final JMSConnectionAdapterFactory factory = new JMSConnectionAdapterFactory() {
		// True keeps the adapter. With 30 minutes configured, a destroyable adapter returned 31
		// minutes ago fails and is destroyed, while one never returned is kept.
		@Override
		public boolean validateObject(JMSSessionParameter key, ConnectionAdapter adapter) {
			Long returned = returnTimes.get(adapter);
			return minEvictableIdleTimeMillis <= 0 || returned == null || !adapter.isDestroyable()
					|| System.currentTimeMillis() - returned <= minEvictableIdleTimeMillis;
		}
	};
	private final GenericKeyedObjectPool<JMSSessionParameter, ConnectionAdapter> pool =
			new GenericKeyedObjectPool<JMSSessionParameter, ConnectionAdapter>(factory);
	private final List<IAction> actions = new ArrayList<IAction>();

	private ConnectionAdapterPool() {
	}

	public static ConnectionAdapterPool getInstance() {
		return instance;
	}

	/**
	 * Applies the settings to the pool of connection adapters (maxTotal is the limit per connection).
	 */
	public void setConnectionPoolConfig(PoolConfig config) {
		JMSLogger.getInstance().debug(JMSDebug.CONNECTION_ADAPTER_POOL, "Connection pool: " + config);
		// setMaxActive is the commons-pool 1.x name for the per-key maxTotal.
		pool.setMaxActive(config.getMaxTotal());
		pool.setMaxIdle(config.getMaxIdle());
		pool.setMinIdle(config.getMinIdle());
		// The pool's own idle time is off: its eviction runs test each adapter through the factory.
		minEvictableIdleTimeMillis = config.getMinEvictableIdleTimeMillis();
		pool.setMinEvictableIdleTimeMillis(-1);
		// Without testWhileIdle the evictor would never call validateObject, and with the pool's
		// own idle time off nothing would be evicted.
		pool.setTestWhileIdle(true);
		// Zero or negative stops the evictor, and then no adapter is ever evicted.
		pool.setTimeBetweenEvictionRunsMillis(config.getTimeBetweenEvictionRunsMillis());
		pool.setNumTestsPerEvictionRun(config.getNumTestsPerEvictionRun());
		// Seconds to milliseconds: 5 becomes 5000, while 0 and -1 pass through unchanged.
		pool.setMaxWait(config.getMaxWaitSec() > 0 ? config.getMaxWaitSec() * 1000L : config.getMaxWaitSec());
	}

	/**
	 * The settings of the session pool of every connection adapter made from now on.
	 */
	public void setSessionPoolConfig(PoolConfig config) {
		factory.setSessionPoolConfig(config);
	}

	public synchronized void registerAction(IAction action) {
		actions.add(action);
	}

	public ConnectionAdapter borrowObject(JMSSessionParameter sessionParameter) throws Exception {
		return pool.borrowObject(sessionParameter);
	}

	public void returnObject(JMSSessionParameter sessionParameter, ConnectionAdapter connection) throws Exception {
		// The time is stamped before the pool takes the adapter back, so an eviction run never
		// finds it idle with the time of an earlier return.
		returnTimes.put(connection, System.currentTimeMillis());
		pool.returnObject(sessionParameter, connection);
	}

	/**
	 * Shuts the registered actions down (closing their listeners) and closes the pool, which closes
	 * the connections it holds.
	 */
	public synchronized void shutdown() throws Exception {
		JMSLogger.getInstance().debug(JMSDebug.SHUTDOWN, "ConnectionAdapterPool.shutdown");
		// Actions are shut down first, so their listeners close before pool.close closes the
		// connections.
		for (IAction action : actions) {
			action.shutdown();
		}
		// Cleared so that a second shutdown does not shut the same actions down again.
		actions.clear();
		pool.close();
	}
}
