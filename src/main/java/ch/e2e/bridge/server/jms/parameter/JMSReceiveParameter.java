package ch.e2e.bridge.server.jms.parameter;

import ch.e2e.bridge.server.dataitem.IntegerItem;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.dataitem.StringItem;

/**
 * Where and how a message is received. The receive parameter record of a call holds the
 * destination, selector and wait time; the callback is only configured.
 */
public class JMSReceiveParameter {
	/** Index of the destination name (String) in the receive parameter record. */
	public static final int DESTINATION_NAME = 0;
	/** Index of the message selector (String) in the receive parameter record. */
	public static final int SELECTOR = 1;
	/** Index of the wait time in milliseconds (Integer, 0: do not wait) in the receive parameter record. */
	public static final int MILLISECONDS_TO_WAIT = 2;

	private String destinationName;
	private String selector;
	private String callback;
	/**
	 * There is no setter, so only merge sets this. Left unset it is 0, which receives without
	 * waiting.
	 */
	private long millisecondsToWait;

	/**
	 * Takes over the values the record holds; a missing record or item keeps the value set before.
	 */
	public void merge(RecordItem record) {
		// Values are overwritten in place, so a later merge builds on the values of earlier ones.
		if (record == null) {
			return;
		}
		StringItem destination = record.getStringItem(DESTINATION_NAME);
		if (destination != null) {
			destinationName = destination.getValueAsString();
		}
		StringItem selectorItem = record.getStringItem(SELECTOR);
		if (selectorItem != null) {
			selector = selectorItem.getValueAsString();
		}
		IntegerItem wait = record.getIntegerItem(MILLISECONDS_TO_WAIT);
		if (wait != null) {
			// Example: 2000 waits up to two seconds for a message; 0 or less does not wait at all.
			millisecondsToWait = wait.longValue();
		}
	}

	public String getDestinationName() {
		return destinationName;
	}

	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}

	public String getSelector() {
		return selector;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}

	public String getCallback() {
		return callback;
	}

	public void setCallback(String callback) {
		this.callback = callback;
	}

	public long getMillisecondsToWait() {
		return millisecondsToWait;
	}

	@Override
	public String toString() {
		return "destination=" + destinationName + ", selector=" + selector + ", millisecondsToWait=" + millisecondsToWait;
	}
}
