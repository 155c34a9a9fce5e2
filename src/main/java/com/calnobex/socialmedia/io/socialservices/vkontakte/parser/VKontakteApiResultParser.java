/*
 * Defines the contract for parsers that turn one VK API JSON response into a list of results of a
 * chosen type.
 */
package com.calnobex.socialmedia.io.socialservices.vkontakte.parser;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface VKontakteApiResultParser<T> {

	/**
	 * Callers must handle interruption, malformed JSON and I/O failures, each of which the
	 * signature allows.
	 */
	List<T> parse(JSONObject json) throws InterruptedException, JSONException, IOException;

}
