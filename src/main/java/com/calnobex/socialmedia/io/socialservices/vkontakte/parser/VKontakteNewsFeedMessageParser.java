/*
 * Reads one newsfeed.get page. Each item's source is looked up in the profiles and groups sent in
 * the same response, a feed post is built with the inherited createPostMessage, and the account is
 * set as the recipient.
 */
package com.calnobex.socialmedia.io.socialservices.vkontakte.parser;

import com.calnobex.commons.util.JSONUtil;
import com.calnobex.socialmedia.io.data.enums.StreamType;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.vkontakte.VKontakteSource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a page of a newsfeed.get response (posts with the profiles and communities that wrote them)
 * into the feed messages of the account.
 */
public class VKontakteNewsFeedMessageParser extends AbstractVKontakteMessageParser {

	/**
	 * The account whose feed is read. It becomes the recipient of every message.
	 */
	private final String accountId;

	public VKontakteNewsFeedMessageParser(String accountId) {
		this.accountId = accountId;
	}

	@Override
	public List<MessageResult> parse(JSONObject json) throws JSONException {
		List<MessageResult> messages = new ArrayList<>();

		JSONObject response = json.getJSONObject("response");
		// The profiles and groups arrays are both required, and a missing one throws
		// JSONException.
		List<JSONObject> profiles = JSONUtil.convertJsonArrayToJsonObjectList(response.getJSONArray("profiles"));
		List<JSONObject> groups = JSONUtil.convertJsonArrayToJsonObjectList(response.getJSONArray("groups"));

		for (JSONObject item : JSONUtil.convertJsonArrayToJsonObjectList(response.getJSONArray("items"))) {
			String sourceId = item.getString("source_id");
			VKontakteSource source = findSource(sourceId, profiles, groups);
			// Items whose source is in neither list are skipped rather than failing the page.
			if (source == null) {
				continue;
			}
			// The post id comes from the item, and the stream type is always VKONTAKTE_FEED.
			MessageResult message = createPostMessage(item, sourceId, item.getString("post_id"), source, StreamType.VKONTAKTE_FEED);
			message.setRecipientAccountId(accountId);
			messages.add(message);
		}
		return messages;
	}
}
