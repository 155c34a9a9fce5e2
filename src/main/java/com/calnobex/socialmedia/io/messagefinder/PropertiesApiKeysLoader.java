/*
 * Loads API keys from a properties resource: every property value becomes one key and the property
 * names are ignored. Each call reads the resource afresh into a new mutable list, ordered by
 * stringPropertyNames rather than by file order. An empty file yields an empty list.
 */
package com.calnobex.socialmedia.io.messagefinder;

import com.calnobex.commons.util.ApplicationUtil;
import com.calnobex.commons.util.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PropertiesApiKeysLoader implements ApiKeysLoader {

	private String resourcePath;

	public PropertiesApiKeysLoader(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	@Override
	public List<String> getApiKeys() throws IOException {
		List<String> apiKeys = new ArrayList<>();
		Properties properties = new Properties();
		Resource resource = ApplicationUtil.getResource(resourcePath);
		assert resource != null;
		try (InputStream inputStream = resource.getInputStream()) {
			properties.load(inputStream);
		}
		for (String key : properties.stringPropertyNames()) {
			apiKeys.add(properties.getProperty(key));
		}
		return apiKeys;
	}
}
