/*
 * Supplies API keys and lets callers report a key whose usage limit was exceeded.
 */
package com.calnobex.socialmedia.io.messagefinder;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public interface ApiKeyRequester {
    @Nullable
    String getApiKey() throws IOException;

    void markLimitExceeded(String apiKey) throws IOException;
}
