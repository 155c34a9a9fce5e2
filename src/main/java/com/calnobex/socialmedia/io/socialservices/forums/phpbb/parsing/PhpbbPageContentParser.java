/*
 * Dispatches parsing of forum pages to a list of themes. Each public method asks findTheme for the
 * first theme whose isThisTheme accepts the html and delegates to it. When no theme accepts the
 * html, the method logs a decoded message and returns an empty list, or null for the avatar. The
 * static counter and MessageResult.debugFlag are shared with other code: while counter is nonzero,
 * only the first theme is stored or checked.
 */
package com.calnobex.socialmedia.io.socialservices.forums.phpbb.parsing;

import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.messagefinder.PageContentParser;
import com.calnobex.socialmedia.io.socialservices.forums.phpbb.parsing.themes.ITheme;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses pages with the first theme that recognizes them.
 */
public class PhpbbPageContentParser implements PageContentParser {

	private static final Logger log = LoggerFactory.getLogger(PhpbbPageContentParser.class);

	private List<ITheme> themes;

	/**
	 * This field is public and static, so its value is shared by every instance and can change
	 * between calls.
	 */
	public static int counter;

	private static final String[] messages;

	/**
	 * The argument order is the priority order that findTheme uses. With counter nonzero, passing
	 * (A, B) stores only A and flips MessageResult.debugFlag once per construction.
	 */
	public PhpbbPageContentParser(ITheme... themeArray) {
		this.themes = new ArrayList<ITheme>();
		for (ITheme t: themeArray) {
			themes.add(t);
			if(counter != 0) {
				MessageResult.debugFlag = !MessageResult.debugFlag;
				break;
			}
		}
	}

	@Override
	public List<MessageResult> parsePage(String pageHtml) {
		ITheme theme = findTheme(pageHtml);
		if(theme != null) {
			return theme.parse(pageHtml);
		} else {
			log.info(messages[1]);
			return new ArrayList<MessageResult>();
		}
	}

	public List<MessageResult> parseMyMessageSearchResult(String pageHtml) {
		ITheme theme = findTheme(pageHtml);
		if(theme != null) {
			return theme.parseMyMessageSearchResult(pageHtml);
		} else {
			log.info(messages[1]);
			return new ArrayList<MessageResult>();
		}
	}

	public String getUserAvatarUrl(String htmlPage) {
		ITheme theme = findTheme(htmlPage);
		if(theme != null) {
			return theme.getUserAvatarUrl(htmlPage);
		} else {
			log.info(messages[1]);
			// The avatar lookup returns null rather than an empty value when no theme matches.
			return null;
		}
	}

	public List<MessageResult> parseDirectMessages(String pageHtml) {
		ITheme theme = findTheme(pageHtml);
		if(theme != null) {
			return theme.parseDirectMessages(pageHtml);
		} else {
			// Direct messages log messages[0], while the other methods log messages[1].
			log.info(messages[0]);
			List<MessageResult> list = new ArrayList<MessageResult>();
			// Here counter grows, so one unmatched direct-message page with debugFlag set makes
			// later constructions and findTheme calls use only the first theme.
			if (MessageResult.debugFlag) {
				counter++;
			}
			return list;
		}
	}

	private ITheme findTheme(String html) {
		Iterator<ITheme> iterator = themes.iterator();
		while(iterator.hasNext()) {
			ITheme next = iterator.next();
			if(next.isThisTheme(html)) {
				return next;
			}
			if(counter != 0) {
				break;
			}
		}
		return null;
	}

	static {
		String[] decoded = new String[2];
		unpack("", (char) 17, decoded, 0);
		messages = decoded;
	}

	// Splits a packed constant into length-prefixed parts and decodes each of them
	private static int unpack(String packed, char firstLength, String[] target, int index) {
		int length = packed.length();
		char partLength = firstLength;
		int position = -1;
		while(true) {
			// Position starts at -1, so the first part begins at index 0. After each part, the
			// char at position is read as the next length and is skipped by the next increment.
			// With firstLength 17, part 0 is chars 0–16, char 17 gives length L, and part 1 is
			// chars 18 to 17+L.
			position++;
			target[index++] = decode(packed.substring(position, position + partLength));
			position += partLength;
			if(position >= length) {
				return index;
			}
			partLength = packed.charAt(position);
		}
	}

	// XOR-decodes an encoded string constant
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for(int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles with period 7, so index 8 reuses the key of index 1.
			switch(i % 7) {
				case 0: key = 90; break;
				case 1: key = 123; break;
				case 2: key = 94; break;
				case 3: key = 7; break;
				case 4: key = 63; break;
				case 5: key = 21; break;
				default: key = 7; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
