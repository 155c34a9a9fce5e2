/*
 * Hands out API keys from a list loaded on the first getApiKey call, always returning the first
 * remaining key. markLimitExceeded drops a key so the next call moves on, and null comes back once
 * every key is dropped. Both methods share one lock.
 */
package com.calnobex.socialmedia.io.messagefinder;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MultipleApiKeyRequester implements ApiKeyRequester {
	
	private List<String> apiKeys;
	private ApiKeysLoader apiKeysLoader;
	private final Object lock = new Object();
	
	public MultipleApiKeyRequester(ApiKeysLoader apiKeysLoader) {
		this.apiKeysLoader = apiKeysLoader;
	}

	@Override
	@Nullable
	public String getApiKey() throws IOException {
		synchronized (lock) {
			if (apiKeys == null) {
				apiKeys = apiKeysLoader.getApiKeys();
			}
			if (apiKeys.isEmpty()) {
				return null;
			} else {
				return apiKeys.get(0);
			}
		}
	}

	@Override
	public void markLimitExceeded(String apiKey) throws IOException {
		synchronized (lock) {
			apiKeys.remove(apiKey);
		}
	}
}
