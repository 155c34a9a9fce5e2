/*
 * Sorts mixed source ids into user ids and community ids and asks the API in at most two batched
 * calls, users.get with photo_100 and then groups.getById. It merges both parsed lists into one
 * map keyed by source id. The requester and token are fixed at construction, and every call sends
 * the token's current access token.
 */
package com.calnobex.socialmedia.io.socialservices.vkontakte.parser;

import com.calnobex.socialmedia.io.data.IToken;
import com.calnobex.socialmedia.io.socialservices.vkontakte.VKontakteApiQuery;
import com.calnobex.socialmedia.io.socialservices.vkontakte.VKontakteApiRequester;
import com.calnobex.socialmedia.io.socialservices.vkontakte.VKontakteSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Reads users and communities by their source ids; a community id is its group id with a leading minus.
 */
public class VKontakteSourceGetter {

	private final VKontakteApiRequester requester;
	private final IToken token;

	public VKontakteSourceGetter(VKontakteApiRequester requester, IToken token) {
		this.requester = requester;
		this.token = token;
	}

	/**
	 * A null id throws NullPointerException. An empty id counts as a user.
	 */
	public static boolean isGroup(String sourceId) {
		return sourceId.startsWith("-");
	}

	/** @return the sources found for the ids, by source id */
	public Map<String, VKontakteSource> getSources(Collection<String> sourceIds) throws IOException, InterruptedException, JSONException {
		List<String> userIds = new ArrayList<>();
		List<String> groupIds = new ArrayList<>();
		for (String sourceId : sourceIds) {
			if (isGroup(sourceId)) {
				// The minus is dropped, so "-42" is requested as group 42. The group parser gives
				// back "-42", so map keys match the ids passed in.
				groupIds.add(sourceId.substring(1));
			} else {
				userIds.add(sourceId);
			}
		}

		List<VKontakteSource> sources = new ArrayList<>();
		// No users.get call is made when only community ids were given. An empty input sends no
		// request at all and returns an empty map.
		if (!userIds.isEmpty()) {
			sources.addAll(new VKontakteAuthorParser().parse(requester.sendRequest(new VKontakteApiQuery("users.get")
					.putParam("access_token", token.getAccessToken())
					.putParam("user_ids", String.join(",", userIds))
					.putParam("fields", "photo_100"))));
		}
		if (!groupIds.isEmpty()) {
			// If this request throws, the users already parsed are lost, since the exception
			// leaves the method.
			sources.addAll(new VKontakteGroupParser().parse(requester.sendRequest(new VKontakteApiQuery("groups.getById")
					.putParam("access_token", token.getAccessToken())
					.putParam("group_ids", String.join(",", groupIds)))));
		}

		// Keys are the ids of the returned sources, so an id the API does not answer is absent. A
		// duplicate input id is joined into the request twice but ends as one entry.
		Map<String, VKontakteSource> sourcesById = new HashMap<>();
		for (VKontakteSource source : sources) {
			sourcesById.put(source.getId(), source);
		}
		return sourcesById;
	}
}
