/*
 * Turns twitter4j direct messages and statuses into MessageResult objects for the TWITTER service
 * and rewrites the hashtags, URLs, mentions and media in their text as links. Both public builders
 * fill a new MessageResult, pass the text through expandEntities, which wraps each entity with
 * buildLink, and set a container URL built from the shared STRINGS table. Status results also get
 * reach parameters from addStatusParameters. The static initializer fills STRINGS once, before any
 * method can run, and the table is only read after that.
 */
package com.calnobex.socialmedia.io.socialservices.twitter;

import com.calnobex.socialmedia.io.data.enums.Emotion;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.ReplyStatus;
import com.calnobex.socialmedia.io.data.enums.ServiceType;
import com.calnobex.socialmedia.io.data.enums.StreamType;
import com.calnobex.socialmedia.io.data.reach.ReachType;
import com.calnobex.socialmedia.io.data.reach.metric.TwitterRMetric;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.forums.phpbb.MessageConvertUtils;

import twitter4j.DirectMessage;
import twitter4j.EntitySupport;
import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.UserMentionEntity;

public class TwitterMessageParser {
	
	/**
	 * Pieces used to build ids, container URLs, links and one parameter key. Each index is fixed
	 * by the order of the chunks in the initializer.
	 */
	private static final String[] STRINGS;
	
	static {
		String[] decoded = new String[10];
		int count = 0;
		String[] packed = {"", ""};
		// Lengths of each part's first chunk, read as char values: 20 for the first part and 9 for
		// the second.
		char[] firstChunkLengths = {'\u0014', '\t'};
		// each packed string holds encoded chunks, every chunk after the first is prefixed by its length
		for (int part = 0; part < packed.length; part++) {
			String source = packed[part];
			int chunkLength = firstChunkLengths[part];
			int pos = 0;
			// Reads a chunk, then takes the next char as the length of the following chunk. count
			// runs across both parts, so the second part's chunks follow the first part's in
			// decoded.
			while (true) {
				decoded[count++] = decode(source.substring(pos, pos + chunkLength));
				pos += chunkLength;
				if (pos >= source.length()) {
					break;
				}
				chunkLength = source.charAt(pos);
				pos++;
			}
		}
		STRINGS = decoded;
	}
	
	private static String decode(String chunk) {
		char[] chars = chunk.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			// Chooses the mask by position modulo 7, so the seven masks repeat. For example, index
			// 8 gives 8 % 7 = 1 and uses mask 112. XOR with the same masks again gives back the
			// input.
			switch (index % 7) {
				case 0:
					mask = 35;
					break;
				case 1:
					mask = 112;
					break;
				case 2:
					mask = 59;
					break;
				case 3:
					mask = 1;
					break;
				case 4:
					mask = 121;
					break;
				case 5:
					mask = 73;
					break;
				default:
					mask = 77;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}
	
	public MessageResult createDirectMessage(DirectMessage twitterMessage, boolean stream) {
		User sender = twitterMessage.getSender();
		String id = sender.getScreenName();
		String recipientId = twitterMessage.getRecipientScreenName();
		
		// The id is the STRINGS[3] prefix followed by the numeric direct-message id.
		MessageResult messageResult = new MessageResult(STRINGS[3] + twitterMessage.getId(), 
				twitterMessage.getCreatedAt());
		
		messageResult.setAccountId(id);
		messageResult.setRecipientAccountId(recipientId);
		messageResult.setRecipientName(twitterMessage.getRecipient().getName());
		
		messageResult.setServiceType(ServiceType.TWITTER);
		messageResult.setEmotion(Emotion.NEUTRAL);
		messageResult.setMessageType(MessageType.DIRECT_MESSAGE);
		messageResult.setStreamType(StreamType.DIRECT_MESSAGES);
		messageResult.setAuthor(sender.getName());
		messageResult.setAvatarUrl(sender.getBiggerProfileImageURL());
		messageResult.setText(expandEntities(twitterMessage, twitterMessage.getText()));
		
		// The order of the two screen names depends on stream. With sender a and recipient b, true
		// gives the prefix plus a/b and false gives the prefix plus b/a.
		messageResult.setContainerUrl(STRINGS[0] + (stream ? id + "/" + recipientId : recipientId + "/" + id));
		MessageConvertUtils.setContainerText(messageResult);
				
		return messageResult;
	}
	
	public MessageResult createMessageResult(Status status, String entityContent) {
		User user = status.getUser();
		String accId = user.getScreenName();
		MessageResult messageResult = new MessageResult(STRINGS[7] + accId + STRINGS[5] + status.getId(), status.getCreatedAt());
		// The text is expanded once, and the result is used for both the text and the container
		// text.
		entityContent = expandEntities(status, entityContent);
		
		messageResult.setId(String.valueOf(status.getId()));
		
		messageResult.setAccountId(accId);
		messageResult.setServiceType(ServiceType.TWITTER);
		messageResult.setEmotion(Emotion.NEUTRAL);
		messageResult.setMessageType(MessageType.TWEET);
		messageResult.setStreamType(StreamType.MY_MESSAGES);
		messageResult.setAuthor(user.getName());
		messageResult.setAvatarUrl(user.getBiggerProfileImageURL());
		messageResult.setText(entityContent);
		
		messageResult.setReplyStatus(ReplyStatus.OPEN);
		
		messageResult.setContainerUrl(STRINGS[7] + accId + STRINGS[5] + status.getId());
		messageResult.setContainerText(entityContent);
		
		addStatusParameters(messageResult, status);
		return messageResult;
	}
	
	/**
	 * Rewrites entities in a fixed order: hashtags, URLs, mentions, then media. String.replace
	 * changes every occurrence, and each pass works on the output of the pass before it. For
	 * hashtag java, each #java becomes buildLink(STRINGS[2] + java + STRINGS[6], #java).
	 */
	private String expandEntities(EntitySupport twitterMessage, String entityContent) {
		for (HashtagEntity hashtag : twitterMessage.getHashtagEntities()) {
			String text = hashtag.getText();
			String hashtagText = '#' + text;
			entityContent = entityContent.replace(hashtagText, buildLink(STRINGS[2] + text + STRINGS[6], hashtagText));
		}
		
		for (URLEntity urlEntity : twitterMessage.getURLEntities()) {
			// The URL as it appears in the text is replaced by a link to the expanded URL, and the
			// display URL is shown as the link text.
			entityContent = entityContent.replace(urlEntity.getURL(), buildLink(urlEntity.getExpandedURL(), urlEntity.getDisplayURL()));
		}
		
		for (UserMentionEntity mentionEntity : twitterMessage.getUserMentionEntities()) {
			String screenName = mentionEntity.getScreenName();
			String shortView = '@' + screenName;
			entityContent = entityContent.replace(shortView, buildLink(STRINGS[0] + screenName, shortView));
		}
		
		for (MediaEntity mediaEntity :  twitterMessage.getMediaEntities()) {
			String mediaUrl = mediaEntity.getMediaURL();
			entityContent = entityContent.replace(mediaEntity.getURL(), buildLink(mediaUrl, mediaUrl));
		}
		
		return entityContent;
	}
	
	private void addStatusParameters(MessageResult messageResult, Status twitterMesssage) {
		messageResult.putAdditionalParameter(STRINGS[9], ReachType.TWEET.getKey());

		int favoritesCount = twitterMesssage.getFavoriteCount();
		
		// A retweet can report zero favorites of its own. In that case the original tweet's count
		// is used, so 0 on the retweet with 5 on the original stores 5.
		if (favoritesCount == 0 && twitterMesssage.isRetweet()) {
			Status originalTweet = twitterMesssage.getRetweetedStatus();
			favoritesCount = originalTweet.getFavoriteCount();
		}
		
		messageResult.putAdditionalParameter(TwitterRMetric.FAVORITES.getKey(), String.valueOf(favoritesCount));
		messageResult.putAdditionalParameter(TwitterRMetric.RETWEETS.getKey(), String.valueOf(twitterMesssage.getRetweetCount()));
		messageResult.putAdditionalParameter(TwitterRMetric.AUTHOR_FOLLOWERS.getKey(), String.valueOf(twitterMesssage.getUser().getFollowersCount()));
	}
	
	private static String buildLink(String url, String text) {
		// Puts the url between STRINGS[8] and STRINGS[1], then the text between STRINGS[1] and
		// STRINGS[4].
		return STRINGS[8] + url + STRINGS[1] + text + STRINGS[4] ;
	}
}
