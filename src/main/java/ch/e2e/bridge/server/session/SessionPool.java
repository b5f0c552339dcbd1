package ch.e2e.bridge.server.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the open sessions, by session id, from their first use until their commit or rollback.
 */
public final class SessionPool {

	private static final SessionPool instance = new SessionPool();

	/**
	 * Concurrent, as sessions are looked up and ended from several threads. Native handles (as
	 * decimal strings) and generated UUIDs share this one key space.
	 */
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

	private SessionPool() {
	}

	public static SessionPool getInstance() {
		return instance;
	}

	/**
	 * @return the session of the native session handle, created on its first use
	 */
	public Session getSession(long nativeSession) {
		// computeIfAbsent creates at most one Session per handle, even when threads race on its
		// first use.
		return sessions.computeIfAbsent(String.valueOf(nativeSession), id -> new Session(nativeSession));
	}

	/**
	 * Creates a session that has no native session, for work the runtime did not start.
	 */
	public Session createSession() {
		// A UUID string holds hyphens, so it never equals a native handle's decimal string.
		Session session = new Session(UUID.randomUUID().toString());
		sessions.put(session.getSessionId(), session);
		return session;
	}

	public void commitSession(long nativeSession) {
		commitSession(String.valueOf(nativeSession));
	}

	public void commitSession(String sessionId) {
		// Removed before commit: a second commit or rollback of the id does nothing, and a later
		// getSession of the handle starts a new session.
		Session session = sessions.remove(sessionId);
		if (session != null) {
			session.commit();
		}
	}

	public void rollbackSession(long nativeSession) {
		rollbackSession(String.valueOf(nativeSession));
	}

	public void rollbackSession(String sessionId) {
		Session session = sessions.remove(sessionId);
		if (session != null) {
			session.rollback();
		}
	}
}
