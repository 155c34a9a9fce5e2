/*
 * Wraps twitter4j search with application-only bearer authentication. The client is configured
 * from the stored credential's consumer key and secret and from the page reader's timeouts and
 * proxy. searchTweets pages through the results, converts each status with TwitterMessageParser
 * and hands every page to the callback. twitter4j failures are mapped to the project's IOException
 * subtypes.
 */
package com.calnobex.socialmedia.io.socialservices.twitter;

import com.calnobex.commons.io.pagereader.api.IPageReadersSettings;
import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.io.pagereader.api.proxy.ProxySettings;
import com.calnobex.commons.util.IStoredCredential;
import com.calnobex.commons.util.StringUtil;
import com.calnobex.commons.util.Util;
import com.calnobex.socialmedia.io.messagefinder.AppendMessagesCallback;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.exception.RequestsLimitReachedException;
import com.calnobex.socialmedia.io.socialservices.exception.TokenAccountException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Keeps the page reader only for its settings. Both fields are read again by each createTwitter
 * call.
 */
public class TwitterApi {

	private final PageReader pageReader;
	private final IStoredCredential credential;

	public TwitterApi(PageReader pageReader, IStoredCredential credential) {
		this.pageReader = pageReader;
		this.credential = credential;
	}

	/** Searches recent tweets with an application-only (bearer) token, one callback call per result page. */
	public void searchTweets(String token, String query, String lang, AppendMessagesCallback callback) throws IOException, InterruptedException {
		// A new client is built per search, so settings changed since the last search take effect.
		Twitter twitter = createTwitter(token);
		TwitterMessageParser parser = new TwitterMessageParser();
		Query search = new Query(query).lang(lang).resultType(Query.RECENT);
		// The loop ends when nextQuery returns null, that is, when there are no more pages.
		while (search != null) {
			// Runs before every page request, so an interruption stops the search between pages.
			Util.checkInterrupted();
			QueryResult result;
			try {
				result = twitter.search(search);
			} catch (TwitterException e) {
				throw convertException(e);
			}
			List<MessageResult> messages = new ArrayList<>();
			for (Status status : result.getTweets()) {
				messages.add(parser.createMessageResult(status, status.getText()));
			}
			// The callback gets every page, even one with no tweets.
			callback.appendMessages(messages);
			search = result.nextQuery();
		}
	}

	private Twitter createTwitter(String token) {
		IPageReadersSettings settings = pageReader.getPageReaderSettings();
		ConfigurationBuilder builder = new ConfigurationBuilder()
				.setApplicationOnlyAuthEnabled(true)
				.setOAuthConsumerKey(credential.getKey())
				.setOAuthConsumerSecret(credential.getSecret())
				.setOAuth2TokenType("bearer")
				.setOAuth2AccessToken(token)
				.setHttpConnectionTimeout(settings.getConnectionTimeOut())
				.setHttpReadTimeout(settings.getReadTimeOut());
		ProxySettings proxy = settings.getProxySettings();
		// Without proxy settings the client connects directly.
		if (proxy != null) {
			builder.setHttpProxyHost(proxy.getProxyHost()).setHttpProxyPort(proxy.getProxyPort());
			// Proxy credentials are set only when both the user and the password are non-empty.
			if (StringUtil.isNotEmpty(proxy.getUser()) && StringUtil.isNotEmpty(proxy.getPassword())) {
				builder.setHttpProxyUser(proxy.getUser()).setHttpProxyPassword(proxy.getPassword());
			}
		}
		return new TwitterFactory(builder.build()).getInstance();
	}

	private static IOException convertException(TwitterException e) {
		// The rate limit is checked before the 401 status. Every other failure becomes a plain
		// IOException that wraps the cause.
		if (e.exceededRateLimitation()) {
			return new RequestsLimitReachedException(e);
		}
		if (e.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			return new TokenAccountException(e);
		}
		return new IOException(e);
	}
}
