/*
 * Singleton redirector for System.err; the original it keeps is the System.err in place when the
 * class was first loaded.
 */
package ch.e2e.io;

import java.io.PrintStream;

/**
 * Redirects System.err.
 */
public final class SystemErrRedirector extends SystemStreamRedirector {

  private static final SystemErrRedirector instance = new SystemErrRedirector();

  private SystemErrRedirector() {
    super(System.err);
  }

  public static SystemErrRedirector getInstance() {
    return instance;
  }

  @Override
  protected void install(PrintStream stream) {
    System.setErr(stream);
  }
}
