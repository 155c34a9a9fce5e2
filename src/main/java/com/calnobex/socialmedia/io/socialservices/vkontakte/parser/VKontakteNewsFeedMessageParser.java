package com.calnobex.socialmedia.io.socialservices.vkontakte.parser;

import com.calnobex.commons.util.JSONUtil;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.ReplyStatus;
import com.calnobex.socialmedia.io.data.enums.ServiceType;
import com.calnobex.socialmedia.io.data.enums.StreamType;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.vkontakte.VKontakteSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a page of a newsfeed.get response (posts with the profiles and communities that wrote them)
 * into the feed messages of the account.
 */
public class VKontakteNewsFeedMessageParser extends AbstractVKontakteMessageParser {

	private final String accountId;

	public VKontakteNewsFeedMessageParser(String accountId) {
		this.accountId = accountId;
	}

	@Override
	public List<MessageResult> parse(JSONObject json) throws JSONException {
		List<MessageResult> messages = new ArrayList<>();

		JSONObject response = json.getJSONObject("response");
		List<JSONObject> profiles = JSONUtil.convertJsonArrayToJsonObjectList(response.getJSONArray("profiles"));
		List<JSONObject> groups = JSONUtil.convertJsonArrayToJsonObjectList(response.getJSONArray("groups"));

		for (JSONObject item : JSONUtil.convertJsonArrayToJsonObjectList(response.getJSONArray("items"))) {
			String sourceId = item.getString("source_id");
			VKontakteSource source = findSource(sourceId, profiles, groups);
			if (source == null) {
				continue;
			}
			String postId = item.getString("post_id");
			String url = joinPrefixed(sourceId, postId);

			MessageResult message = new MessageResult(url, new Date(item.getLong("date") * 1000));
			message.setFirstMessageOfContainer(true);
			message.setId(postId);
			message.setParentId(sourceId);
			String text = formatText(item.getString("text"));
			message.setText(text);
			message.setContainerText(text);
			message.setContainerUrl(url);
			message.setAccountId(source.getId());
			message.setAuthor(source.getName());
			message.setAvatarUrl(source.getAvatarUrl());
			message.setRecipientAccountId(accountId);
			message.setReplyStatus(ReplyStatus.OPEN);
			message.setServiceType(ServiceType.VKONTAKTE);
			message.setMessageType(MessageType.VK_MESSAGE);
			message.setStreamType(StreamType.VKONTAKTE_FEED);

			parseRepostedMessage(item, message);
			parseMetrics(item, message);

			messages.add(message);
		}
		return messages;
	}
}
