/*
 * Builds one VKontakteAuthor per element of the response array. A follower count is attached as a
 * reach parameter when the user carries one.
 */
package com.calnobex.socialmedia.io.socialservices.vkontakte.parser;

import com.calnobex.commons.util.JSONUtil;
import com.calnobex.socialmedia.io.data.reach.metric.VKontakteRMetric;
import com.calnobex.socialmedia.io.socialservices.vkontakte.VKontakteAuthor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the users of a users.get response.
 */
public class VKontakteAuthorParser implements VKontakteApiResultParser<VKontakteAuthor> {

	@Override
	public List<VKontakteAuthor> parse(JSONObject json) throws JSONException {
		List<VKontakteAuthor> authors = new ArrayList<>();
		// "response" must be an array here, or getJSONArray throws JSONException.
		for (JSONObject user : JSONUtil.convertJsonArrayToJsonObjectList(json.getJSONArray("response"))) {
			// photo_100 is optional: a missing avatar becomes null.
			VKontakteAuthor author = new VKontakteAuthor(user.getString("id"), user.getString("first_name"),
					user.getString("last_name"), user.optString("photo_100", null));
			// Without followers_count, no parameter is added.
			if (user.has("followers_count")) {
				author.addParameter(VKontakteRMetric.AUTHOR_SUBSCRIBERS.getKey(), user.getString("followers_count"));
			}
			authors.add(author);
		}
		return authors;
	}
}
