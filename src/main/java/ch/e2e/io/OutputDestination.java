package ch.e2e.io;

/**
 * Receives the lines written to a redirected system stream.
 */
public interface OutputDestination {

  /**
   * Gets one line without its line end (LF or CR LF), on the writing thread, while the
   * redirector's stream lock is held.
   */
  void write(String line);
}
