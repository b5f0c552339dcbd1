/*
 * configure starts the broker and writes a single tabfile holding one Execute entry per add-on
 * name. call builds and caches one JMSAddOn per name in addOns, builds the input record from
 * values by position, and leaves the output record in out. Add-ons, their pools and their
 * listeners outlive single tests, so the @Order groups matter: type round trips first, then
 * assorted calls, then the listener pool, a broker restart, and shutdown last. Most tests commit
 * each sending session through SessionPool before another session receives.
 */
package ch.e2e.bridge.server.jms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.e2e.bridge.server.BridgeRepositoryException;
import ch.e2e.bridge.server.TestSupport;
import ch.e2e.bridge.server.dataitem.ArrayItem;
import ch.e2e.bridge.server.dataitem.BlobItem;
import ch.e2e.bridge.server.dataitem.Item;
import ch.e2e.bridge.server.dataitem.ItemFactory;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.dataitem.SimpleItem;
import ch.e2e.bridge.server.jms.impl.BaseSynchronAction;
import ch.e2e.bridge.server.jms.wrapper.JMSMessageWrapper;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.bridge.server.session.SessionPool;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The JMS add-on against an embedded ActiveMQ broker (vm://jmstest), configured through the
 * connection factory class and through JNDI.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JMSAddOnTest {
	/**
	 * execute adds the brokerURL property only when handed this very constant, since it compares
	 * by reference.
	 */
	private static final String CLASS = "<JMSContextFactory connectionFactoryClassName='org.apache.activemq.ActiveMQConnectionFactory'/>";
	/**
	 * A JNDI destination named dynamicQueues/q.jndi lets ActiveMQ's JNDI context create the queue
	 * on demand.
	 */
	private static final String JNDI = "<JMSContextFactory initialContextFactory='org.apache.activemq.jndi.ActiveMQInitialContextFactory'"
			+ " connectionFactoryName='ConnectionFactory'/>";
	private static final String TX = " acknowledgeMode='SESSION_TRANSACTED'";
	/**
	 * Connection pool eviction runs every 300 ms and drops connections idle for 500 ms; the
	 * listener test waits longer than that.
	 */
	private static final String EVICTION = "<ConnectionPool timeBetweenEvictionRunsMillis='300' minEvictableIdleTimeMillis='500' numTestsPerEvictionRun='50'/>";
	/**
	 * Replaced when the reconnect test restarts the broker.
	 */
	private static BrokerService broker;
	/**
	 * Built lazily by call or computeIfAbsent and kept across tests, so later tests reuse the same
	 * add-on, sessions and listeners.
	 */
	private static final Map<String, JMSAddOn> addOns = new HashMap<String, JMSAddOn>();
	/**
	 * Overwritten by every call; it holds the output record of the most recent one.
	 */
	private static RecordItem out;

	@BeforeAll
	static void configure() throws Exception {
		broker = startBroker();
		StringBuilder tabfile = new StringBuilder("<Tabfile><VirtualMachine/>");
		// Each message type gets its own queue q.<type>, with a send and a receive add-on sharing
		// it.
		for (String type : new String[] { "String", "Blob", "JMSTextMessage", "JMSBytesMessage" }) {
			tabfile.append(execute("send" + type, "send", type, CLASS, "", "q." + type, ""));
			tabfile.append(execute("receive" + type, "receive", type, CLASS, "", "q." + type, ""));
		}
		// receiveAny has no configured destination, so the call must name one. badListener lacks
		// both connectionFactoryName and a destination, which gives two errors.
		tabfile.append(execute("sendJndi", "send", "JMSTextMessage", JNDI, "", "dynamicQueues/q.jndi", ""))
				.append(execute("receiveJndi", "receive", "JMSTextMessage", JNDI, "", "dynamicQueues/q.jndi", ""))
				.append(execute("sendTtl", "send", "String", CLASS, " timeToLive='60000'", "q.none", ""))
				.append(execute("receiveAny", "receive", "JMSTextMessage", CLASS, "", null, ""))
				.append(execute("receiveBlue", "receive", "JMSTextMessage", CLASS, " selector=\"color = 'blue'\"", "q.JMSTextMessage", ""))
				.append(execute("sendTx", "send", "String", CLASS, TX, "q.tx", ""))
				.append(execute("receiveTx", "receive", "String", CLASS, TX, "q.tx", ""))
				.append(execute("sendAsync", "send", "String", CLASS, "", "q.async", EVICTION))
				.append(execute("sendOne", "send", "String", CLASS, "", "q.one", "<SessionPool maxTotal='1' maxWaitSec='1'/>"))
				.append(execute("listen", "asynchronousReceive", "JMSTextMessage", CLASS, TX, "q.async", EVICTION
						+ "<ListenerPool minIdle='2' maxTotal='3' timeBetweenEvictionRunsMillis='200' minEvictableIdleTimeMillis='100'/>"))
				.append(execute("noAction", null, "String", CLASS, "", "q", ""))
				.append(execute("commit", "commit", "String", CLASS, "", "q", ""))
				.append(execute("unknown", "peek", "String", CLASS, "", "q", ""))
				.append(execute("badType", "send", "Xml", CLASS, "", "q", ""))
				.append(execute("badTtl", "send", "String", CLASS, " timeToLive='1O'", "q", ""))
				.append(execute("badListener", "asynchronousReceive", "String", "<JMSContextFactory initialContextFactory='x'/>", "", null, ""));
		// The whole tabfile is written once, before any JMSAddOn is constructed.
		TestSupport.configure(tabfile.append("</Tabfile>").toString());
	}

	/**
	 * A null action leaves out the Action element, and a null queue leaves out JMSDestination.
	 * connection is added as extra JMSConnection attributes, and more is appended as extra
	 * elements. The callback path is "jms/" plus the name, as the listener's log lines show.
	 */
	private static String execute(String name, String action, String type, String factory, String connection,
			String queue, String more) {
		return "<Execute name='" + name + "' class='ch.e2e.bridge.server.jms.JMSAddOn'><AdditionalConfiguration callback='jms/"
				+ name + "'>" + (action == null ? "" : "<Action>" + action + "</Action>") + "<MessageType>" + type
				+ "</MessageType>" + factory + "<JMSConnection name='" + name + "' protocol='vm' host='jmstest' path='?create=false'"
				+ connection + ">" + (factory == CLASS ? "<Properties><Property name='brokerURL' value='vm://jmstest?create=false'/>"
				+ "</Properties>" : "") + "</JMSConnection>" + (queue == null ? "" : "<JMSDestination name='" + queue + "'/>") + more
				+ "</AdditionalConfiguration></Execute>";
	}

	/**
	 * Without persistence, a restart drops any messages still queued; JMX is turned off.
	 */
	private static BrokerService startBroker() throws Exception {
		BrokerService broker = new BrokerService();
		broker.setBrokerName("jmstest");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		broker.waitUntilStarted();
		return broker;
	}

	@Order(1)
	@ParameterizedTest
	@ValueSource(strings = { "String", "Blob", "JMSTextMessage", "JMSBytesMessage" })
	void sendsAndReceivesEachMessageType(String type) throws Exception {
		long sender = TestSupport.newSessionId();
		Session session = SessionPool.getInstance().getSession(sender);
		byte[] body = ("body of " + type).getBytes("UTF-8");
		// String and Blob send a bare value. The JMS types send a record with the body at its
		// first position.
		Object message = type.equals("String") ? "body of String" : type.equals("Blob") ? body
				: record(session, type.equals("JMSTextMessage") ? "body of " + type : body);
		// For sends, input position 1 holds call parameters and position 3 holds the message; here
		// only the message is given.
		assertTrue(call("send" + type, sender, null, null, null, message));
		SessionPool.getInstance().commitSession(sender);

		long receiver = TestSupport.newSessionId();
		// Receive parameters sit at input position 1; waiting puts the wait time of 2000 ms at
		// position 2.
		assertTrue(call("receive" + type, receiver, null, waiting(receiver, 2000)));
		Item received = out.getItem(BaseSynchronAction.OUTPUT_MESSAGE);
		if (received instanceof RecordItem) {
			// JMS-type messages come back as records whose E2ESessionID property holds the sending
			// session's id.
			assertEquals(String.valueOf(sender), property((RecordItem) received, "E2ESessionID"));
			received = ((RecordItem) received).getItem(JMSMessageWrapper.BODY);
		}
		if (received instanceof BlobItem) {
			// Blob and JMSBytesMessage bodies come back as blobs equal to the bytes sent.
			assertArrayEquals(body, ((BlobItem) received).byteValues());
		} else {
			assertEquals("body of " + type, received.toString());
		}
		SessionPool.getInstance().commitSession(receiver);
	}

	@Test
	@Order(2)
	void sendsAndReceivesThroughJndi() throws Exception {
		long sender = TestSupport.newSessionId();
		assertTrue(call("sendJndi", sender, null, null, null, record(SessionPool.getInstance().getSession(sender), "by JNDI")));
		SessionPool.getInstance().commitSession(sender);
		long receiver = TestSupport.newSessionId();
		assertTrue(call("receiveJndi", receiver, null, waiting(receiver, 2000)));
		assertEquals("by JNDI", out.getRecordItem(0).getItem(JMSMessageWrapper.BODY).toString());
		SessionPool.getInstance().commitSession(receiver);
	}

	@Test
	@Order(2)
	void callParametersOverrideConfiguredOnes() throws Exception {
		long sender = TestSupport.newSessionId();
		Session session = SessionPool.getInstance().getSession(sender);
		// The destination q.ttl in the call parameters replaces the configured q.none, while the
		// configured timeToLive of 60000 ms still applies.
		assertTrue(call("sendTtl", sender, null, record(session, "q.ttl"), null, "short-lived"));
		SessionPool.getInstance().commitSession(sender);
		long receiver = TestSupport.newSessionId();
		assertTrue(call("receiveAny", receiver, null, record(SessionPool.getInstance().getSession(receiver), "q.ttl", null, 2000)));
		RecordItem message = out.getRecordItem(0);
		assertEquals("short-lived", message.getItem(JMSMessageWrapper.BODY).toString());
		long expiration = message.getIntegerItem(JMSMessageWrapper.EXPIRATION).longValue();
		// Expiration must fall between now+50000 and now+60000, which allows up to 10 s between
		// sending and this check.
		assertTrue(expiration > System.currentTimeMillis() + 50000 && expiration <= System.currentTimeMillis() + 60000);
		SessionPool.getInstance().commitSession(receiver);
	}

	@Test
	@Order(2)
	void receivesBySelectorAndReportsNoMessage() throws Exception {
		// Sends a red and then a blue message to q.JMSTextMessage, each with a color property made
		// of a name/value record.
		for (String color : new String[] { "red", "blue" }) {
			long sender = TestSupport.newSessionId();
			Session session = SessionPool.getInstance().getSession(sender);
			ArrayItem properties = ItemFactory.createArrayItem(session);
			properties.addItem(record(session, "color", color));
			RecordItem message = record(session, color);
			message.setItem(JMSMessageWrapper.PROPERTIES, properties, true);
			assertTrue(call("sendJMSTextMessage", sender, null, null, null, message));
			SessionPool.getInstance().commitSession(sender);
		}
		long receiver = TestSupport.newSessionId();
		// The selector color = 'blue' skips the red message that is ahead in the queue.
		assertTrue(call("receiveBlue", receiver, null, waiting(receiver, 2000)));
		assertEquals("blue", out.getRecordItem(0).getItem(JMSMessageWrapper.BODY).toString());
		assertEquals("blue", property(out.getRecordItem(0), "color"));
		SessionPool.getInstance().commitSession(receiver);

		long mark = TestSupport.logMark();
		long start = System.currentTimeMillis();
		receiver = TestSupport.newSessionId();
		// With no blue message left, the receive waits the full 300 ms, returns false and logs the
		// no-message error.
		assertFalse(call("receiveBlue", receiver, null, waiting(receiver, 300)));
		assertTrue(System.currentTimeMillis() - start >= 300);
		assertTrue(TestSupport.logSince(mark).contains("[ERROR][External][ch.e2e.bridge.server.jms]"
				+ "[ch.e2e.bridge.server.jms.parameter.JMSWrapperException] No message received"));
		SessionPool.getInstance().rollbackSession(receiver);
		receiver = TestSupport.newSessionId();
		// The red message is still waiting, so a receive without a selector gets it.
		assertTrue(call("receiveJMSTextMessage", receiver, null, waiting(receiver, 2000)));
		assertEquals("red", out.getRecordItem(0).getItem(JMSMessageWrapper.BODY).toString());
	}

	@Test
	@Order(2)
	void reportsACallWithoutMessage() throws Exception {
		long mark = TestSupport.logMark();
		// With neither parameters nor message at any position, the send fails with error 900.
		assertFalse(call("sendString", TestSupport.newSessionId(), null, null));
		assertTrue(TestSupport.logSince(mark).contains("[ERROR][External][ch.e2e.bridge.server.jms][900] No message specified !"));
	}

	@Test
	@Order(2)
	void transactedSessionsCommitOnReleaseCommitAndRollBackOnReleaseRollback() throws Exception {
		long sessionId = TestSupport.newSessionId();
		assertTrue(call("sendTx", sessionId, null, null, null, "rolled back"));
		// The rolled-back send never reaches the queue, so only "committed" is received below.
		addOns.get("sendTx").releaseRollback(sessionId);
		sessionId = TestSupport.newSessionId();
		assertTrue(call("sendTx", sessionId, null, null, null, "committed"));
		addOns.get("sendTx").releaseCommit(sessionId);

		sessionId = TestSupport.newSessionId();
		assertTrue(call("receiveTx", sessionId, null, waiting(sessionId, 2000)));
		assertEquals("committed", out.getItem(0).toString());
		// Rolling back the transacted receive puts the message back, so the next receive gets
		// "committed" again.
		addOns.get("receiveTx").releaseRollback(sessionId);
		sessionId = TestSupport.newSessionId();
		assertTrue(call("receiveTx", sessionId, null, waiting(sessionId, 2000)));
		assertEquals("committed", out.getItem(0).toString());
		addOns.get("receiveTx").releaseCommit(sessionId);
		sessionId = TestSupport.newSessionId();
		// After releaseCommit the queue is empty, so this receive times out after 300 ms.
		assertFalse(call("receiveTx", sessionId, null, waiting(sessionId, 300)));
		addOns.get("receiveTx").releaseRollback(sessionId);
	}

	@Test
	@Order(2)
	void reportsConfigurationErrorsAtInitialize() {
		// Each constructor throws; endsWith is used because the message starts with text shared by
		// all the add-ons.
		Map<String, String> errors = Map.of("noAction", "missing 'Action' element", "commit",
				"action commit not yet implemented", "unknown", "unkown action peek", "badType",
				"incorrect value 'Xml' of element 'MessageType'", "badTtl",
				"element JMSConnection attribute timeToLive is no number (1O)", "badListener",
				"missing attribute 'connectionFactoryName' from JMSContextFactory element\nmissing JMSDestination element");
		errors.forEach((name, error) -> assertTrue(
				assertThrows(BridgeRepositoryException.class, () -> new JMSAddOn(name)).getMessage().endsWith(error), name));
	}

	@Test
	@Order(3)
	void listenerPoolPassesEachMessageToTheCallbackAndEvictsIdleListeners() throws Exception {
		// Building listen starts its listener pool; with minIdle 2 the queue shows two consumers.
		addOns.computeIfAbsent("listen", JMSAddOn::new);
		assertEquals(2, consumers("q.async"));
		long mark = TestSupport.logMark();
		// sendAsync sends to q.async, the queue the listeners consume.
		send("ping");
		await(() -> TestSupport.logSince(mark).contains("[CALLBACK] jms/listen <record><record><string>ping</string>"));
		// the busy listener was replaced by a new idle one; the surplus idle listener is evicted
		assertTrue(TestSupport.logSince(mark).contains("createListenerSession: Creating new session"));
		// After delivery, the idle listener above minIdle is evicted: runs every 200 ms drop
		// listeners idle for 100 ms, bringing the count back to 2.
		await(() -> broker.getDestination(new ActiveMQQueue("q.async")).getDestinationStatistics().getMessages().getCount() == 0);
		await(() -> consumers("q.async") == 2);
		// connection pool eviction keeps the listeners' connection
		Thread.sleep(1200);
		send("pong");
		await(() -> TestSupport.logSince(mark).contains("<string>pong</string>"));
	}

	@Test
	@Order(4)
	void listenersAndCallSessionsAreRenewedAfterAReconnect() throws Exception {
		// held is not committed before the restart, so it keeps the single session of sendOne's
		// pool, where maxTotal is 1.
		long held = TestSupport.newSessionId();
		assertTrue(call("sendOne", held, null, null, null, "before"));
		broker.stop();
		broker.waitUntilStopped();
		broker = startBroker();
		long mark = TestSupport.logMark();
		send("after reconnect");
		// The listeners must have reconnected on their own for this message to reach the callback.
		await(() -> TestSupport.logSince(mark).contains("<string>after reconnect</string>"));
		// the call's session and sender lost with the connection are replaced, and leave the one-session pool
		assertTrue(call("sendOne", held, null, null, null, "again"));
		SessionPool.getInstance().commitSession(held);
	}

	@Test
	@Order(5)
	void shutdownClosesListenersAndConnections() throws Exception {
		addOns.get("listen").shutdown();
		// Waits until the broker shows no consumers on q.async and no clients at all.
		await(() -> consumers("q.async") == 0 && broker.getBroker().getClients().length == 0);
		// the connections lost at the reconnect were closed too
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("ActiveMQ Connection Executor")));
		// Once shut down, building listen again fails with JMSConnectingListenerException.
		assertEquals("JMSAddOn listen: initializing JMS listener failed",
				assertThrows(JMSConnectingListenerException.class, () -> new JMSAddOn("listen")).getMessage());
	}

	private static void send(String text) {
		long sessionId = TestSupport.newSessionId();
		assertTrue(call("sendAsync", sessionId, null, null, null, text));
		SessionPool.getInstance().commitSession(sessionId);
	}

	/** Calls the add-on with an input record of the values; the output record is in out. */
	private static boolean call(String name, long sessionId, Object... input) {
		Session session = SessionPool.getInstance().getSession(sessionId);
		RecordItem record = record(session, input);
		out = ItemFactory.createRecordItem(session, null);
		// computeIfAbsent stores nothing when the constructor throws, so a failed add-on is built
		// again on the next call.
		return addOns.computeIfAbsent(name, JMSAddOn::new).execute(sessionId, record.getNativeItem(), out.getNativeItem());
	}

	/**
	 * Puts each non-null value at its own index, and null values leave gaps. Items are used as
	 * they are; a String becomes a StringItem, a byte[] a BlobItem, and anything else an
	 * IntegerItem. For example, (null, null, 2000) gives a record of size 3 holding an IntegerItem
	 * at position 2.
	 */
	private static RecordItem record(Session session, Object... values) {
		RecordItem record = ItemFactory.createRecordItem(session, null);
		for (int i = 0; i < values.length; i++) {
			Item item;
			if (values[i] == null) {
				continue;
			} else if (values[i] instanceof Item) {
				item = (Item) values[i];
			} else {
				item = values[i] instanceof String ? ItemFactory.createStringItem(session)
						: values[i] instanceof byte[] ? ItemFactory.createBlobItem(session) : ItemFactory.createIntegerItem(session);
				((SimpleItem) item).setValue(values[i]);
			}
			record.setItem(i, item, true);
		}
		return record;
	}

	/** Receive parameters: waits up to the given milliseconds. */
	private static RecordItem waiting(long sessionId, long milliseconds) {
		return record(SessionPool.getInstance().getSession(sessionId), null, null, milliseconds);
	}

	/**
	 * Properties are records with the name at position 0 and the value at position 1; returns null
	 * when no name matches.
	 */
	private static String property(RecordItem message, String name) {
		ArrayItem properties = message.getArrayItem(JMSMessageWrapper.PROPERTIES);
		for (int i = 0; i < properties.size(); i++) {
			if (properties.getRecordItem(i).getStringItem(0).getValueAsString().equals(name)) {
				return properties.getRecordItem(i).getItem(1).toString();
			}
		}
		return null;
	}

	/**
	 * Polls every 50 ms for up to 10 s, then fails with "timed out"; exceptions from the condition
	 * propagate.
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}

	private static int consumers(String queue) throws Exception {
		return broker.getDestination(new ActiveMQQueue(queue)).getConsumers().size();
	}
}
