package ch.e2e.bridge.server.jms.wrapper;

import ch.e2e.bridge.server.BridgeException;
import ch.e2e.bridge.server.Wrapper;
import ch.e2e.bridge.server.dataitem.ArrayItem;
import ch.e2e.bridge.server.dataitem.BooleanItem;
import ch.e2e.bridge.server.dataitem.IntegerItem;
import ch.e2e.bridge.server.dataitem.ItemFactory;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.dataitem.SimpleItem;
import ch.e2e.bridge.server.jms.JMSInitialContext;
import ch.e2e.bridge.server.jms.impl.JMSAddOnHelper;
import ch.e2e.bridge.server.jms.parameter.JMSMessage;
import ch.e2e.bridge.server.session.Session;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.naming.NamingException;

/**
 * A JMS message held in a message record: read from the record it is given (for a send), written
 * into it when it is assigned from a received message. Without a record (the impl classes) it is a
 * plain message.
 */
public abstract class JMSMessageWrapper extends Wrapper implements JMSMessage {
	/** Index of the body in the message record: String (text message) or Blob (bytes message). */
	public static final int BODY = 0;
	/** Index of the JMSMessageID (String). */
	public static final int MESSAGE_ID = 1;
	/** Index of the JMSTimestamp in milliseconds (Integer). */
	public static final int TIMESTAMP = 2;
	/** Index of the JMSCorrelationID (String). */
	public static final int CORRELATION_ID = 3;
	/** Index of the JMSReplyTo destination name (String). */
	public static final int REPLY_TO = 4;
	/** Index of the JMSDestination (String). */
	public static final int DESTINATION = 5;
	/** Index of the delivery mode (Boolean, true: persistent; default true). */
	public static final int PERSISTENT = 6;
	/** Index of JMSRedelivered (Boolean). */
	public static final int REDELIVERED = 7;
	/** Index of the JMSType (String). */
	public static final int TYPE = 8;
	/** Index of the JMSExpiration in milliseconds (Integer, 0: never). */
	public static final int EXPIRATION = 9;
	/** Index of the JMSPriority 0-9 (Integer; unset: the producer's). */
	public static final int PRIORITY = 10;
	/** Index of the message properties: an Array of property records. */
	public static final int PROPERTIES = 11;
	/** Index of the property name (String) in a property record. */
	public static final int PROPERTY_NAME = 0;
	/** Index of the property value (String, Integer, Float or Boolean) in a property record. */
	public static final int PROPERTY_VALUE = 1;

	/**
	 * Raw maps keyed by property name. load fills only the string, long, boolean and double maps;
	 * storeHeader writes all eight.
	 */
	private Map stringProperties = new HashMap();
	private Map longProperties = new HashMap();
	private Map byteProperties = new HashMap();
	private Map booleanProperties = new HashMap();
	private Map doubleProperties = new HashMap();
	private Map integerProperties = new HashMap();
	private Map floatProperties = new HashMap();
	private Map shortProperties = new HashMap();
	private String jmsMessageID;
	private long jmsTimestamp;
	private String jmsCorrelationID;
	/**
	 * Kept only in this object; load and storeHeader never touch it.
	 */
	private byte[] jmsCorrelationIDAsBytes;
	private String jmsReplyTo;
	private String jmsDestination;
	/**
	 * Persistent unless the record's PERSISTENT item says otherwise.
	 */
	private boolean persistent = true;
	private boolean redelivered;
	private String jmsType;
	private long jmsExpiration;
	/**
	 * Stays DEFAULT until the record's PRIORITY item gives a value.
	 */
	private int jmsPriority = DEFAULT;

	/**
	 * A message in a new, empty record.
	 */
	protected JMSMessageWrapper(Session session) {
		super(session);
	}

	/**
	 * A message read from the record (none if the record is null).
	 */
	protected JMSMessageWrapper(RecordItem recordItem, Session session) {
		super(recordItem, session);
		// Without a record there is nothing to read, and the fields keep their defaults.
		if (recordItem != null) {
			load();
		}
	}

	/** Sets the body from the record. */
	protected abstract void loadBody();

	/** Writes the body into the record. */
	protected abstract void storeBody();

	/** Creates the empty JMS message of this flavour. */
	protected abstract Message createEmptyMessage(javax.jms.Session session) throws JMSException;

	/** Writes the body into the JMS message. */
	protected abstract void fillBody(Message message) throws JMSException;

	/** Sets the body from the JMS message. */
	protected abstract void setBody(Message message) throws JMSException;

	public Message createMessage(javax.jms.Session session, JMSInitialContext initialContext) throws JMSException,
			NamingException {
		// The subclass creates the empty message, so its flavour matches the body that fillBody
		// writes.
		Message message = createEmptyMessage(session);
		fillMessage(session, message, initialContext);
		return message;
	}

	public void fillMessage(javax.jms.Session session, Message message, JMSInitialContext initialContext)
			throws JMSException, NamingException {
		// Headers and properties are set before the body.
		JMSAddOnHelper.assign(this, session, message, initialContext);
		fillBody(message);
	}

	public void assignHeaderFromMessage(Message message) throws JMSException {
		JMSAddOnHelper.assignFrom(this, message);
		// Without a record, only the fields change.
		if (recordItem != null) {
			storeHeader();
		}
	}

	public void assignBodyFromMessage(Message message) throws JMSException {
		setBody(message);
		if (recordItem != null) {
			storeBody();
		}
	}

	/**
	 * Fills the record from a received javax.jms.Message.
	 */
	@Override
	public void fill(Object object) {
		try {
			// Header first: if reading the body fails, the record already holds the new header.
			assignHeaderFromMessage((Message) object);
			assignBodyFromMessage((Message) object);
		} catch (JMSException e) {
			// fill declares no checked exception, so JMSException is wrapped in the unchecked
			// BridgeException.
			throw new BridgeException("Reading JMS message failed", e);
		}
	}

	@Override
	public Object toObject() {
		// Returns the wrapper itself, not a javax.jms.Message.
		return this;
	}

	private void load() {
		loadBody();
		// Timestamp, redelivered and expiration are not read from the record; they keep 0 and
		// false.
		jmsMessageID = getString(MESSAGE_ID);
		jmsCorrelationID = getString(CORRELATION_ID);
		jmsReplyTo = getString(REPLY_TO);
		jmsDestination = getString(DESTINATION);
		jmsType = getString(TYPE);
		// A missing item keeps persistent delivery.
		BooleanItem persistentItem = recordItem.getBooleanItem(PERSISTENT);
		if (persistentItem != null) {
			persistent = persistentItem.booleanValue();
		}
		IntegerItem priority = recordItem.getIntegerItem(PRIORITY);
		if (priority != null) {
			jmsPriority = priority.intValue();
		}
		ArrayItem properties = recordItem.getArrayItem(PROPERTIES);
		// A missing PROPERTIES array means no properties.
		for (int i = 0; properties != null && i < properties.size(); i++) {
			RecordItem property = properties.getRecordItem(i);
			// Each property record must hold both a name item and a value item.
			String name = property.getStringItem(PROPERTY_NAME).getValueAsString();
			SimpleItem item = (SimpleItem) property.getItem(PROPERTY_VALUE);
			Object value = item.getValue();
			// A Long goes to the long map, a Boolean to the boolean map, a BigDecimal to the
			// double map, and anything else is stored as its text.
			if (value instanceof Long) {
				longProperties.put(name, value);
			} else if (value instanceof Boolean) {
				booleanProperties.put(name, value);
			} else if (value instanceof BigDecimal) {
				// Example: BigDecimal 2.50 becomes the double 2.5.
				doubleProperties.put(name, ((BigDecimal) value).doubleValue());
			} else {
				stringProperties.put(name, item.getValueAsString());
			}
		}
	}

	/**
	 * Null strings leave their places as they were; numbers and flags are always written.
	 */
	private void storeHeader() {
		set(recordItem, MESSAGE_ID, jmsMessageID);
		set(recordItem, TIMESTAMP, jmsTimestamp);
		set(recordItem, CORRELATION_ID, jmsCorrelationID);
		set(recordItem, REPLY_TO, jmsReplyTo);
		set(recordItem, DESTINATION, jmsDestination);
		set(recordItem, PERSISTENT, persistent);
		set(recordItem, REDELIVERED, redelivered);
		set(recordItem, TYPE, jmsType);
		set(recordItem, EXPIRATION, jmsExpiration);
		set(recordItem, PRIORITY, jmsPriority);
		// A new array replaces PROPERTIES, so any properties the record held before are dropped.
		ArrayItem properties = ItemFactory.createArrayItem(session);
		// The order of the maps fixes the order in the array: string properties first, short
		// properties last.
		for (Map map : new Map[] { stringProperties, longProperties, byteProperties, booleanProperties,
				doubleProperties, integerProperties, floatProperties, shortProperties }) {
			for (Object entry : map.entrySet()) {
				RecordItem property = ItemFactory.createRecordItem(session, null);
				set(property, PROPERTY_NAME, ((Map.Entry) entry).getKey());
				set(property, PROPERTY_VALUE, ((Map.Entry) entry).getValue());
				properties.addItem(property);
			}
		}
		recordItem.setItem(PROPERTIES, properties, true);
	}

	/**
	 * Sets the value at the index as the item of its kind; null leaves the place as it is.
	 */
	private void set(RecordItem record, int index, Object value) {
		// Null does nothing, so a header the message lacks keeps the record's earlier value.
		if (value == null) {
			return;
		}
		SimpleItem item;
		if (value instanceof Boolean) {
			item = ItemFactory.createBooleanItem(session);
		} else if (value instanceof Float || value instanceof Double) {
			item = ItemFactory.createFloatItem(session);
			value = BigDecimal.valueOf(((Number) value).doubleValue());
		} else if (value instanceof Number) {
			item = ItemFactory.createIntegerItem(session);
		} else {
			// Strings and any other object become a String item.
			item = ItemFactory.createStringItem(session);
		}
		item.setValue(value);
		record.setItem(index, item, true);
	}

	public Map getStringProperties() {
		return stringProperties;
	}

	/**
	 * Setters replace the map itself, and getters hand out the live map, so changes made through
	 * it show here.
	 */
	public void setStringProperties(Map stringProperties) {
		this.stringProperties = stringProperties;
	}

	public Map getLongProperties() {
		return longProperties;
	}

	public void setLongProperties(Map longProperties) {
		this.longProperties = longProperties;
	}

	public Map getByteProperties() {
		return byteProperties;
	}

	public void setByteProperties(Map byteProperties) {
		this.byteProperties = byteProperties;
	}

	public Map getBooleanProperties() {
		return booleanProperties;
	}

	public void setBooleanProperties(Map booleanProperties) {
		this.booleanProperties = booleanProperties;
	}

	public Map getDoubleProperties() {
		return doubleProperties;
	}

	public void setDoubleProperties(Map doubleProperties) {
		this.doubleProperties = doubleProperties;
	}

	public Map getIntegerProperties() {
		return integerProperties;
	}

	public void setIntegerProperties(Map integerProperties) {
		this.integerProperties = integerProperties;
	}

	public Map getFloatProperties() {
		return floatProperties;
	}

	public void setFloatProperties(Map floatProperties) {
		this.floatProperties = floatProperties;
	}

	public Map getShortProperties() {
		return shortProperties;
	}

	public void setShortProperties(Map shortProperties) {
		this.shortProperties = shortProperties;
	}

	public String getJmsMessageID() {
		return jmsMessageID;
	}

	public void setJmsMessageID(String jmsMessageID) {
		this.jmsMessageID = jmsMessageID;
	}

	public long getJMSTimestamp() {
		return jmsTimestamp;
	}

	public void setJMSTimestamp(long timestamp) {
		this.jmsTimestamp = timestamp;
	}

	public String getJMSCorrelationID() {
		return jmsCorrelationID;
	}

	public void setJMSCorrelationID(String correlationID) {
		this.jmsCorrelationID = correlationID;
	}

	public byte[] getJMSCorrelationIDAsBytes() {
		return jmsCorrelationIDAsBytes;
	}

	public void setJMSCorrelationIDAsBytes(byte[] correlationID) {
		this.jmsCorrelationIDAsBytes = correlationID;
	}

	public String getJMSReplyTo() {
		return jmsReplyTo;
	}

	public void setJMSReplyTo(String jmsReplyTo) {
		this.jmsReplyTo = jmsReplyTo;
	}

	public String getJmsDestination() {
		return jmsDestination;
	}

	public void setJmsDestination(String jmsDestination) {
		this.jmsDestination = jmsDestination;
	}

	public boolean getJMSPersistentDeliveryMode() {
		return persistent;
	}

	public void setJMSPersistentDeliveryMode(boolean persistent) {
		this.persistent = persistent;
	}

	public boolean getJMSRedelivered() {
		return redelivered;
	}

	public void setJMSRedelivered(boolean redelivered) {
		this.redelivered = redelivered;
	}

	public String getJMSType() {
		return jmsType;
	}

	public void setJMSType(String jmsType) {
		this.jmsType = jmsType;
	}

	public long getJmsExpiration() {
		return jmsExpiration;
	}

	public void setJmsExpiration(long jmsExpiration) {
		this.jmsExpiration = jmsExpiration;
	}

	public int getJmsPriority() {
		return jmsPriority;
	}

	public void setJmsPriority(int jmsPriority) {
		this.jmsPriority = jmsPriority;
	}
}
