/*
 * Checks that ReachType.parseKey inverts getKey for a known type. An unknown key, and a null key,
 * must give ReachType.NULL rather than null or an exception.
 */
package com.calnobex.socialmedia.io.data.reach;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ReachTypeTest {

    @Test
    void parseKeyGivesTheTypeOfItsKey() {
        assertEquals(ReachType.LI_UPDATE_FROM_PERSON, ReachType.parseKey(ReachType.LI_UPDATE_FROM_PERSON.getKey()));
    }

    @Test
    void parseKeyGivesNullTypeForAnUnknownOrMissingKey() {
        assertEquals(ReachType.NULL, ReachType.parseKey("no such key"));
        assertEquals(ReachType.NULL, ReachType.parseKey(null));
    }
}
