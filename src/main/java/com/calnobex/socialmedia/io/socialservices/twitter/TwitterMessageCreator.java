/*
 * Turns a reply to a Twitter message into a direct-message MessageResult; creating plain messages
 * and comments is not supported and throws UnsupportedOperationException. createDirectMessage
 * fills the result from the sending account and the author of the message being answered, then
 * passes it to addContainerInfo. That step builds a container URL from the class-load-time
 * constant baseUrl and the two account ids, then sets container text through MessageConvertUtils.
 * The public static TweetFormatter.flag is shared state read here.
 */
package com.calnobex.socialmedia.io.socialservices.twitter;

import com.calnobex.commons.util.BinaryFile;
import com.calnobex.socialmedia.io.data.IAccount;
import com.calnobex.socialmedia.io.data.IMessage;
import com.calnobex.socialmedia.io.data.enums.Emotion;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.ServiceType;
import com.calnobex.socialmedia.io.data.enums.StreamType;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.MessageCreator;
import com.calnobex.socialmedia.io.socialservices.forums.phpbb.MessageConvertUtils;

import java.util.Collections;
import java.util.Date;

public class TwitterMessageCreator implements MessageCreator {
	@Override
	@Deprecated
	public MessageResult createMessage(IAccount account, String text, Emotion emotion,
									   String id, MessageType messageType, StreamType streamType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public MessageResult createDirectMessage(IAccount account, IMessage message, String text,
											 Emotion emotion, String id) {
		// The result takes the caller's id and is stamped with the current time at creation, not
		// any time from the original message.
		MessageResult mr = new MessageResult(id, new Date());
		mr.setAccountId(account.getAccountId());
		mr.setAuthor(account.getName());
		BinaryFile binaryFile = account.getAvatar();
		try {
			// Accounts without an avatar leave the avatar URL unset rather than failing.
			if (binaryFile != null) {
				mr.setAvatarUrl(binaryFile.getFileName());
			}
		} catch (UnsupportedOperationException e) {
			throw e;
		}
		// The recipient is the author of the message being answered, and it must be set before
		// addContainerInfo runs because the container URL is built from it.
		mr.setRecipientAccountId(message.getAuthor().getAccountId());
		mr.setText(text);
		mr.setEmotion(emotion);
		mr.setMessageType(MessageType.DIRECT_MESSAGE);
		mr.setStreamType(StreamType.DIRECT_MESSAGES);
		mr.setServiceType(ServiceType.TWITTER);
		addContainerInfo(Collections.singletonList(mr));
		return mr;
	}

	/**
	 * Set once in the static initializer below and used as the prefix of every container URL.
	 */
	private static final String baseUrl;

	// Decodes the obfuscated base URL constant.
	static {
		char[] chars = "".toCharArray();
		int charCount = chars.length;
		int index = 0;
		int limit = charCount;
		char[] buffer = chars;
		int ready;
		if (charCount <= 1) {
			ready = 0;
		} else {
			ready = 1;
		}
		while (true) {
			if (ready == 0) {
				char[] target = buffer;
				int position = index;
				while (true) {
					char ch = target[position];
					int key;
					switch (index % 7) {
						case 0:
							key = 1;
							break;
						case 1:
							key = 86;
							break;
						case 2:
							key = 98;
							break;
						case 3:
							key = 23;
							break;
						case 4:
							key = 34;
							break;
						case 5:
							key = 118;
							break;
						default:
							key = 18;
							break;
					}
					target[position] = (char) (ch ^ key);
					index++;
					if (limit != 0) {
						break;
					}
					target = buffer;
					position = limit;
				}
				ready = 1;
				continue;
			}
			if (limit <= index) {
				baseUrl = new String(buffer).intern();
				break;
			}
			ready = 0;
		}
	}

	@Override
	@Deprecated
	public MessageResult createComment(IAccount account, IMessage parentMessage, String comment, Emotion likeEmotion, String id) {
		throw new UnsupportedOperationException();
	}

	/**
	 * When TweetFormatter.flag is true, the loop stops after the first result, so only that one
	 * gets container info.
	 */
	private static void addContainerInfo(Iterable<MessageResult> results) {
		boolean skipFlag = TweetFormatter.flag;
		for (MessageResult messageResult : results) {
			String accountId = messageResult.getAccountId();
			String targetAccountId = messageResult.getRecipientAccountId();
			// For account id a1 and recipient id b2, the URL is baseUrl followed by a1/b2.
			messageResult.setContainerUrl(baseUrl + accountId + '/' + targetAccountId);
			MessageConvertUtils.setContainerText(messageResult);
			if (skipFlag) break;
		}
	}
}
