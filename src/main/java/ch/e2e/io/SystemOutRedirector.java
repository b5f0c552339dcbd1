/*
 * Singleton redirector for System.out; the original it keeps is the System.out in place when the
 * class was first loaded.
 */
package ch.e2e.io;

import java.io.PrintStream;

/**
 * Redirects System.out.
 */
public final class SystemOutRedirector extends SystemStreamRedirector {

  private static final SystemOutRedirector instance = new SystemOutRedirector();

  private SystemOutRedirector() {
    super(System.out);
  }

  public static SystemOutRedirector getInstance() {
    return instance;
  }

  @Override
  protected void install(PrintStream stream) {
    System.setOut(stream);
  }
}
