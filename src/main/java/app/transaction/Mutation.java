/*
 * Base for a change to one record: it keeps the record's key and write precondition and leaves
 * apply, verify and getBaseDocument to subclasses. Its helpers compare, hash and describe a
 * mutation by those two fields alone.
 */
package app.transaction;

import clock.TimePoint;
import model.DocumentRecord;
import model.RecordKey;

/**
 * A change to one record, applied only when its precondition holds. Equality, hash and
 * description come from the key and the precondition.
 */
public abstract class Mutation {
  private final RecordKey key;
  private final WriteCondition precondition;

  protected Mutation(RecordKey key, WriteCondition precondition) {
    this.key = key;
    this.precondition = precondition;
  }

  public abstract ChangeSet apply(DocumentRecord document, ChangeSet changes, TimePoint time);

  public abstract void verify(DocumentRecord document, MutationOutcome outcome);

  public abstract ChangeSet getBaseDocument();

  protected boolean isEqualTo(Mutation other) {
    return key.equals(other.key) && precondition.equals(other.precondition);
  }

  protected int computeHashCode() {
    // Mixes the two hashes the 31-times way, so mutations that isEqualTo each other also hash
    // alike.
    return 31 * key.hashCode() + precondition.hashCode();
  }

  protected String describe() {
    return "key=" + key + ", precondition=" + precondition;
  }
}
