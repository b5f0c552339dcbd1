package ch.e2e.bridge.server.jms.parameter;

import ch.e2e.bridge.server.dataitem.IntegerItem;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.dataitem.StringItem;

/**
 * Where and how a message is sent. The send parameter record of a call holds the same values.
 */
public class JMSSendParameter {
	/** Index of the destination name (String) in the send parameter record. */
	public static final int DESTINATION_NAME = 0;
	/** Index of the time to live in milliseconds (Integer, 0: no limit) in the send parameter record. */
	public static final int TIME_TO_LIVE = 1;

	private String destinationName;
	/**
	 * Defaults to 0, which in JMS means the message never expires.
	 */
	private int timeToLive;

	/**
	 * Takes over the values the record holds; a missing record or item keeps the value set before.
	 */
	public void merge(RecordItem record) {
		if (record == null) {
			return;
		}
		StringItem destination = record.getStringItem(DESTINATION_NAME);
		if (destination != null) {
			destinationName = destination.getValueAsString();
		}
		IntegerItem ttl = record.getIntegerItem(TIME_TO_LIVE);
		if (ttl != null) {
			// Taken as an int, so the record's value must fit into the int range.
			timeToLive = ttl.intValue();
		}
	}

	public String getDestinationName() {
		return destinationName;
	}

	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}

	public int getTimeToLive() {
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive) {
		this.timeToLive = timeToLive;
	}
}
