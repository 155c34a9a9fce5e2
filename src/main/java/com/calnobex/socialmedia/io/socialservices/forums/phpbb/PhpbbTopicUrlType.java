/*
 * Classifies a phpBB viewtopic url as a post link, the first page of a topic or a later page, and
 * rebuilds the url of the topic's first page. getType is the entry point, and getFirstPageUrl is
 * then called on the constant it returned. getFirstPageUrl calls find without checking the result,
 * so it relies on the url having matched as getType saw it. For a post url, the topic id is read
 * from the page html, not from the url.
 */
package com.calnobex.socialmedia.io.socialservices.forums.phpbb;

import com.calnobex.commons.util.UnicodeURL;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Kinds of phpBB topic urls: a page of a topic (viewtopic.php?t=..&start=..) or a post (viewtopic.php?p=..).
 */
public enum PhpbbTopicUrlType {
	FIRST_PAGE, LATER_PAGE, POST;

	/**
	 * The optional group lets t= follow other parameters, as in viewtopic.php?f=2&t=77, and [^#]
	 * keeps the search out of the fragment.
	 */
	private static final Pattern TOPIC_URL = Pattern.compile("viewtopic\\.php\\?(?:[^#]*?&)?t=(\\d+)");
	private static final Pattern POST_URL = Pattern.compile("viewtopic\\.php\\?(?:[^#]*?&)?p=\\d+");
	/**
	 * In html the parameter separator may be written as &amp;, so [&;] also accepts the entity's
	 * semicolon. Quotes, angle brackets and whitespace end the search at the attribute's end.
	 */
	private static final Pattern TOPIC_LINK = Pattern.compile("viewtopic\\.php\\?(?:[^\"'#<>\\s]*?[&;])?t=(\\d+)");
	private static final Pattern START = Pattern.compile("[?&]start=(\\d+)");

	/**
	 * @return the kind of the url, null when it is no topic url
	 */
	public static PhpbbTopicUrlType getType(UnicodeURL url) {
		String urlString = url.toUnicodeString();
		// The post test runs first, so a url carrying both p= and t= is a POST.
		if (POST_URL.matcher(urlString).find()) {
			return POST;
		}
		if (!TOPIC_URL.matcher(urlString).find()) {
			return null;
		}
		Matcher start = START.matcher(urlString);
		// start is a post offset, so start=0 is still the first page and start=15 gives
		// LATER_PAGE.
		return start.find() && Integer.parseInt(start.group(1)) > 0 ? LATER_PAGE : FIRST_PAGE;
	}

	/**
	 * @param html the page of the url, where the topic id of a post url is found
	 * @return the url of the first page of the topic, null when the topic id is not found
	 */
	public String getFirstPageUrl(UnicodeURL url, String html) {
		String urlString = url.toUnicodeString();
		Matcher matcher = (this == POST ? POST_URL : TOPIC_URL).matcher(urlString);
		matcher.find();
		// The base keeps everything before viewtopic.php, so forum/viewtopic.php?f=2&t=77&start=30
		// becomes forum/viewtopic.php?t=77.
		String base = urlString.substring(0, matcher.start());
		if (this == POST) {
			// The first topic link anywhere in the page supplies the id.
			matcher = TOPIC_LINK.matcher(html);
			if (!matcher.find()) {
				return null;
			}
		}
		return base + "viewtopic.php?t=" + matcher.group(1);
	}

	public boolean isFirstPage() {
		return this == FIRST_PAGE;
	}
}
