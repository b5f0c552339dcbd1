/*
 * Starts an in-memory LDAP directory on the loopback interface, loads its entries from the
 * ldap.ldif resource and registers two LDAPAddOn configurations against it that differ only in the
 * bind credentials. Each test uses execute to build an input record with an entry name and
 * optional attribute ids, then runs the named add-on. It then reads the static output record back
 * through attributes(), so attributes() only makes sense after an execute call. All item records
 * come from one static session shared by every test.
 */
package ch.e2e.bridge.server.ldap;

import static ch.e2e.bridge.server.ldap.GetAttributesAction.*;
import static org.junit.jupiter.api.Assertions.*;

import ch.e2e.bridge.server.TestSupport;
import ch.e2e.bridge.server.dataitem.ArrayItem;
import ch.e2e.bridge.server.dataitem.ItemFactory;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.dataitem.StringItem;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.bridge.server.session.SessionPool;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LDAPAddOnTest {

	private static InMemoryDirectoryServer server;
	/**
	 * One pool session shared by all tests; every input, output and string item created here
	 * belongs to it.
	 */
	private static final Session items = SessionPool.getInstance().createSession();
	/**
	 * Replaced by each execute call and read by attributes(), so it always reflects the most
	 * recent execution.
	 */
	private static RecordItem output;

	@BeforeAll
	static void start() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Port 0 lets the system pick a free port; the real port is read back with getListenPort
		// when the add-ons are configured.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		// Gives cn=admin a password, so only the add-on whose Security element carries that same
		// credential can bind.
		config.addAdditionalBindCredentials("cn=admin", "secret");
		server = new InMemoryDirectoryServer(config);
		// The first argument clears any existing entries before the LDIF file is imported.
		server.importFromLDIF(true, LDAPAddOnTest.class.getResource("/ldap.ldif").getPath());
		server.startListening();
		// Registers the add-ons under the names "ldap" and "wrongPassword", which execute later
		// passes to the LDAPAddOn constructor.
		TestSupport.configure("<Tabfile><VirtualMachine/>" + addOn("ldap", server.getListenPort(), "secret")
				+ addOn("wrongPassword", server.getListenPort(), "wrong") + "</Tabfile>");
	}

	private static String addOn(String name, int port, String credentials) {
		// The connection root is the same base DN the in-memory server was created with, and the
		// only action configured is getAttributes.
		return "<Execute name=\"" + name + "\" class=\"ch.e2e.bridge.server.ldap.LDAPAddOn\"><AdditionalConfiguration>"
				+ "<Connection protocol=\"ldap\" host=\"localhost\" port=\"" + port + "\" root=\"dc=example,dc=com\"/>"
				+ "<Security authentication=\"simple\" principal=\"cn=admin\" credentials=\"" + credentials + "\"/>"
				+ "<Action name=\"getAttributes\"/></AdditionalConfiguration></Execute>";
	}

	@AfterAll
	static void stop() {
		server.shutDown(true);
	}

	private static boolean execute(String addOn, String name, String... ids) {
		RecordItem input = ItemFactory.createRecordItem(items, null);
		input.setItem(INPUT_NAME, string(name), true);
		// When no ids are given, the attribute-ids field is left unset, and getAttributesOfAnEntry
		// shows that every attribute is then returned.
		if (ids.length > 0) {
			ArrayItem array = ItemFactory.createArrayItem(items);
			for (String id : ids) {
				array.addItem(string(id));
			}
			input.setItem(INPUT_ATTRIBUTE_IDS, array, true);
		}
		output = ItemFactory.createRecordItem(items, null);
		// Returns the add-on's own success flag; results land in the native output record that the
		// static output field wraps.
		return new LDAPAddOn(addOn).execute(TestSupport.newSessionId(), input.getNativeItem(), output.getNativeItem());
	}

	private static StringItem string(String value) {
		StringItem item = ItemFactory.createStringItem(items);
		item.setValue(value);
		return item;
	}

	/** Attribute id to its values, from the output record. */
	private static Map<String, List<String>> attributes() {
		// Case-insensitive keys, so attribute ids that differ only in letter case map to one entry
		// and the later one wins.
		Map<String, List<String>> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		ArrayItem array = output.getArrayItem(OUTPUT_ATTRIBUTES);
		for (int i = 0; i < array.size(); i++) {
			RecordItem attribute = array.getRecordItem(i);
			ArrayItem values = attribute.getArrayItem(ATTRIBUTE_VALUES);
			String[] texts = new String[values.size()];
			for (int v = 0; v < texts.length; v++) {
				// Each value item is turned into text with toString rather than read as a typed
				// string.
				texts[v] = values.getItem(v).toString();
			}
			result.put(attribute.getStringItem(ATTRIBUTE_ID).getValueAsString(), List.of(texts));
		}
		return result;
	}

	@Test
	void getAttributesOfAnEntry() {
		assertTrue(execute("ldap", "uid=jdoe"));
		// Multi-valued attributes must come back with all their values, in the order the expected
		// lists give.
		assertEquals(Map.of("objectClass", List.of("inetOrgPerson", "organizationalPerson", "person", "top"), "uid", List.of("jdoe"), "cn", List.of("John Doe"), "sn", List.of("Doe"),
				"mail", List.of("john.doe@example.com", "jdoe@example.com")), Map.copyOf(attributes()));
	}

	@Test
	void onlyTheRequestedAttributes() {
		assertTrue(execute("ldap", "uid=jdoe", "mail", "sn"));
		// Only the two requested ids may appear, even though the entry carries more attributes.
		assertEquals(Map.of("mail", List.of("john.doe@example.com", "jdoe@example.com"), "sn", List.of("Doe")), Map.copyOf(attributes()));
	}

	@Test
	void missingEntryIsReportedIntoTheSession() throws Exception {
		long mark = TestSupport.logMark();
		assertFalse(execute("ldap", "uid=nobody"));
		// A missing entry makes execute return false, and the JNDI exception class is logged as
		// the error code in the session log.
		assertTrue(TestSupport.logSince(mark).contains("[ERROR][External][ch.e2e.bridge.server.ldap][javax.naming.NameNotFoundException]"));
	}

	@Test
	void noActionWithoutAConnection() {
		// The wrong credential makes the add-on fail before any lookup, so execute returns false.
		assertFalse(execute("wrongPassword", "uid=jdoe"));
	}
}
