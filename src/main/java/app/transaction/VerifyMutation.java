/*
 * Mutation that carries only a record key and a write precondition. Both apply and verify end in
 * an exception from Failures.fail, so it never changes or checks a document on its own. Equality
 * requires the exact same class and then uses the parent's comparison, and hashCode comes from the
 * parent to match.
 */
package app.transaction;

import assertions.Failures;
import clock.TimePoint;
import model.DocumentRecord;
import model.RecordKey;

public final class VerifyMutation extends Mutation {
  public VerifyMutation(RecordKey key, WriteCondition precondition) {
    super(key, precondition);
  }

  @Override
  public ChangeSet apply(
      DocumentRecord document, ChangeSet changes, TimePoint time) {
    throw Failures.fail("VerifyMutation should only be used in Transactions.");
  }

  @Override
  public void verify(DocumentRecord document, MutationOutcome outcome) {
    throw Failures.fail("VerifyMutation should only be used in Transactions.");
  }

  @Override
  public ChangeSet getBaseDocument() {
    // There is no base document to record, so this returns null rather than a change set.
    return null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    return super.isEqualTo((VerifyMutation) o);
  }

  @Override
  public int hashCode() {
    return super.computeHashCode();
  }

  @Override
  public String toString() {
    return "VerifyMutation{" + describe() + "}";
  }
}
