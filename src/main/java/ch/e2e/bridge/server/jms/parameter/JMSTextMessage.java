package ch.e2e.bridge.server.jms.parameter;

/**
 * A JMS message whose body is text (a javax.jms.TextMessage).
 */
public interface JMSTextMessage extends JMSMessage {
}
