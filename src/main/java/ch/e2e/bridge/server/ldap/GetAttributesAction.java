package ch.e2e.bridge.server.ldap;

import ch.e2e.bridge.server.dataitem.ArrayItem;
import ch.e2e.bridge.server.dataitem.ItemFactory;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.dataitem.SimpleItem;
import ch.e2e.bridge.server.session.Session;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

/**
 * Action getAttributes: reads the attributes of one entry.
 */
public class GetAttributesAction implements Action {

	/** Input: the entry's name (string), relative to the configured root. */
	public static final long INPUT_NAME = 0;
	/** Input: the ids of the attributes to fetch (array of strings); missing or empty: all attributes. */
	public static final long INPUT_ATTRIBUTE_IDS = 1;
	/** Output: the entry's attributes (array of attribute records). */
	public static final long OUTPUT_ATTRIBUTES = 0;
	/** Attribute record: the attribute's id (string). */
	public static final long ATTRIBUTE_ID = 0;
	/** Attribute record: every value of the attribute (array of strings, blobs for binary values). */
	public static final long ATTRIBUTE_VALUES = 1;

	/**
	 * Shared by every call of this action.
	 */
	private final InitialLdapContext context;

	public GetAttributesAction(InitialLdapContext context) {
		this.context = context;
	}

	public boolean execute(RecordItem inputItem, RecordItem outputItem, Session aSession) throws Exception {
		String name = inputItem.getStringItem(INPUT_NAME).getValueAsString();
		ArrayItem ids = inputItem.getArrayItem(INPUT_ATTRIBUTE_IDS);
		Attributes attributes;
		// Reads every attribute when the id array is missing or empty. Passing an empty id array
		// to getAttributes would return none, so such an array must not reach the else branch.
		if (ids == null || ids.size() == 0) {
			attributes = context.getAttributes(name);
		} else {
			String[] attributeIds = new String[ids.size()];
			for (int i = 0; i < attributeIds.length; i++) {
				attributeIds[i] = ids.getStringItem(i).getValueAsString();
			}
			attributes = context.getAttributes(name, attributeIds);
		}
		// Records are appended with addItem, so entries already in the output array stay ahead of
		// them.
		ArrayItem output = outputItem.getArrayItemCreateIfNotExists(OUTPUT_ATTRIBUTES);
		// Attributes come in the directory's enumeration order.
		NamingEnumeration<? extends Attribute> all = attributes.getAll();
		while (all.hasMore()) {
			Attribute attribute = all.next();
			RecordItem record = ItemFactory.createRecordItem(aSession, null);
			SimpleItem id = ItemFactory.createStringItem(aSession);
			id.setValue(attribute.getID());
			record.setItem(ATTRIBUTE_ID, id, true);
			ArrayItem values = ItemFactory.createArrayItem(aSession);
			// An attribute without values still gets a record, with an empty values array.
			for (int i = 0; i < attribute.size(); i++) {
				Object value = attribute.get(i);
				// JNDI returns binary values as byte arrays; these go into blob items, every other
				// value into a string item.
				SimpleItem item = value instanceof byte[] ? ItemFactory.createBlobItem(aSession) : ItemFactory.createStringItem(aSession);
				item.setValue(value);
				values.addItem(item);
			}
			record.setItem(ATTRIBUTE_VALUES, values, true);
			output.addItem(record);
		}
		// Always true; directory failures leave this method as exceptions instead.
		return true;
	}
}
