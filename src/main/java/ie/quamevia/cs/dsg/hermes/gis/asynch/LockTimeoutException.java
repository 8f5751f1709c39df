/*
 * Checked exception; the cause-based constructor keeps only the cause's message.
 */
package ie.quamevia.cs.dsg.hermes.gis.asynch;

public class LockTimeoutException extends Exception {
  public LockTimeoutException(String s) {
    super(s);
  }
  public LockTimeoutException(Throwable cause) {
    super(cause.getMessage());
  }
}
