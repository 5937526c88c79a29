/*
 * Checks that VerifyMutation takes equality, hash and toString from its key and precondition only,
 * and that apply and verify always throw.
 */
package app.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import model.RecordKey;

import org.junit.Test;

public class VerifyMutationTest {
    private final VerifyMutation mutation = new VerifyMutation(new RecordKey("rooms/1"), new WriteCondition("exists"));

    @Test
    public void comparesHashesAndPrintsByKeyAndPrecondition() {
        VerifyMutation same = new VerifyMutation(new RecordKey("rooms/1"), new WriteCondition("exists"));
        assertEquals(same, mutation);
        assertEquals(same.hashCode(), mutation.hashCode());
        // Changing only the key, or only the precondition, has to break equality.
        assertNotEquals(new VerifyMutation(new RecordKey("rooms/2"), new WriteCondition("exists")), mutation);
        assertNotEquals(new VerifyMutation(new RecordKey("rooms/1"), new WriteCondition("missing")), mutation);
        // The text matches describe() wrapped in the class name and braces, with each record
        // printed in its own toString form.
        assertEquals("VerifyMutation{key=RecordKey[path=rooms/1], precondition=WriteCondition[condition=exists]}", mutation.toString());
    }

    @Test
    public void refusesApplyAndVerify() {
        String message = "VerifyMutation should only be used in Transactions.";
        // Nulls are passed because only the thrown AssertionError and its message are checked.
        assertEquals(message, assertThrows(AssertionError.class, () -> mutation.apply(null, null, null)).getMessage());
        assertEquals(message, assertThrows(AssertionError.class, () -> mutation.verify(null, null)).getMessage());
    }
}
