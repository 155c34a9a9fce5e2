/*
 * A VK user as a VKontakteSource, with an id, a display name, an avatar URL and a mutable
 * parameter map filled through chained addParameter calls.
 */
package com.calnobex.socialmedia.io.socialservices.vkontakte;

import java.util.HashMap;
import java.util.Map;

public class VKontakteAuthor implements VKontakteSource {
	private String id;
	private String firstName;
	private String lastName;
	private String avatarUrl;
	private Map<String, Object> parameters;

	public VKontakteAuthor(String id, String firstName, String lastName, String avatarUrl) {
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.avatarUrl = avatarUrl;
		this.parameters = new HashMap<String, Object>();
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		// Joins the two parts with one space; a null part appears as "null".
		return firstName + " " + lastName;
	}
	
	@Override
	public String getAvatarUrl() {
		return avatarUrl;
	}
	
	/**
	 * Overwrites any existing value for the key and returns this for chaining.
	 */
	public VKontakteAuthor addParameter(String key, Object value) {
		parameters.put(key, value);
		return this;
	}

	@Override
	public Map<String, Object> getParameters() {
		// Returns the live map, so later addParameter calls show through it.
		return parameters;
	}
}
