package com.calnobex.socialmedia.io.socialservices.facebook;

import com.calnobex.commons.io.pagereader.api.IPageReadersSettings;
import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.io.pagereader.api.proxy.ProxySettings;
import com.calnobex.commons.util.BinaryFile;
import com.calnobex.commons.util.IStoredCredential;
import com.calnobex.commons.util.StringURLUtil;
import com.calnobex.commons.util.StringUtil;
import com.calnobex.socialmedia.io.data.IAccount;
import com.calnobex.socialmedia.io.data.IMessage;
import com.calnobex.socialmedia.io.data.IToken;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.ServiceType;
import com.calnobex.socialmedia.io.data.enums.StreamType;
import com.calnobex.socialmedia.io.messagefinder.AppendMessagesCallback;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.AccountCredential;
import com.calnobex.socialmedia.io.socialservices.AccountData;
import com.calnobex.socialmedia.io.socialservices.LikeApi;
import com.calnobex.socialmedia.io.socialservices.PagesApi;
import com.calnobex.socialmedia.io.socialservices.UserMentionApi;
import com.calnobex.socialmedia.io.socialservices.exception.AccessTokenNotSpecifiedException;
import com.calnobex.socialmedia.io.socialservices.exception.RequestsLimitReachedException;
import com.calnobex.socialmedia.io.socialservices.exception.TokenAccountException;
import com.calnobex.socialmedia.io.socialservices.facebook.api.AccountToAccountDataConverter;
import com.calnobex.socialmedia.io.socialservices.facebook.api.CommentToMessageConverter;
import com.calnobex.socialmedia.io.socialservices.facebook.api.FacebookHttpClient;
import com.calnobex.socialmedia.io.socialservices.facebook.api.PostToMessageConverter;
import com.calnobex.socialmedia.io.socialservices.facebook.api.UserToUserInfoConverter;
import com.calnobex.socialmedia.io.socialservices.facebook.reach.api.PageReachDataApiParser;
import com.calnobex.socialmedia.io.socialservices.facebook.reach.api.PersonReachDataApiParser;
import com.calnobex.socialmedia.io.socialservices.impl.SocialNetworkApiImp;
import com.calnobex.socialmedia.io.utils.MentionPersona;

import facebook4j.Comment;
import facebook4j.CommentUpdate;
import facebook4j.Facebook;
import facebook4j.FacebookException;
import facebook4j.FacebookFactory;
import facebook4j.Friend;
import facebook4j.Media;
import facebook4j.PagableList;
import facebook4j.PhotoUpdate;
import facebook4j.Place;
import facebook4j.Post;
import facebook4j.PostUpdate;
import facebook4j.Reading;
import facebook4j.ResponseList;
import facebook4j.User;
import facebook4j.auth.AccessToken;
import facebook4j.conf.Configuration;
import facebook4j.conf.ConfigurationBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * Facebook api implementation
 */
public class FacebookApi 
	extends SocialNetworkApiImp
	implements PagesApi, LikeApi, UserMentionApi
{
	static {
		String[] decoded = new String[20];
		int count = decodeChunks("", '\u000e', FacebookApi::stringMask, decoded, 0);
		decodeChunks("", '\u001a', FacebookApi::stringMask, decoded, count);
		strings = decoded;
		permissions = new String[]{decoded[16], decoded[7], decoded[0], decoded[13], decoded[10], decoded[2]};
		System.setProperty(decoded[12], FacebookHttpClient.class.getName());
	}

	private static final String[] strings;
	private IStoredCredential credential;

	public FacebookApi(PageReader pageReader, IStoredCredential credential) {
		super(ServiceType.FACEBOOK, pageReader, new FacebookMessageCreator());
		this.credential = credential;
	}

	/**
	 * Decodes a text made of chunks, each chunk after the first preceded by a char holding its length,
	 * and stores the decoded chunks into target starting at offset.
	 */
	private static int decodeChunks(String encoded, char chunkLength, IntUnaryOperator mask, String[] target, int offset) {
		int index = 0;
		while(true) {
			char[] chars = encoded.substring(index, index + chunkLength).toCharArray();
			for(int i = 0; i < chars.length; i++) {
				chars[i] = (char)(chars[i] ^ mask.applyAsInt(i));
			}
			target[offset++] = new String(chars).intern();
			index += chunkLength;
			if(index >= encoded.length()) return offset;
			chunkLength = encoded.charAt(index);
			index++;
		}
	}

	private static int stringMask(int index) {
		switch(index % 7) {
			case 0:
				return 64;
			case 1:
				return 119;
			case 2:
				return 120;
			case 3:
				return 18;
			case 4:
				return 127;
			case 5:
				return 110;
			default:
				return 54;
		}
	}

	@Override
	public AccountCredential checkCredentials(IAccount account, Date date) throws InterruptedException, IOException {
		return new AccountCredential(true);
	}

	@Override
	public List<AccountData> getPages(IAccount account, Date date) throws IOException, InterruptedException {
		try {
			List<AccountData> pages = new ArrayList<AccountData>();
			Facebook facebook = createFacebook(account);
			Reading reading = new Reading().fields(strings[8]);
			User user = facebook.getMe(reading);
			if(user.getName() != null) pages.add(new AccountData(user.getId(),
				user.getName(), false));
			ResponseList<facebook4j.Account> accounts = facebook.accounts().getAccounts();
			while(true) {
				pages.addAll(accounts.stream()
					.map(new AccountToAccountDataConverter()).collect(Collectors.toList()));
				if(accounts.getPaging() == null) break;
				accounts = facebook.fetchNext(accounts.getPaging());
				if(accounts == null) break;
			}
			return pages;
		} catch(FacebookException e) {
			throw convertException(e);
		}
	}

	@Override
	public Map<String, Object> getMyInfo(IAccount account, Date date) throws IOException, InterruptedException {
		try {
			Facebook facebook = createFacebook(account);
			Reading reading = new Reading().fields(strings[6]);
			if(!account.isPageAccount()) reading.fields(strings[1]);
			User user = facebook.getMe(reading);
			return new UserToUserInfoConverter().apply(user);
		} catch(FacebookException e) {
			throw convertException(e);
		}
	}

	@Override
	public void readSocialMessages(IAccount account, StreamType streamType, Date minLastMessageDate,
		Date maxLastMessageDate, AppendMessagesCallback messagesCallback) 
		throws IOException, InterruptedException
	{
		try {
			Facebook facebook = createFacebook(account);
			Reading reading = new Reading().fields(strings[11]);
			if(minLastMessageDate != null) reading.since(minLastMessageDate);
			if(maxLastMessageDate != null) reading.until(maxLastMessageDate);
			ResponseList<Post> responseList = facebook.getFeed(reading);
			PersonReachDataApiParser userReachProvider = new PersonReachDataApiParser(facebook);
			PageReachDataApiParser pageReachProvider = new PageReachDataApiParser(facebook);
			while(true) {
				List<MessageResult> messages = new ArrayList<MessageResult>();
				for(Post post : responseList) {
					if(!new PostFilter().test(post)) continue;
					MessageResult message = new PostToMessageConverter(userReachProvider,
						pageReachProvider, account.getAccountId(), account.isPageAccount()).apply(post);
					messages.add(message);
					PagableList<Comment> comments = post.getComments();
					while(true) {
						messages.addAll(comments.stream().filter(new CommentFilter()).map(
							new CommentToMessageConverter(account.getAccountId(), message.getUrl(),
							message.isCanFavorite())).collect(Collectors.toList()));
						if(comments.getPaging() == null) break;
						comments = facebook.fetchNext(comments.getPaging());
						if(comments == null) break;
					}
				}
				messagesCallback.appendMessages(messages);
				if(responseList.getPaging() == null) break;
				responseList = facebook.fetchNext(responseList.getPaging());
				if(responseList == null) break;
			}
		} catch(FacebookException e) {
			throw convertException(e);
		}
	}

	@Override
	public void likeMessage(IAccount account, IMessage message, Date date) throws IOException, InterruptedException {
		try {
			Facebook facebook = createFacebook(account);
			facebook.likePost(getGraphId(message));
		} catch(FacebookException e) {
			throw convertException(e);
		}
	}

	@Override
	public void dislikeMessage(IAccount account, IMessage message, Date date) throws IOException, InterruptedException {
		try {
			Facebook facebook = createFacebook(account);
			facebook.unlikePost(getGraphId(message));
		} catch(FacebookException e) {
			throw convertException(e);
		}
	}

	@Override
	public MessageResult addComment(IAccount account, IMessage parentMessage, String commentText, BinaryFile image, Date date)
		throws IOException, InterruptedException 
	{
		try {
			Facebook facebook = createFacebook(account);
			String answerId = image == null ? facebook.commentPost(getGraphId(parentMessage), commentText) :
				facebook.commentPost(getGraphId(parentMessage), new CommentUpdate().message(commentText)
					.source(new Media(image.getFileName(), new ByteArrayInputStream(image.getData()))));
			return createComment(account, parentMessage, commentText, FacebookUtil.createCommentUrl(answerId));
		} catch(FacebookException e) {
			throw convertException(e);
		}
	}

	@Override
	public MessageResult sendDirectMessage(IAccount account, IMessage parentMessage, String directMessage, Date date)
		throws IOException, InterruptedException 
	{
		try {
			Facebook facebook = createFacebook(account);
			String graphId = parentMessage.getParentId() != null ? parentMessage.getParentId() :
				parentMessage.getAdditionalProperty(strings[5]);
			String answerId = facebook.answerConversation(graphId, directMessage);
			return createDirectMessage(account, parentMessage, directMessage, FacebookUtil.getDirectMessageUrl(answerId));
		} catch(FacebookException e) {
			throw convertException(e);
		}
	}

	@Override
	public MessageResult sendMessage(IAccount account, String message, String location, BinaryFile image, Date date)
		throws IOException, InterruptedException 
	{
		try {
			Facebook facebook = createFacebook(account);
			String messageId = publishPost(facebook, message, location, image);
			String url = FacebookUtil.getMessageUrl(messageId);
			return createMessage(account, message, url, MessageType.FACEBOOK_MESSAGE, StreamType.MY_MESSAGES);
		} catch(FacebookException e) {
			throw convertException(e);
		}
	}

	private String publishPost(Facebook facebook, String text, String location, BinaryFile image) throws FacebookException, MalformedURLException {
		String url = StringURLUtil.getUrlFromText(text);
		@Nullable String placeId = findPlaceId(facebook, location);
		String answerId;
		if(image == null) {
			answerId = facebook.postFeed(createPostUpdate(text, url, placeId));
		} else {
			answerId = facebook.postPhoto(createPhotoUpdate(text, placeId, image));
		}
		return answerId;
	}

	private PostUpdate createPostUpdate(String text, String url, String placeId) throws FacebookException, MalformedURLException {
		PostUpdate status = new PostUpdate(text);
		if(url != null) {
			status.link(new URL(url));
		}
		if(placeId != null) status.place(placeId);
		return status;
	}

	private PhotoUpdate createPhotoUpdate(String text, String placeId, BinaryFile image) {
		Media media = new Media(image.getFileName(), new ByteArrayInputStream(image.getData()));
		PhotoUpdate status = new PhotoUpdate(media);
		status.message(text);
		if(placeId != null) status.place(placeId);
		return status;
	}

	@Nullable
	private String findPlaceId(Facebook facebook, @Nullable String location) throws FacebookException {
		if(StringUtil.isEmpty(location)) return null;
		ResponseList<Place> response = facebook.searchPlaces(location, new Reading().limit(1));
		return response.size() > 0 ? response.get(0).getId() : null;
	}

	@Override
	public void removeMessage(IAccount account, IMessage message, Date date) throws IOException, InterruptedException {
		try {
			Facebook facebook = createFacebook(account);
			switch (message.getMessageType()) {
				case FACEBOOK_MESSAGE:
					facebook.deletePost(getGraphId(message));
					break;

				case FACEBOOK_COMMENT:
					facebook.deleteComment(getGraphId(message));
					break;

				default:
					throw new IllegalArgumentException(strings[19] + message.getMessageType());
			}
		} catch(FacebookException e) {
			throw convertException(e);
		}
	}

	@Override
	public Collection<MentionPersona> getUserFriends(IAccount account, Date date)
		throws IOException, InterruptedException 
	{
		try {
			if(account.isPageAccount()) return Collections.emptyList();
			Facebook facebook = createFacebook(account);
			Reading reading = new Reading().fields(strings[9]);
			List<MentionPersona> friends = new ArrayList<MentionPersona>();
			ResponseList<Friend> response = facebook.getFriends(reading);
			while(true) {
				friends.addAll(response.stream().map(friend -> new MentionPersona(
					friend.getId(), friend.getName())).collect(Collectors.toList()));
				if(response.getPaging() == null) break;
				response = facebook.fetchNext(response.getPaging());
				if(response == null) break;
			}
			return friends;
		} catch(FacebookException e) {
			throw convertException(e);
		}
	}

	private Facebook createFacebook(IAccount account) throws AccessTokenNotSpecifiedException {
		IToken token = account.getToken();
		if(token == null) throw new AccessTokenNotSpecifiedException();
		return new FacebookFactory(buildConfiguration(credential.getKey(),
				credential.getSecret(), pageReader.getPageReaderSettings())).getInstance(
			new AccessToken(token.getAccessToken()));
	}

	private IOException convertException(FacebookException e) {
		switch(e.getErrorCode()) {
            case 190: {
				return new TokenAccountException(strings[14], e);
			}
            case 4: {
				return new RequestsLimitReachedException(strings[3], e);
			}
            case 32: {
				return new RequestsLimitReachedException(strings[18], e);
			}
            case 17: {
				return new RequestsLimitReachedException(strings[17], e);
			}
		}
		return new IOException(e);
	}

	private String getGraphId(IMessage message) {
		String graphId = FacebookUtil.getGraphIdFromUrl(message.getUrl());
		if(graphId == null) throw new IllegalArgumentException(strings[15]);
		return graphId;
	}

	private static final String[] permissions;

	public static Configuration createConfiguration(String key, String secret) {
		return newConfigurationBuilder(key, secret).build();
	}

	private static class CommentFilter implements Predicate<Comment> {

		@Override
        public boolean test(Comment t) {
			return t.getMessage() != null && t.getFrom() != null;
		}
	}

	private static class PostFilter implements Predicate<Post> {

		private static final List<String> allowedTypes;
		private static final String[] typeNames;

		static {
			String[] decoded = new String[5];
			int count = decodeChunks("", '\u0005', PostFilter::typeMask, decoded, 0);
			decodeChunks("", '\u0006', PostFilter::typeMask, decoded, count);
			typeNames = decoded;
			allowedTypes = Arrays.asList(decoded[3], decoded[4], decoded[0], decoded[1]);
		}

		private static int typeMask(int index) {
			switch(index % 7) {
				case 0:
					return 112;
				case 1:
					return 125;
				case 2:
					return 108;
				case 3:
					return 40;
				case 4:
					return 77;
				case 5:
					return 101;
				default:
					return 17;
			}
		}

		@Override
        public boolean test(Post post) {
			return matchesType(post) && !isStory(post) &&
				(post.getMessage() != null || post.getLink() != null) &&
				post.getFrom() != null;
		}

		private boolean matchesType(Post post) {
			return allowedTypes.stream().anyMatch(type -> type.equals(post.getType()));
		}

		private boolean isStory(Post post) {
			return post.getType().equals(typeNames[2]) && post.getStory() != null;
		}
	}

	private static ConfigurationBuilder newConfigurationBuilder(String key, String secret) {
		return new ConfigurationBuilder().setRestBaseURL(strings[4])
			.setOAuthAppId(key).setOAuthAppSecret(secret).setOAuthPermissions(StringUtil.merge(permissions, ""));
	}

	private static Configuration buildConfiguration(String key, String secret, IPageReadersSettings settings) {
		return configureBuilder(key, secret, settings).build();
	}

	private static ConfigurationBuilder configureBuilder(String key, String secret, IPageReadersSettings settings) {
		ConfigurationBuilder builder = newConfigurationBuilder(key, secret).setHttpConnectionTimeout(settings.getConnectionTimeOut()).setHttpReadTimeout(settings.getReadTimeOut());
		ProxySettings proxySetting = settings.getProxySettings();
		if (proxySetting != null) {
			builder.setHttpProxyHost(proxySetting.getProxyHost()).setHttpProxyPort(proxySetting.getProxyPort());
			if (StringUtil.isNotEmpty(proxySetting.getUser()) && StringUtil.isNotEmpty(proxySetting.getPassword())) {
				builder.setHttpProxyUser(proxySetting.getUser()).setHttpProxyPassword(proxySetting.getPassword());
			}
		}

		return builder;
	}
}
