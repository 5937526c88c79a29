/*
 * Returns, without throwing, the AssertionError for states that must never occur.
 */
package assertions;

public final class Failures {
  private Failures() {}

  /** The unchecked error for a state that must never be reached, for the caller to throw. */
  public static AssertionError fail(String message) {
    return new AssertionError(message);
  }
}
