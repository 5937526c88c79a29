package app.usage;

import constants.EntryList;
import constants.EntryLists;

/**
 * entries lists the constants in their declaration order.
 */
public enum NetworkType {
    WIFI,
    MOBILE_DATA,
    OTHER;

    private static final EntryList entries = EntryLists.of(values());
}
