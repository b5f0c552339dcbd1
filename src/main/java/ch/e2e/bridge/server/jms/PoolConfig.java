/*
 * Holds the settings of one pool as plain mutable values, with commons-pool defaults until a
 * setter runs. ConnectionAdapterPool.setConnectionPoolConfig copies each value into its keyed pool
 * when called, so later changes to this object do not reach the connection pool.
 */
package ch.e2e.bridge.server.jms;

/**
 * Settings of a pool (connections, sessions or message listeners). The defaults are those of
 * commons-pool 1.6; maxWaitSec is in seconds, -1 waits without limit.
 */
public class PoolConfig {
	/**
	 * ConnectionAdapterPool applies this as the pool's maxActive, which in a keyed pool limits
	 * each connection key separately.
	 */
	private int maxTotal = 8;
	private int maxIdle = 8;
	private int minIdle = 0;
	/**
	 * 30 minutes, that is 1,800,000 ms; ConnectionAdapterPool compares it with the time since an
	 * adapter was returned instead of using the pool's own idle limit.
	 */
	private long minEvictableIdleTimeMillis = 1000L * 60L * 30L;
	/**
	 * A value of 0 or less means no eviction runs, so the idle time above is never checked until
	 * this is set positive.
	 */
	private long timeBetweenEvictionRunsMillis = -1;
	private int numTestsPerEvictionRun = 3;
	/**
	 * Converted to milliseconds only when positive: 5 becomes 5000, while 0 or -1 is passed on
	 * unchanged.
	 */
	private int maxWaitSec = -1;

	public int getMaxTotal() {
		return maxTotal;
	}

	public void setMaxTotal(int maxTotal) {
		this.maxTotal = maxTotal;
	}

	public int getMaxIdle() {
		return maxIdle;
	}

	public void setMaxIdle(int maxIdle) {
		this.maxIdle = maxIdle;
	}

	public int getMinIdle() {
		return minIdle;
	}

	public void setMinIdle(int minIdle) {
		this.minIdle = minIdle;
	}

	public long getMinEvictableIdleTimeMillis() {
		return minEvictableIdleTimeMillis;
	}

	public void setMinEvictableIdleTimeMillis(long minEvictableIdleTimeMillis) {
		this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
	}

	public long getTimeBetweenEvictionRunsMillis() {
		return timeBetweenEvictionRunsMillis;
	}

	public void setTimeBetweenEvictionRunsMillis(long timeBetweenEvictionRunsMillis) {
		this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
	}

	public int getNumTestsPerEvictionRun() {
		return numTestsPerEvictionRun;
	}

	public void setNumTestsPerEvictionRun(int numTestsPerEvictionRun) {
		this.numTestsPerEvictionRun = numTestsPerEvictionRun;
	}

	public int getMaxWaitSec() {
		return maxWaitSec;
	}

	public void setMaxWaitSec(int maxWaitSec) {
		this.maxWaitSec = maxWaitSec;
	}

	@Override
	public String toString() {
		return "PoolConfig[maxTotal=" + maxTotal + ", maxIdle=" + maxIdle + ", minIdle=" + minIdle
				+ ", minEvictableIdleTimeMillis=" + minEvictableIdleTimeMillis + ", timeBetweenEvictionRunsMillis="
				+ timeBetweenEvictionRunsMillis + ", numTestsPerEvictionRun=" + numTestsPerEvictionRun + ", maxWaitSec="
				+ maxWaitSec + "]";
	}
}
