/*
 * Converts VK API post JSON into MessageResult objects and gives subclasses shared helpers for
 * that job. Every JSON key, prefix and separator is looked up by index in a string table that is
 * built once when the class loads. createPostMessage fills the base fields and then calls
 * parseRepostedMessage and parseMetrics. parseRepostedMessage and parseAttachments call each other
 * down through nested reposts, and parseMessageText adds each nested text to the message.
 * findSource matches a source id against raw user or group objects.
 */
package com.calnobex.socialmedia.io.socialservices.vkontakte.parser;

import com.calnobex.commons.util.HtmlUtils;
import com.calnobex.commons.util.StringUtil;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.ReplyStatus;
import com.calnobex.socialmedia.io.data.enums.ServiceType;
import com.calnobex.socialmedia.io.data.enums.StreamType;
import com.calnobex.socialmedia.io.data.reach.ReachType;
import com.calnobex.socialmedia.io.data.reach.metric.VKontakteRMetric;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.vkontakte.VKontakteAuthor;
import com.calnobex.socialmedia.io.socialservices.vkontakte.VKontakteGroup;
import com.calnobex.socialmedia.io.socialservices.vkontakte.VKontakteSource;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractVKontakteMessageParser implements VKontakteApiResultParser<MessageResult> {

	/**
	 * Changing an index anywhere below changes which JSON field is read or which text is joined
	 * in.
	 */
	private static final String[] STRINGS = decodeStrings();

	/**
	 * PHOTO_TYPE, LINK_TYPE and VIDEO_TYPE are each used as the key of an attachment's sub-object,
	 * and also as both key and value of the parameter that marks that kind of content.
	 */
	public static final String LINK_TYPE = STRINGS[12];
	public static final String LINK_URL_KEY = STRINGS[30];
	public static final String LINK_TITLE_KEY = STRINGS[4];
	public static final String LINK_DESCRIPTION_KEY = STRINGS[58];
	public static final String LINK_IMAGE_KEY = STRINGS[41];
	public static final String PHOTO_TYPE = STRINGS[42];
	public static final String PHOTO_IMAGE_KEY = STRINGS[16];
	public static final String VIDEO_TYPE = STRINGS[7];
	public static final String VIDEO_IMAGE_KEY = STRINGS[13];
	public static final String VIDEO_TITLE_KEY = STRINGS[36];
	public static final String VIDEO_URL_KEY = STRINGS[44];
	@Deprecated
	public static final String OWNER_ID = STRINGS[43];

	/**
	 * This is static, so all parser instances share one count; parseMetrics raises it only while
	 * MessageResult.debugFlag is set.
	 */
	public static int debugCounter;

	// The string table is kept as masked, length-prefixed entries split over two blocks.
	private static String[] decodeStrings() {
		// The second block is written starting at the slot count returned for the first block.
		String[] strings = new String[61];
		int count = decodeBlock("", 2, strings, 0);
		decodeBlock("", 8, strings, count);
		return strings;
	}

	// Reads entries until the block ends; every entry after the first is preceded by its length.
	private static int decodeBlock(String block, int firstLength, String[] strings, int count) {
		int length = block.length();
		int entryLength = firstLength;
		int position = 0;
		while (true) {
			strings[count++] = unmask(block.substring(position, position + entryLength));
			position += entryLength;
			if (position >= length) {
				return count;
			}
			// The length is the raw char code, so a char with code 3 makes the next three chars
			// one entry.
			entryLength = block.charAt(position);
			position++;
		}
	}

	private static String unmask(String entry) {
		char[] chars = entry.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// XOR with the same cycle undoes itself, and the cycle restarts at index 0 for each
			// entry.
			chars[i] = (char) (chars[i] ^ maskAt(i));
		}
		// Interning makes each constant the same object as any equal interned string.
		return new String(chars).intern();
	}

	private static int maskAt(int index) {
		// The mask repeats every seven chars, so index 7 gets the same value as index 0.
		switch (index % 7) {
			case 0:
				return 123;
			case 1:
				return 38;
			case 2:
				return 51;
			case 3:
				return 36;
			case 4:
				return 97;
			case 5:
				return 32;
			default:
				return 72;
		}
	}

	private void parseMessageText(JSONObject jsonObject, MessageResult message) throws JSONException {
		
		// Text found in a nested object is added to any text already on the message, joined by the
		// table separator, so the outer text stays first.
		if( jsonObject.has(STRINGS[1]) ) {
			String text = jsonObject.getString(STRINGS[32]);
			if(!StringUtil.isEmpty(text)) {
				text = formatText(text);
				if(StringUtil.isEmpty(message.getText())) {
					message.setText(text);
				} else {
					message.setText(message.getText() + STRINGS[48] + text);
				}
			}
			// This runs even when the nested text was empty, but only if no container text exists
			// yet, so the first container text set is kept.
			if(StringUtil.isEmpty(message.getContainerText())) {
				message.setContainerText(formatText(text));
			}
		}
	}

	protected String joinWithTag(String tag, String text) {
		// The empty literal adds nothing, so the result is prefix, tag and text joined in that
		// order.
		return STRINGS[20] + tag + "" + text;
	}

	protected String joinWithSeparator(String firstString, String secondString, String thirdString) {
		return joinPrefixed(firstString, secondString) + STRINGS[6] + thirdString;
	}

	protected String joinPrefixed(String prefix, String text) {
		return STRINGS[27] + prefix + "" + text;
	}

	protected String formatText(String text) {
		// The table entry is used as a regular expression, not as plain text.
		text = text.replaceAll(STRINGS[10], STRINGS[22]);
		text = HtmlUtils.wrapPlainLinks(text);
		return text;
	}

	// a post (of a wall or a news feed) that opens its own container, with its reposted content and reach
	protected MessageResult createPostMessage(JSONObject post, String ownerId, String postId, VKontakteSource author, StreamType streamType) throws JSONException {
		// The same joined id serves as both the message URL and the container URL.
		String url = joinPrefixed(ownerId, postId);
		// The API date is in seconds and Date takes milliseconds, so 1000 becomes 1,000,000.
		MessageResult message = new MessageResult(url, new Date(post.getLong("date") * 1000));
		message.setFirstMessageOfContainer(true);
		message.setId(postId);
		message.setParentId(ownerId);
		String text = formatText(post.getString("text"));
		message.setText(text);
		message.setContainerText(text);
		message.setContainerUrl(url);
		message.setAccountId(author.getId());
		message.setAuthor(author.getName());
		message.setAvatarUrl(author.getAvatarUrl());
		message.setReplyStatus(ReplyStatus.OPEN);
		message.setServiceType(ServiceType.VKONTAKTE);
		message.setMessageType(MessageType.VK_MESSAGE);
		message.setStreamType(streamType);

		// Container text is already set from the post by this point, so attachments and reposts
		// parsed here can add to the text but cannot replace the container text.
		parseRepostedMessage(post, message);
		parseMetrics(post, message);
		return message;
	}

	protected VKontakteSource findSource(String sourceId, List<JSONObject> rawAuthors, List<JSONObject> rawGroups) throws JSONException {
		try {
			// Whether the id names a group decides both which list is searched and how the id is
			// compared.
			for (JSONObject rawAuthor : VKontakteSourceGetter.isGroup(sourceId) ? rawGroups : rawAuthors) {
				String paramName = STRINGS[0];
				String rawId = sourceId;
				if (VKontakteSourceGetter.isGroup(sourceId)) {
					// Group ids lose their first char before comparison, so an id of n chars is
					// matched against the last n-1.
					rawId = sourceId.substring(1);
				}
				if (rawAuthor.getString(paramName).equals(rawId)) {
					if (VKontakteSourceGetter.isGroup(sourceId)) {
						String name = rawAuthor.getString(STRINGS[39]);
						String screenname = rawAuthor.getString(STRINGS[28]);
						return new VKontakteGroup(sourceId, name, screenname);
					}
					String firstName = rawAuthor.getString(STRINGS[47]);
					String lastName = rawAuthor.getString(STRINGS[53]);
					String userId = rawAuthor.getString(STRINGS[35]);
					return new VKontakteAuthor(sourceId, firstName, lastName, userId);
				}
			}
		} catch (JSONException e) {
			// The JSON error is rethrown unchanged, so a missing field in any object searched
			// before a match aborts the whole lookup.
			throw e;
		}
		// A null result means no raw object matched.
		return null;

	}

	protected void parseMetrics(JSONObject post, MessageResult message) throws JSONException {
		
		// The reach type is picked from the account id set earlier by createPostMessage.
		if(VKontakteSourceGetter.isGroup(message.getAccountId())) {
			message.putAdditionalParameter(STRINGS[9], ReachType.VK_GROUP.getKey());
		} else {
			message.putAdditionalParameter(STRINGS[46], ReachType.VK_PERSON.getKey());
		}
		
		// getJSONObject throws when a sub-object is missing, so a post lacking any of these three
		// count objects fails to parse.
		message.putAdditionalParameter(VKontakteRMetric.COMMENTS.getKey(), post.getJSONObject(STRINGS[15]).getString(STRINGS[38]));
		message.putAdditionalParameter(VKontakteRMetric.LIKES.getKey(), post.getJSONObject(STRINGS[2]).getString(STRINGS[11]));
		message.putAdditionalParameter(VKontakteRMetric.SHARES.getKey(), post.getJSONObject(STRINGS[25]).getString(STRINGS[11]));
		if (MessageResult.debugFlag) {
			debugCounter++;
		}
	}

	private void parseAttachments(JSONObject jsonObject, MessageResult message) throws JSONException {
		
		int photoCount = 0;
		// The set and the counter are local to each call, so numbering restarts at 1 in every
		// call, nested ones included.
		Set<Integer> photoIds = new HashSet<>();

		
		JSONArray attachments = jsonObject.getJSONArray(STRINGS[18]);
		
		int index = 0;
		try {
			while (index < attachments.length()) {
				JSONObject attachment = attachments.getJSONObject(index);
				String type = attachment.getString(STRINGS[37]);

				// The type checks are separate ifs, so an attachment type that matches none of
				// them is skipped.
				if (type.equals(STRINGS[50])) {
					JSONObject repostJsonObject = attachment.getJSONObject(STRINGS[8]);
					// The nested object is parsed for its own attachments and reposts first, and
					// only then is its text added.
					parseRepostedMessage(repostJsonObject, message);
					parseMessageText(repostJsonObject, message);
				}
				if (type.equals(STRINGS[24])) {
					JSONObject photoJsonObject = attachment.getJSONObject(PHOTO_TYPE);
					int photoId = photoJsonObject.getInt(STRINGS[51]);

					// Repeated photo ids are dropped: ids 5, 5, 9 produce suffixes 1 and 2 with no
					// gap.
					if (photoIds.add(photoId)) {
						message.putAdditionalParameter(PHOTO_TYPE, PHOTO_TYPE);
						String photoImageMed = photoJsonObject.getString(STRINGS[21]);
						message.putAdditionalParameter(STRINGS[19] + ++photoCount, photoImageMed);
						// The first photo or video reached fills the container text, but only when
						// no text has set it yet.
						if (StringUtil.isEmpty(message.getContainerText())) {
							message.setContainerText(HtmlUtils.wrapPlainLinks(photoImageMed));
						}
					}
				}
				if (type.equals(STRINGS[54])) {
					JSONObject linkJsonObject = attachment.getJSONObject(LINK_TYPE);
					try {
						// Link fields are recorded only when this key is present, and the JSON
						// error is then rethrown unchanged.
						if (linkJsonObject.has(STRINGS[49])) {
							message.putAdditionalParameter(LINK_TYPE, LINK_TYPE);
							message.putAdditionalParameter(STRINGS[29], linkJsonObject.getString(STRINGS[23]));
							message.putAdditionalParameter(STRINGS[17], linkJsonObject.getString(STRINGS[57]));
							message.putAdditionalParameter(STRINGS[52], linkJsonObject.getString(STRINGS[3]));
							message.putAdditionalParameter(STRINGS[45], linkJsonObject.getString(STRINGS[56]));
						}
					} catch (JSONException e) {
						throw e;
					}
				}
				if (type.equals(STRINGS[14])) {
					JSONObject videoJsonObject = attachment.getJSONObject(VIDEO_TYPE);
					message.putAdditionalParameter(VIDEO_TYPE, VIDEO_TYPE);
					message.putAdditionalParameter(STRINGS[55], videoJsonObject.getString(STRINGS[5]));
					message.putAdditionalParameter(STRINGS[33], videoJsonObject.getString(STRINGS[40]));
					// The video URL is the tag-joined pair of two video fields, and the same value
					// can also become container text.
					String videoUrl = joinWithTag(videoJsonObject.getString(STRINGS[59]), videoJsonObject.getString(STRINGS[0]));
					message.putAdditionalParameter(STRINGS[60], videoUrl);
					if (StringUtil.isEmpty(message.getContainerText())) {
						message.setContainerText(HtmlUtils.wrapPlainLinks(videoUrl));
					}
				}
				index++;
			}
		} catch (JSONException e) {
			throw e;
		}
	}

	protected void parseRepostedMessage(JSONObject jsonObject, MessageResult message) throws JSONException {
		
		// This method and parseAttachments call each other, so the recursion goes as deep as the
		// reposts are nested in the JSON.
		if (jsonObject.has(STRINGS[26])) {
			parseAttachments(jsonObject, message);
		}

		if (jsonObject.has(STRINGS[31])) {
			// Only the first element of the array is read, and an empty array makes getJSONObject
			// throw.
			JSONObject repostObject = jsonObject.getJSONArray(STRINGS[34]).getJSONObject(0);
			try {
				parseMessageText(repostObject, message);
				if (repostObject.has(STRINGS[18])) {
					parseAttachments(repostObject, message);
				}
			} catch (JSONException e) {
				throw e;
			}
		}
	}
}
