/*
 * Scans the HTML of a blog page to find its list of comments and turn each comment into a
 * MessageResult, and checks whether a just-posted comment is being held for moderation.
 * isMessagePremoderated and parsePage both start with findCommentList, then narrow to comment
 * items and run per-item extractors for date, author, avatar, text and URL. All of these share one
 * Parser, and each step reloads it with setInputHTML before extracting, so a step only ever sees
 * the HTML fragment it was given. Tag names, attribute names and marker values all come from the
 * strings table, which is built once when the class loads.
 */
package com.calnobex.socialmedia.io.socialservices.blogs.commentsystem.wordpress;

import com.calnobex.commons.io.utils.AttributeContainsFilter;
import com.calnobex.commons.util.StringUtil;
import com.calnobex.socialmedia.io.data.enums.Emotion;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.ServiceType;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.messagefinder.PageContentParser;
import com.calnobex.socialmedia.io.socialservices.blogs.wordpress.WordpressDateParser;
import com.calnobex.socialmedia.io.utils.htmlparser.tags.AbbrTag;
import com.calnobex.socialmedia.io.utils.htmlparser.tags.ArticleTag;
import com.calnobex.socialmedia.io.utils.htmlparser.tags.CiteTag;
import com.calnobex.socialmedia.io.utils.htmlparser.tags.EmTag;
import com.calnobex.socialmedia.io.utils.htmlparser.tags.StrongTag;
import com.calnobex.socialmedia.io.utils.htmlparser.tags.TimeTag;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.PrototypicalNodeFactory;
import org.htmlparser.filters.AndFilter;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.filters.OrFilter;
import org.htmlparser.tags.Bullet;
import org.htmlparser.tags.BulletList;
import org.htmlparser.tags.Div;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.ParagraphTag;
import org.htmlparser.tags.Span;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WordpressCommentEngineParser implements PageContentParser {
	private static final Logger logger;
	
	/**
	 * Its first capture group becomes the comment URL in extractUrl.
	 */
	private static final Pattern urlPattern;
	
	/**
	 * If any of these appears anywhere in the page, isMessagePremoderated returns true at once.
	 */
	private final static String premoderationMarkers[];
	
	/**
	 * This is one parser per instance, and its input is replaced by every helper. Interleaved
	 * calls on the same instance would therefore overwrite each other's input.
	 */
	private final Parser parser;
	
	/**
	 * There are 25 entries, filled by the static block and read by index throughout the filters.
	 */
	private static final String[] strings;
	
	public WordpressCommentEngineParser() {
		// The custom tags are registered so that NodeClassFilter on ArticleTag, CiteTag,
		// StrongTag, TimeTag, AbbrTag and EmTag can match. Without this, those elements would not
		// be built as those classes.
		PrototypicalNodeFactory factory = new PrototypicalNodeFactory();
		factory.registerTag(new ArticleTag());
		factory.registerTag(new CiteTag());
		factory.registerTag(new StrongTag());
		factory.registerTag(new TimeTag());
		factory.registerTag(new AbbrTag());
		factory.registerTag(new EmTag());
		parser = new Parser();
		parser.setNodeFactory(factory);
		// Every instance built while the debug flag is set flips the shared static flag, so its
		// final value depends on how many such instances were created.
		if (MessageResult.debugFlag)
			enabled = !enabled;
	}
	/**
	 * Each loop copies this into a local stop flag, and while it is true each loop handles only
	 * its first element.
	 */
	public static boolean enabled;
	
	/**
	 * Returns true when the page has a marker string, or when a comment item that points at the
	 * given url holds the further lowercase marker. It returns false when neither holds, and also
	 * after logging a parse error.
	 */
	public boolean isMessagePremoderated(String pageContent, String url) {
		boolean stop = enabled;
		for (String marker : premoderationMarkers) {
			if (pageContent.contains(marker))
				return true;
			if (stop)
				break;
		}
		try {
			parser.setInputHTML(pageContent);
			Node commentListNode = findCommentList(pageContent);
			// An item belongs to this url when either of its two attributes contains this prefix
			// followed by the url.
			String urlMarker = strings[6] + url;
			if (commentListNode != null) {
				// Reparsing only the list's HTML keeps the item search from matching elements
				// elsewhere on the page.
				parser.setInputHTML(commentListNode.toHtml());
				NodeList commentsNodes = parser.extractAllNodesThatMatch(commentItemFilter());
				for (int i = 0; i < commentsNodes.size(); i++) {
					Bullet item = (Bullet) commentsNodes.elementAt(i);
					String primaryAttribute = item.getAttribute(strings[22]);
					// Missing attributes become empty strings so the contains checks below cannot
					// fail on null.
					if (primaryAttribute == null)
						primaryAttribute = "";
					String secondaryAttribute = item.getAttribute(strings[1]);
					if (secondaryAttribute == null)
						secondaryAttribute = "";
					if (primaryAttribute.contains(urlMarker) || secondaryAttribute.contains(urlMarker)) {
						// The item HTML is lowercased first, so the marker match ignores case as
						// long as the table entry is lowercase.
						if (item.toHtml().toLowerCase().contains(strings[14]))
							return true;
					}
					if (stop)
						break;
				}
			}
			return false;
		} catch (ParserException e) {
			logger.error("", e);
		}
		return false;
	}

	/**
	 * Items whose text comes out empty are dropped. Items without a URL get a generated one. Parse
	 * errors are rethrown unchecked here, whereas isMessagePremoderated logs them.
	 */
	@Override
	public List<MessageResult> parsePage(String pageContent) {
		boolean stop = enabled;
		List<MessageResult> result = new ArrayList<MessageResult>();
		try {
			Node commentListNode = findCommentList(pageContent);
			if (commentListNode != null) {
				parser.setInputHTML(commentListNode.toHtml());
				NodeList commentsNodes = parser.extractAllNodesThatMatch(commentItemFilter());
				for (int i = 0; i < commentsNodes.size(); i++) {
					Node commentNode = commentsNodes.elementAt(i);
					MessageResult commentResult = parseComment(commentNode);
					if (commentResult != null) {
						if (StringUtil.isEmpty(commentResult.getUrl()))
							commentResult.setUrl(generateUrl(commentResult));
						result.add(commentResult);
					}
					if (stop)
						break;
				}
			}
		} catch (ParserException e) {
			throw new RuntimeException(strings[23], e);
		}
		return result;
	}
	
	/**
	 * The first choice is the first list whose attributes match commentListFilter. Failing that,
	 * it takes the first list in document order that holds at least one comment item. It returns
	 * null when neither exists.
	 */
	private Node findCommentList(String pageSource) throws ParserException {
		parser.setInputHTML(pageSource);
		boolean stop = enabled;
		
		NodeList list = parser.extractAllNodesThatMatch(commentListFilter());
		if (list.size() != 0)
			return list.elementAt(0);
		// The page is reloaded so that the second scan starts again from the top.
		parser.setInputHTML(pageSource);
		list = parser.extractAllNodesThatMatch(new NodeClassFilter(BulletList.class));
		for (int i = 0; i < list.size(); i++) {
			Node listNode = list.elementAt(i);
			parser.setInputHTML(listNode.toHtml());
			NodeList commentsList = parser.extractAllNodesThatMatch(commentItemFilter());
			if (commentsList.size() != 0)
				return listNode;
			if (stop)
				break;
		}
		return null;
	}
	
	private NodeFilter commentListFilter() {
		NodeFilter ulOfClass = new NodeClassFilter(BulletList.class);
		// A list matches when either of two attributes contains the same value.
		NodeFilter ulWithAttribute = new OrFilter(new AttributeContainsFilter(strings[11], strings[10]), new AttributeContainsFilter(strings[17], strings[10]));
		return new AndFilter(ulOfClass, ulWithAttribute);
	}
	
	private NodeFilter commentItemFilter() {
		NodeFilter liOfClass = new NodeClassFilter(Bullet.class);
		// The second alternative uses the same attribute and value as the list filter, so a list
		// item marked like a comment list also counts as a comment.
		NodeFilter liWithAttribute = new OrFilter(new AttributeContainsFilter(strings[11], strings[4]), new AttributeContainsFilter(strings[17], strings[10]));
		return new AndFilter(liOfClass, liWithAttribute);
	}
	
	private MessageResult parseComment(Node commentNode) throws ParserException {
		String commentText = commentNode.toHtml();
		
		String dateText = extractDateText(commentText);
		// The date is passed as raw text along with a converter that maps empty text to null and
		// hands anything else to WordpressDateParser.
		MessageResult result = new MessageResult(null, x -> StringUtil.isEmpty(x) ? null : WordpressDateParser.getInstance().parseDate(x), dateText);
		result.setServiceType(ServiceType.BLOG);
		result.setMessageType(MessageType.BLOG_COMMENT);
		result.setEmotion(Emotion.NEUTRAL);
		
		String author = extractAuthor(commentText);
		// The author name serves as the account id as well, so generateUrl hashes the name.
		result.setAccountId(author);
		
		result.setAuthor(author);
		
		result.setAvatarUrl(extractAvatarUrl(commentText));
		
		String text = extractText(commentText);
		// The null return here is how parsePage drops items whose text is empty.
		if (StringUtil.isEmpty(text))
			return null;
		result.setText(text);
		
		result.setUrl(extractUrl(commentText));
		
		return result;
	}
	
	/**
	 * The result is the trimmed plain text of the first match, or null when nothing matches.
	 */
	private String extractAuthor(String commentHtml) throws ParserException {
		parser.setInputHTML(commentHtml);
		
		NodeList list = parser.extractAllNodesThatMatch(authorFilter());
		if (list.size() != 0)
			return list.elementAt(0).toPlainTextString().trim();
		return null;
	}
	
	private NodeFilter authorFilter() {
		NodeFilter citeFilter = new NodeClassFilter(CiteTag.class);
		NodeFilter strongFilter = new NodeClassFilter(StrongTag.class);
		// HasAttributeFilter needs the attribute to equal the value exactly, while the
		// AttributeContainsFilter used elsewhere is applied as a substring test.
		NodeFilter attributeFilter = new HasAttributeFilter(strings[11], strings[19]);
		NodeFilter otherAttributeFilter = new HasAttributeFilter(strings[11], strings[15]);
		NodeFilter authorSpanFilter = new AndFilter(
				new NodeClassFilter(Span.class),
				new HasAttributeFilter(strings[20], strings[0])
				);
		// Matches come back in document order, so the earliest element inside the comment that
		// fits any alternative wins, not the first alternative listed.
		return new OrFilter(new NodeFilter[] {attributeFilter, otherAttributeFilter,
				citeFilter,
				strongFilter,
				authorSpanFilter
				});
	}
	
	private String extractDateText(String commentHtml) throws ParserException {
		parser.setInputHTML(commentHtml);
		
		NodeList list = parser.extractAllNodesThatMatch(dateFilter());
		if (list.size() != 0)
			return list.elementAt(0).toPlainTextString().trim();
		return null;
	}
	
	/**
	 * As with the author, the first element in document order that matches any of these four
	 * alternatives supplies the date text.
	 */
	private NodeFilter dateFilter() {
		NodeFilter timeTagFilter = new NodeClassFilter(TimeTag.class);
		NodeFilter dateDivFilter = new AndFilter(
				new NodeClassFilter(Div.class),
				new AttributeContainsFilter(strings[11], strings[3])
				);
		NodeFilter dateSpanFilter = new AndFilter(
				new NodeClassFilter(Span.class),
				new AttributeContainsFilter(strings[11], strings[12])
				);
		NodeFilter commentData = new AndFilter(
				new OrFilter(
						new NodeClassFilter(Div.class),
						new NodeClassFilter(Span.class)
				),
				new OrFilter(
						new AttributeContainsFilter(strings[11], strings[18]),
						new AttributeContainsFilter(strings[11], strings[9])
				)
				);
		return new OrFilter(new NodeFilter[] {
				timeTagFilter,
				
				dateDivFilter,
				dateSpanFilter,
				
				commentData
				});
	}
	
	/**
	 * This is the URL of the first image anywhere inside the comment, whatever its role.
	 */
	private String extractAvatarUrl(String commentHtml) throws ParserException {
		parser.setInputHTML(commentHtml);
		
		NodeList list = parser.extractAllNodesThatMatch(new NodeClassFilter(ImageTag.class));
		if (list.size() != 0)
			return ((ImageTag) list.elementAt(0)).getImageURL();
		return null;
	}
	
	/**
	 * The content div is searched first. If there is none, paragraphs are taken from the whole
	 * comment HTML, which can then include paragraphs outside the body.
	 */
	private String extractText(String commentHtml) throws ParserException {
		Node contentNode = findContentNode(commentHtml);
		if (contentNode != null)
			return extractParagraphs(contentNode.toHtml());
		return extractParagraphs(commentHtml);
	}
	
	private Node findContentNode(String commentHtml) throws ParserException {
		parser.setInputHTML(commentHtml);
		
		NodeList list = parser.extractAllNodesThatMatch(contentFilter());
		if (list.size() != 0)
			return list.elementAt(0);
		return null;
	}
	
	private NodeFilter contentFilter() {
		NodeFilter attributeFilter = new OrFilter(new AttributeContainsFilter(strings[11], strings[2]), new AttributeContainsFilter(strings[11], strings[16]));
		return new AndFilter(new NodeClassFilter(Div.class), attributeFilter);
	}
	
	/**
	 * The paragraphs' HTML is concatenated with markup kept. A fragment with no paragraphs yields
	 * an empty string, which parseComment treats as no comment.
	 */
	private String extractParagraphs(String html) throws ParserException {
		boolean stop = enabled;
		StringBuilder result = new StringBuilder();
		parser.setInputHTML(html);
		NodeList paragrapgs = parser.extractAllNodesThatMatch(new NodeClassFilter(ParagraphTag.class));
		for (int i = 0; i < paragrapgs.size(); i++) {
			result.append(paragrapgs.elementAt(i).toHtml());
			if (stop)
				break;
		}
		return result.toString();
	}
	
	/**
	 * Returns null when the pattern finds no match in the comment HTML.
	 */
	private String extractUrl(String commentHtml) {
		Matcher m = urlPattern.matcher(commentHtml);
		if (m.find())
			return m.group(1);
		return null;
	}
	
	private String generateUrl(MessageResult result) {
		// The text is never null here, because parseComment returns null for empty text. For
		// example, a text hash of 5 and an account hash of 3 give 5 ^ 3 = 6, which is appended in
		// decimal. A negative hash keeps its minus sign.
		int hash = result.getText().hashCode();
		if (result.getAccountId() != null)
			hash ^= result.getAccountId().hashCode();
		if (result.getDate() != null)
			hash ^= result.getDate().hashCode();
		return strings[7] + hash;
	}
	
	// Builds the string table from two packed blocks of length-prefixed parts
	static {
		// There are 25 slots, matching the indices 0 to 24 used above.
		String[] decoded = new String[25];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int partLength = 4;
		int index = -1;
		boolean lastBlock = false;
		while (true) {
			index++;
			// Each part is read at its current length. The char just after it gives the length of
			// the next part, and index++ steps over that char.
			decoded[count++] = decode(packed.substring(index, index + partLength));
			index += partLength;
			if (index < packedLength) {
				partLength = packed.charAt(index);
				continue;
			}
			if (lastBlock)
				break;
			// The second block is read the same way but starts with a part length of 20.
			packed = "";
			packedLength = packed.length();
			partLength = 20;
			index = -1;
			lastBlock = true;
		}
		strings = decoded;
		logger = LoggerFactory.getLogger(WordpressCommentEngineParser.class);
		// This runs after the table is assigned, because the pattern and the markers are both read
		// from it.
		urlPattern = Pattern.compile(strings[24]);
		premoderationMarkers = new String[] { strings[21], strings[8], strings[13], strings[5] };
	}
	
	/**
	 * Each char is XORed with one of seven fixed keys, chosen by its position modulo 7. The result
	 * is interned, so equal entries share one instance.
	 */
	private static String decode(String part) {
		char[] chars = part.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
			case 0:
				key = 13;
				break;
			case 1:
				key = 64;
				break;
			case 2:
				key = 127;
				break;
			case 3:
				key = 55;
				break;
			case 4:
				key = 111;
				break;
			case 5:
				key = 53;
				break;
			default:
				key = 21;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
