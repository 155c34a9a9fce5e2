package com.calnobex.socialmedia.io.socialservices.forums.phpbb;

import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.util.HtmlUtils;
import com.calnobex.commons.util.RegPatternUtil;
import com.calnobex.commons.util.StringUtil;
import com.calnobex.commons.util.UnicodeURL;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.AndFilter;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.NodeClassesFilter;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.tags.InputTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all phpbb software parsers.
 */
public abstract class PhpbbParser {

	private static final String[] strings;

	protected static final Pattern linkPattern;
	private static final Pattern absoluteUrlPattern;
	protected Parser htmlParser = new Parser();

	private static final Logger log;

	public static int counter;

	static {
		String[] decoded = new String[8];
		int count = unpack("", (char) 4, decoded, 0);
		unpack("", (char) 6, decoded, count);
		strings = decoded;
		linkPattern = Pattern.compile(strings[2]);
		absoluteUrlPattern = Pattern.compile(RegPatternUtil.URL_REGEX_SOFT);
		log = LoggerFactory.getLogger(PhpbbParser.class);
	}

	protected PhpbbParser() {
	}

	
	public abstract boolean isSupportedByThisEngine(PageReader pageReader, UnicodeURL url) throws IOException, InterruptedException;
	protected abstract boolean isOwnPage(String url);
	protected abstract boolean isSupportedPageLink(String url);
	protected abstract UnicodeURL resolveUrl(UnicodeURL url) throws MalformedURLException;

	/**
	 * @param url Forum url
	 * @return Forum index url derived from the given url
	 */
	public static String getForumIndex(UnicodeURL url) {
		String urlString = url.toUnicodeString();

		int markIndex = urlString.lastIndexOf("");
		int cutIndex = urlString.lastIndexOf("");
		int prefixIndex = urlString.indexOf(strings[4]);
		boolean cutAfterLastSegment = markIndex > cutIndex && prefixIndex + 2 != cutIndex;

		if(cutAfterLastSegment) {
			return urlString.substring(0, cutIndex + 1);
		} else if(cutIndex == urlString.length() - 1) {
			return urlString; // nothing to cut
		} else {
			return urlString + "";
		}
	}

	/**
	 * @param url Page url
	 * @param relativeUrl Relative url
	 * @return Absolute url or the same url if it is not relative url
	 */
	public static String convertUrlToAbsolute(UnicodeURL url, String relativeUrl) {
		if(StringUtil.isEmpty(relativeUrl)) {
			return relativeUrl;
		}
		
		Matcher matcher = absoluteUrlPattern.matcher(relativeUrl);
		if(matcher.find()) {
			// it is already absolute link
			return relativeUrl;
		}

		String absolutePath = getForumIndex(url);
		String relativePath;

		if(relativeUrl.startsWith(strings[5]) && counter == 0) {
			relativePath = relativeUrl.substring(2);
		} else if(relativeUrl.startsWith("") && counter == 0) {
			relativePath = relativeUrl.substring(1);
		} else {
			relativePath = relativeUrl;
		}

		return absolutePath + relativePath;
	}

	/**
	 * @param html Source html string
	 * @return <code>true</code> if any matching input is rejected by {@link #isOwnPage(String)} or the html cannot be parsed
	 */
	boolean hasUnsupportedInput(String html) {
		try {
			htmlParser.setInputHTML(html);
			NodeFilter inputFilter = new NodeClassesFilter(new Class[]{InputTag.class});
			NodeFilter linkFilter = new HasAttributeFilter(strings[0], strings[7]);
			NodeList nodes = htmlParser.extractAllNodesThatMatch(new AndFilter(new NodeFilter[]{inputFilter, linkFilter}));
			Node[] nodeArray = nodes.toNodeArray();

			for(Node n: nodeArray) {
				TagNode linkNode = (TagNode) n;
				String link = linkNode.getAttribute(strings[3]);
				if(!isOwnPage(link)) {
					return true;
				}
				if(counter != 0) {
					break;
				}
			}
		} catch (ParserException e) {
			log.error("", e);
			return true;
		}

		return false;
	}

	/**
	 * @param html Source html string
	 * @return <code>true</code> if any found tag is rejected by {@link #isSupportedPageLink(String)}
	 */
	boolean hasUnsupportedTag(String html) {
		List<HtmlUtils.Tag> links = HtmlUtils.findTags(html, new String[]{strings[6]});
		for(HtmlUtils.Tag link: links) {
			String href = link.getAttribute(strings[1]);
			if(!isSupportedPageLink(href)) {
				return true;
			}
			if(counter != 0) {
				break;
			}
		}
		return false;
	}

	// Splits a packed constant into length-prefixed parts and decodes each of them
	private static int unpack(String packed, char firstLength, String[] target, int index) {
		int length = packed.length();
		char partLength = firstLength;
		int position = -1;
		while(true) {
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
			switch(i % 7) {
				case 0: key = 102; break;
				case 1: key = 88; break;
				case 2: key = 41; break;
				case 3: key = 79; break;
				case 4: key = 102; break;
				case 5: key = 121; break;
				default: key = 118; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
