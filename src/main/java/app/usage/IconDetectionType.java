package app.usage;

import constants.EntryList;
import constants.EntryLists;

/**
 * Stored settings hold ordinals, so reordering constants changes saved meanings.
 */
public enum IconDetectionType {
    INTERNET_SPEED,
    INTERNET_USAGE,
    UP_AND_DOWN;

    private static final EntryList entries = EntryLists.of(values());
}
