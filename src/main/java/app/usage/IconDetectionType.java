/*
 * Label styles for IconFormatter; they are stored by ordinal, so order matters.
 */
package app.usage;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum IconDetectionType {
    INTERNET_SPEED,
    INTERNET_USAGE,
    UP_AND_DOWN;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
