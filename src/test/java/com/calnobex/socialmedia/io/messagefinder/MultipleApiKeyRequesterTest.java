/*
 * Exercises key rotation with keys loaded from properties resources on the class path. A key is
 * handed out again until it is marked as over its limit, then another key follows, and null means
 * none is left.
 */
package com.calnobex.socialmedia.io.messagefinder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

class MultipleApiKeyRequesterTest {

    @Test
    void handsOutEachKeyUntilItsLimitIsExceeded() throws Exception {
        ApiKeyRequester requester = new MultipleApiKeyRequester(new PropertiesApiKeysLoader("api-keys.properties"));
        String first = requester.getApiKey();
        assertTrue(Set.of("key-one", "key-two").contains(first));
        // Two calls without a mark give the same key, so asking alone never rotates.
        assertEquals(first, requester.getApiKey());

        requester.markLimitExceeded(first);
        String second = requester.getApiKey();
        assertTrue(Set.of("key-one", "key-two").contains(second));
        assertNotEquals(first, second);

        requester.markLimitExceeded(second);
        // After both keys are marked, nothing is left. This relies on api-keys.properties holding
        // just key-one and key-two.
        assertNull(requester.getApiKey());
    }

    @Test
    void resourceWithoutKeysGivesNoKey() throws Exception {
        assertNull(new MultipleApiKeyRequester(new PropertiesApiKeysLoader("no-api-keys.properties")).getApiKey());
    }
}
