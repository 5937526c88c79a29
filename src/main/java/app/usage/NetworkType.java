package app.usage;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * entries lists the constants in their declaration order.
 */
public enum NetworkType {
    WIFI,
    MOBILE_DATA,
    OTHER;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
}
