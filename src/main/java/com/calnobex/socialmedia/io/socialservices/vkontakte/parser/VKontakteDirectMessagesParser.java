/*
 * Turns a messages.get page, or a single message, into direct-message results. The own account and
 * every companion are resolved with one VKontakteSourceGetter call per batch. The out flag decides
 * who is the author and who is the recipient. parse passes each page to the optional callback
 * before returning it.
 */
package com.calnobex.socialmedia.io.socialservices.vkontakte.parser;

import com.calnobex.commons.util.JSONUtil;
import com.calnobex.socialmedia.io.data.IToken;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.ServiceType;
import com.calnobex.socialmedia.io.data.enums.StreamType;
import com.calnobex.socialmedia.io.messagefinder.AppendMessagesCallback;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.vkontakte.VKontakteApiRequester;
import com.calnobex.socialmedia.io.socialservices.vkontakte.VKontakteSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses direct messages (a page of messages.get or one message of messages.getById) of the own account;
 * each parsed page goes to the callback, if there is one.
 */
public class VKontakteDirectMessagesParser extends AbstractVKontakteMessageParser {

	/**
	 * Built from the requester and the token, and asked once per createMessages call for all ids
	 * at once.
	 */
	private final VKontakteSourceGetter sourceGetter;
	private final String ownAccountId;
	@Nullable
	private final AppendMessagesCallback callback;

	public VKontakteDirectMessagesParser(VKontakteApiRequester requester, IToken token, String ownAccountId, @Nullable AppendMessagesCallback callback) {
		this.sourceGetter = new VKontakteSourceGetter(requester, token);
		this.ownAccountId = ownAccountId;
		this.callback = callback;
	}

	@Override
	public List<MessageResult> parse(JSONObject json) throws JSONException, IOException, InterruptedException {
		List<MessageResult> messages = createMessages(
				JSONUtil.convertJsonArrayToJsonObjectList(json.getJSONObject("response").getJSONArray("items")));
		// With no callback the messages are only returned.
		if (callback != null) {
			callback.appendMessages(messages);
		}
		return messages;
	}

	public MessageResult getMessage(JSONObject item) throws JSONException, IOException, InterruptedException {
		// Wraps the item in a one-element list so it goes through the same source resolution. The
		// callback is never called on this path.
		return createMessages(Collections.singletonList(item)).get(0);
	}

	private List<MessageResult> createMessages(List<JSONObject> items) throws JSONException, IOException, InterruptedException {
		Set<String> sourceIds = new HashSet<>();
		// The own id is always requested, so the own source is known even when no message is
		// outgoing. The set merges repeated companions, so 10 messages with 2 companions request 3
		// ids.
		sourceIds.add(ownAccountId);
		for (JSONObject item : items) {
			sourceIds.add(item.getString("user_id"));
		}
		Map<String, VKontakteSource> sources = sourceGetter.getSources(sourceIds);

		List<MessageResult> messages = new ArrayList<>();
		for (JSONObject item : items) {
			VKontakteSource companion = sources.get(item.getString("user_id"));
			VKontakteSource own = sources.get(ownAccountId);
			// out == 1 marks a message sent by the own account. Any other value counts as
			// incoming.
			boolean outgoing = item.getInt("out") == 1;
			VKontakteSource author = outgoing ? own : companion;
			VKontakteSource recipient = outgoing ? companion : own;

			// the message id stands for the url: it is what tells one message from another
			String id = item.getString("id");
			// The date arrives in seconds and is scaled to milliseconds, so 60 becomes 60000.
			MessageResult message = new MessageResult(id, new Date(item.getLong("date") * 1000));
			message.setId(id);
			String text = formatText(item.getString("body"));
			message.setText(text);
			message.setContainerText(text);
			message.setAccountId(author.getId());
			message.setAuthor(author.getName());
			message.setAvatarUrl(author.getAvatarUrl());
			message.setRecipientAccountId(recipient.getId());
			message.setRecipientName(recipient.getName());
			message.setRecipientAvatarUrl(recipient.getAvatarUrl());
			message.setServiceType(ServiceType.VKONTAKTE);
			message.setMessageType(MessageType.DIRECT_MESSAGE);
			message.setStreamType(StreamType.DIRECT_MESSAGES);

			// Reposted content is added by the inherited parseRepostedMessage after the base
			// fields are set.
			parseRepostedMessage(item, message);
			messages.add(message);
		}
		return messages;
	}
}
