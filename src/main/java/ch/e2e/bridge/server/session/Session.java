package ch.e2e.bridge.server.session;

import ch.e2e.bridge.server.BridgeError;
import ch.e2e.bridge.server.JavaAddOn;
import ch.e2e.bridge.server.Logger;
import ch.e2e.bridge.server.MapEntry;
import ch.e2e.bridge.server.MapEntryWrapper;
import ch.e2e.bridge.server.Wrapper;
import ch.e2e.bridge.server.dataitem.Item;
import ch.e2e.bridge.server.dataitem.RecordItem;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * The <b>Session</b> stores all objects used by a Java component. It is also used for communication between system 
 * components and add-ons.
 */
public final class Session {
	/**
	 * Keyed by class name plus version, so one add-on instance exists per class and version within
	 * a session.
	 */
	private Map<String, JavaAddOn> addOns = new HashMap<String, JavaAddOn>();
	private Set<Item> sessionItems = new HashSet<Item>();
	private Map<Object, Wrapper> wrappers = new HashMap<Object, Wrapper>();
	/**
	 * Maps a native item handle to how many times it was referenced during this session.
	 */
	private Map<Long, Integer> referencedItems = new HashMap<Long, Integer>();
	private Map<Object, SessionObject> sessionObjects = new HashMap<Object, SessionObject>();
	private Logger logger;
	private String sessionId;
	/**
	 * Null for sessions created from a string id; all native dump and correlation calls are
	 * skipped in that case.
	 */
	private Long nativeSession;

	private static native void dumpAddOnComponentIOEntry(long nativeSession, String source, String destination, byte[] bytes);
	private static native void dumpAddOnComponentIOExit(long nativeSession, byte[] bytes);
	private static native String nativeGetCorrelationID( long nativeClientSession, boolean create);
	
	Session(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * The session id is the native handle written as a decimal string.
	 */
	Session(long nativeSession) {
		this(String.valueOf(nativeSession));
		this.logger = new Logger(nativeSession);
		this.nativeSession = nativeSession;
	}

	/**
	 * Stores a Session Object
	 * 
	 * @param key
	 *            The key.
	 * @param value
	 *            The value.
	 */
	public void putSessionObject(Object key, SessionObject value) {
		this.sessionObjects.put(key, value);
	}

	/**
	 * Returns the Session Object which associated with the key
	 * 
	 * @param key
	 *            The key.
	 * @return Session Object or <code>null</code>, if there no Session Object for the given key.
	 */
	public SessionObject getSessionObject(Object key) {
		return this.sessionObjects.get(key);
	}

	/**
	 * Adds an (system) error to the server logfile. The log will inform the user which a detailed information and is
	 * going to set the transaction status to "failed".
	 * 
	 * @param category
	 *            The category error belongs to.
	 * @param domain
	 *            The domain error belongs to.
	 * @param code
	 *            The code of the error.
	 * @param description
	 *            The description of the error.
	 */
	public void addError(String category, String domain, String code, String description) {
		if (logger != null) {
			logger.addError(category, domain, code, description);
		}
	}

	/**
	 * Adds an (system) error to the server logfile. The log will inform the user which a detailed information and is
	 * going to set the transaction status to "failed".
	 * 
	 * @param error
	 *            an error
	 */
	public void addError(BridgeError error) {
		if (logger != null) {
			logger.addError(error.getCategory(), error.getDomain(), error.getCode(), error.getDescription());
		}
	}

	/**
	 * Writes an entry into the server logfile. The log will be dependent of the log level and is in any case an only
	 * information not an error. The entry is directly written to the log.
	 * 
	 * @param logLevel
	 *            The log level.
	 * @param category The category error belongs to.
	 * @param domain The domain error belongs to.
	 * @param code The code of the error.
	 * @param description The description of the error.
	 */
	public void log(long logLevel, String category, String domain, String code, String description) {
		if (logger != null) {
			logger.log(logLevel, category, domain, code, description);
		}
	}

	/**
	 * Writes an transaction entry into the server logfile. The log will be dependent of the log level. The entry is
	 * directly written to the log.
	 * 
	 * @param logLevel
	 *            The log level.
	 * @param success
	 *            Defines whether the operation was successful or not.
	 * @param domain The domain error belongs to.
	 * @param code The code of the error.
	 * @param description The description of the error.
	 * @param argument
	 *            The arguments of the log entry.
	 */
	public void logTransaction(long logLevel, boolean success, String domain, String code, String description,
			String argument) {
		if (logger != null) {
			logger.logTransaction(logLevel, (success ? "OK" : "ERROR"), domain, code, description, argument);
		}
	}

	/**
	 * Writes an transaction entry into the server logfile. The log will be dependent of the log level. The entry is
	 * directly written to the log.
	 * 
	 * @param logLevel
	 *            The log level.
	 * @param success
	 *            Defines whether the operation was successful or not.
	 * @param domain The domain error belongs to.
	 * @param code The code of the error.
	 * @param description The description of the error.
	 * @param argument
	 *            The arguments of the log entry.
	 * @param correlationID
	 */
	public void logTransaction(long logLevel, boolean success, String domain, String code, String description,
			String argument, String correlationID) {
		if (logger != null) {
			logger.logTransaction(logLevel, (success ? "OK" : "ERROR"), domain, code, description, argument,
					correlationID);
		}
	}

	/**
	 * Writes an entry into the server logfile. The log will be dependent of the log level. The entry is directly
	 * written to the log.
	 * 
	 * @param logLevel
	 *            The log level.
	 * @param success
	 *            Defines whether the operation was successful or not.
	 * @param domain The domain error belongs to.
	 * @param description The description of the error.
	 * @param argument
	 *            The arguments of the log entry.
	 */
	public void logEnter(long logLevel, boolean success, String domain, String description, String argument) {
		if (logger != null) {
			logger.logTransaction(logLevel, (success ? "OK" : "ERROR"), domain, "IO_ENTER", description, argument);
		}
	}

	/**
	 * Writes an entry into the server logfile. The log will be dependent of the log level. The entry is directly
	 * written to the log.
	 * 
	 * @param logLevel
	 *            The log level.
	 * @param success
	 *            Defines whether the operation was successful or not.
	 * @param domain The domain error belongs to.
	 * @param description The description of the error.
	 * @param argument
	 *            The arguments of the log entry.
	 * @param correlationID
	 */
	public void logEnter(long logLevel, boolean success, String domain, String description, String argument,
			String correlationID) {
		if (logger != null) {
			logger.logTransaction(logLevel, (success ? "OK" : "ERROR"), domain, "IO_ENTER", description, argument,
					correlationID);
		}
	}

	/**
	 * Writes an entry into the server logfile. The log will be dependent of the log level. The entry is directly
	 * written to the log.
	 * 
	 * @param logLevel
	 *            The log level.
	 * @param success
	 *            Defines whether the operation was successful or not.
	 * @param domain The domain error belongs to.
	 * @param description The description of the error.
	 * @param argument
	 *            The arguments of the log entry.
	 */
	public void logExit(long logLevel, boolean success, String domain, String description, String argument) {
		if (logger != null) {
			logger.logTransaction(logLevel, (success ? "OK" : "ERROR"), domain, "IO_EXIT", description, argument);
		}
	}

	public void logExit(long logLevel, boolean success, String domain, String description, String argument,
			String correlationID) {
		if (logger != null) {
			logger.logTransaction(logLevel, (success ? "OK" : "ERROR"), domain, "IO_EXIT", description, argument,
					correlationID);
		}
	}

	/**
	 * Returns the session id of the Session.
	 * 
	 * @return the session id.
	 */
	public String getSessionId() {
		return this.sessionId;
	}

	/**
	 * Finds an add-on by the name and the implementation class. An add-on are only called once per Session. So this
	 * method is called by add-ons itself.
	 * 
	 * @param name
	 *            The name of the addOn.
	 * @param classname
	 *            The classname of the add-on.
	 * @param version
	 *            Distinguishes add-on instances of the same class.
	 * @return The addon instance.
	 * @exception ClassNotFoundException
	 * @exception IllegalAccessException
	 * @exception InstantiationException
	 * @exception NoSuchMethodException
	 * @exception InvocationTargetException
	 */
	public JavaAddOn findAddOn(final String name, final String classname, final int version)
			throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
			InvocationTargetException {
		JavaAddOn addOn;

		// Example: class "a.B", version 2 gives key "a.B_2".
		String key = classname + '_' + String.valueOf(version);
		addOn = addOns.get(key);
		if (addOn == null) {
			Class theClass = Class.forName(classname);
			// Add-on classes must declare a public constructor taking (String, Session).
			Constructor constructor = theClass.getConstructor(new Class[] { String.class, Session.class });
			addOn = (JavaAddOn) constructor.newInstance(new Object[] { name, this });
			addOns.put(key, addOn);
		}
		return addOn;
	}

	
	/**
	 * Commits all SessionObjects
	 */
	void commit() {
		// Each session object gets its commit before the map is emptied; clear() then releases the
		// items and caches as well.
		for(SessionObject sessionObject : sessionObjects.values()) {
			sessionObject.commit(this.sessionId);
		}
		sessionObjects.clear();
		clear();
	}
	
	/**
	 * Rollback all Sessionobjects
	 */
	void rollback() {
		for(SessionObject sessionObject : sessionObjects.values()) {
			sessionObject.rollback(this.sessionId);
		}
		sessionObjects.clear();
		clear();
	}
	
	/**
	 * This method is called internel only when a session is finished. It releases also all native objects.
	 */
	public void clear() {
		Iterator<Item> itItem;
		Item item;
		// Items are released before the set is emptied, so each tracked item is released once per
		// clear.
		for ( itItem = sessionItems.iterator(); itItem.hasNext(); ) {
			item = itItem.next();
			item.release();
		}
		sessionItems.clear();
		for(Iterator<Entry<Long, Integer>> it = referencedItems.entrySet().iterator(); it.hasNext();) {
			Entry<Long, Integer> entry = it.next();
			// The native item is released once for each recorded reference of that handle.
			for(int nA = 0; nA < entry.getValue(); nA++) {
				Item.nativeRelease(entry.getKey());
			}
		}
		referencedItems.clear();
		// Dropping the add-ons means findAddOn builds fresh instances after a clear.
		addOns.clear();
		wrappers.clear();
	}

	/**
	 * Adds an item to the list. On session end all RecordItems will be released.
	 * 
	 * @param item
	 *            Is only an package intern method.
	 */
	public void addItem(Item item) {
		sessionItems.add(item);
	}

	/**
	 * Removes an item to the list. On session end all RecordItems will be released.
	 * 
	 * @param item
	 */
	public void removeItem(Item item) {
		sessionItems.remove(item);
	}

	/**
	 * Fill a Wrapper class from an object. The Wrapper class is found at least via reflection and cached. See sample
	 * to map Objects. <blockquote>
	 * 
	 * <pre>
	 * TableImpl table;
	 * Wrapper wrapper = fillWrapper(table, CImplTable.class);
	 * wrapper.assign(table);
	 * </pre>
	 * 
	 * </blockquote>
	 * 
	 * @param object
	 *            The object.
	 * @param wrapperClass
	 *            A class which extends the wrapper class
	 * @return The filled wrapper.
	 */
	public Wrapper fillWrapper(final Object object, final Class wrapperClass) {
		Wrapper wrapper = null;
		if (object != null) {
			// Wrappers are cached per object, so later calls refill the same wrapper instead of
			// creating a new one.
			if ((wrapper = wrappers.get(object)) == null) {
				try {
					Constructor constructor = wrapperClass.getConstructor(new Class[] { Session.class });
					wrapper = (Wrapper) constructor.newInstance(new Object[] { this });
					wrappers.put(object, wrapper);
				} catch (Exception e) {
					// If construction fails, the error is only printed, null is returned and
					// nothing is cached.
					e.printStackTrace();
				}
			}
			if (wrapper != null) {
				wrapper.fill(object);
			}
		}
		return wrapper;
	}

	/**
	 * Fill a Wrapper class from an MapEntry. The Wrapper class is found at least via reflection and cached. See sample
	 * to map Objects. <blockquote>
	 * 
	 * <pre>
	 * TableImpl table;
	 * Wrapper wrapper = fillWrapper(table, CImplTable.class);
	 * wrapper.assign(table);
	 * </pre>
	 * 
	 * </blockquote>
	 * 
	 * @param entry
	 *            The map entry.
	 * @param wrapperClass
	 *            A class which extends the wrapper class
	 * @return the filled wrapper.
	 */
	public MapEntryWrapper fillWrapper(final MapEntry entry, final Class wrapperClass) {
		MapEntryWrapper wrapper = null;
		if (entry != null) {
			// MapEntry keys share the same cache as plain objects.
			if ((wrapper = (MapEntryWrapper) wrappers.get(entry)) == null) {
				try {
					Constructor constructor = wrapperClass.getConstructor(new Class[] { Session.class });
					wrapper = (MapEntryWrapper) constructor.newInstance(new Object[] { this });
					wrappers.put(entry, wrapper);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (wrapper != null) {
				// A cached wrapper is refilled from the entry's current key and value on every
				// call.
				wrapper.fill(entry.getKey(), entry.getValue());
			}
		}
		return wrapper;
	}

	/**
	 * Gets a Wrapper class for a given java object. The object must exist as java object in the session.
	 * 
	 * @param object
	 *            The object.
	 * @return The wrapper of the object.
	 */
	public Wrapper getWrapper(final Object object) {
		return wrappers.get(object);
	}

	/**
	 * Creates a wrapper to maintain a BOI structure in Java. This method is only called by the Java components and
	 * should never called from an add-on. The wrapper classes must be implemented separately. See the "wrappers"
	 * package.
	 * 
	 * @param object
	 *            The amm BOI object, in general the first redefine.
	 * @param item
	 *            The recordItem which must be assigned.
	 * @param wrapperClass
	 *            The class to create an instance of.
	 * @return The new created wrapper class.
	 */
	public Wrapper fillWrapper(final Object object, final RecordItem item, final Class wrapperClass) {
		// The record item passed in is used only when the wrapper is first created; a cached
		// wrapper keeps its original item.
		Wrapper wrapper = wrappers.get(object);
		if (wrapper == null) {
			try {
				Constructor constructor = wrapperClass.getConstructor(new Class[] { RecordItem.class, Session.class });
				wrapper = (Wrapper) constructor.newInstance(new Object[] { item, this });
				wrappers.put(object, wrapper);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (wrapper != null) {
			wrapper.fill(object);
		}
		return wrapper;
	}

	/**
	 * Creates a AMM-Object for the Wrapper class. Used by Java Components only
	 * 
	 * @param item
	 *            The RecordItem
	 * @param wrapperClass
	 *            The class to create an instance
	 * @return The AMM-Object
	 */
	public Object createObject(final RecordItem item, final Class wrapperClass) {
		Object object = null;
		Wrapper wrapper = null;
		try {
			Constructor constructor = wrapperClass.getConstructor(new Class[] { RecordItem.class, Session.class });
			// Wrappers must have a public (RecordItem, Session) constructor; if construction
			// fails, null is returned.
			wrapper = (Wrapper) constructor.newInstance(new Object[] { item, this });
		} catch (Exception e) {
			// the wrapper may not be creatable for the given data; the exception is ignored and null returned
		}
		if (wrapper != null) {
			object = wrapper.toObject();
			// Caches the wrapper under its produced object, so getWrapper can look it up later.
			wrappers.put(object, wrapper);
		}
		return object;
	}

	/**
	 * Method addReference - adds a reference to an item and assigns also a reference count
	 * 
	 * @param nativeRecordItem
	 */
	public void addReferencedItem(final long nativeRecordItem) {
		Integer referenceCounter = referencedItems.get(nativeRecordItem);
		int nCount = 0;
		if (referenceCounter == null) {
			// Example: the first add gives count 1, and a second add of the same handle gives 2.
			referenceCounter = 0;
		}
		nCount = referenceCounter;
		++nCount;
		referencedItems.put(nativeRecordItem, nCount);
	}
	/**
	 * 
	 * @param source
	 * @param destination
	 * @param bytes
	 */
	public void dumpIOEntry(String source, String destination, byte[] bytes) {
		if(this.nativeSession != null) {
			dumpAddOnComponentIOEntry(this.nativeSession, source, destination, bytes);			
		}
	}
	/**
	 * dump data extracted from E2E backend.
	 */
	public void dumpIOExit(byte[] bytes) {
		if(this.nativeSession != null) {
			dumpAddOnComponentIOExit(this.nativeSession, bytes);			
		}
	}
	/**
	 * Returns the correlation id of the native session.
	 * 
	 * @param create
	 * @return the correlation id, or <code>null</code> without a native session
	 */
	public String getCorrelationId(boolean create) {
		if(this.nativeSession != null) {
			// With create set to false, the native side may return null.
			return nativeGetCorrelationID(this.nativeSession, create);
		}
		return null;
	}
}
