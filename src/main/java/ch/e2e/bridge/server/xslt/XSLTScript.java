package ch.e2e.bridge.server.xslt;

import ch.e2e.bridge.server.session.Session;

import java.util.Objects;

/**
 * A stylesheet by name, with the transformer factory that compiles it; the key of the transformer
 * pool. Scripts are equal by name and factory; the session is that of the call that borrows a
 * transformer, so that compiling it is logged there.
 */
public class XSLTScript {

	private final String name;
	private final String transformerFactory;
	/**
	 * Left out of equals and hashCode, so a borrow key carrying a session matches the session-less
	 * script used to return.
	 */
	private final Session session;

	public XSLTScript(String name, String transformerFactory) {
		this(name, transformerFactory, null);
	}

	XSLTScript(String name, String transformerFactory, Session session) {
		this.name = name;
		this.transformerFactory = transformerFactory;
		this.session = session;
	}

	public String getName() {
		return name;
	}

	public String getTransformerFactory() {
		return transformerFactory;
	}

	public Session getSession() {
		return session;
	}

	@Override
	public boolean equals(Object object) {
		// Name or factory may be null; two nulls compare equal.
		return object instanceof XSLTScript && Objects.equals(name, ((XSLTScript) object).name)
				&& Objects.equals(transformerFactory, ((XSLTScript) object).transformerFactory);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, transformerFactory);
	}
}
