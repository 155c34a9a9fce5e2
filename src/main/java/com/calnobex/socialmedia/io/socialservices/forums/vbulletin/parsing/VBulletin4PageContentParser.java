/*
 * Turns the HTML of a forum page into a list of MessageResult objects. parsePage first reads a
 * container text and locates the list items that hold messages. It then hands each item to
 * parseMessage, which collects the post link, date, author, avatar and body through one helper per
 * field. Every helper points the one shared Parser at the fragment it searches, so none relies on
 * input left by another. The attribute names and values used by the filters, and the exception
 * messages, come from the labels table.
 */
package com.calnobex.socialmedia.io.socialservices.forums.vbulletin.parsing;

import com.calnobex.commons.io.utils.AttributeContainsFilter;
import com.calnobex.commons.io.utils.AttributeMatchesFilter;
import com.calnobex.socialmedia.io.data.enums.ReplyStatus;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.messagefinder.PageContentParser;
import com.calnobex.socialmedia.io.socialservices.forums.UniversalForumDateConverter;
import com.calnobex.socialmedia.io.utils.DateConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.AndFilter;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.filters.NodeClassesFilter;
import org.htmlparser.filters.OrFilter;
import org.htmlparser.tags.Bullet;
import org.htmlparser.tags.BulletList;
import org.htmlparser.tags.Div;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.Span;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VBulletin4PageContentParser implements PageContentParser {

	/**
	 * Shared by every helper and reset through setInputHTML on each use, so one instance holds
	 * mutable parse state across calls.
	 */
	private final Parser htmlParser = new Parser();
	private static final Logger logger;

	/**
	 * Entries 3, 11, 14, 16 and 19 serve only as ParserException messages; the other entries are
	 * attribute names or values for the node filters.
	 */
	private static final String[] labels;

	static {
		String[] labels_1 = new String[20];

		labels_1[0] = StringTable.get(4723);

		labels_1[1] = StringTable.get(4724);

		labels_1[2] = StringTable.get(4725);

		labels_1[3] = StringTable.get(4726);

		labels_1[4] = StringTable.get(4727);

		labels_1[5] = StringTable.get(4728);

		labels_1[6] = StringTable.get(4729);

		labels_1[7] = StringTable.get(4730);

		labels_1[8] = StringTable.get(4731);

		labels_1[9] = StringTable.get(4732);

		labels_1[10] = StringTable.get(4733);

		labels_1[11] = StringTable.get(4734);

		labels_1[12] = StringTable.get(4735);

		labels_1[13] = StringTable.get(4736);

		labels_1[14] = StringTable.get(4737);

		labels_1[15] = StringTable.get(4738);

		labels_1[16] = StringTable.get(4739);

		labels_1[17] = StringTable.get(4740);

		labels_1[18] = StringTable.get(4741);

		labels_1[19] = StringTable.get(4742);

		labels = labels_1;
		logger = LoggerFactory.getLogger(VBulletin4PageContentParser.class);
	}

	/**
	 * Searches in two stages: it finds the first link whose attribute labels[1] contains
	 * labels[5], then reparses only that link to find its first image. It returns null when there
	 * is no link, no image or a parse error, so a missing avatar never fails a message.
	 */
	private String extractAvatarUrl(Node node) {
		try {
			htmlParser.setInputHTML(node.toHtml());

			NodeFilter filter = new AndFilter(
					new NodeClassFilter(LinkTag.class),
					new AttributeContainsFilter(labels[1], labels[5]));

			NodeList nodes = htmlParser.extractAllNodesThatMatch(filter);

			if (nodes.size() == 0) {
				return null;
			}

			htmlParser.setInputHTML(nodes.elementAt(0).toHtml());

			nodes = htmlParser.extractAllNodesThatMatch(new NodeClassFilter(ImageTag.class));

			if (nodes.size() == 0) {
				return null;
			}

			return ((ImageTag) nodes.elementAt(0)).getImageURL();
		} catch (ParserException e) {
			logger.error("", e);
		}

		return null;
	}

	private String extractContainerText(String content) throws ParserException {
		htmlParser.setInputHTML(content);

		// The three alternatives test the same attribute labels[8] for three exact values, and the
		// first match in document order wins.
		NodeList nodes = htmlParser.extractAllNodesThatMatch(
				new OrFilter(new NodeFilter[]{new HasAttributeFilter(labels[8], labels[13]),
						new HasAttributeFilter(labels[8], labels[0]),
						new HasAttributeFilter(labels[8], labels[17])}));

		if (nodes.size() != 0) {
			return nodes.elementAt(0).toPlainTextString().trim();
		}

		// This exception is caught by parsePage, so a page without this element yields an empty
		// list.
		throw new ParserException(labels[3]);
	}

	private NodeList findMessageNodes(String content) throws ParserException {
		htmlParser.setInputHTML(content);

		NodeFilter messageListFilter = new AndFilter(new NodeFilter[]{
				new NodeClassFilter(BulletList.class),
				new AttributeContainsFilter(labels[8], labels[4]),
				new AttributeContainsFilter(labels[15], labels[2])});

		NodeList lists = htmlParser.extractAllNodesThatMatch(messageListFilter);

		// the first matching list that contains message items wins
		for (Node list : lists.toNodeArray()) {
			// Reparsing only this list's HTML keeps items from other matching lists out of the
			// result.
			htmlParser.setInputHTML(list.toHtml());

			NodeFilter messageItemFilter = new AndFilter(new NodeFilter[]{
					new NodeClassesFilter(new Class[]{Bullet.class}),
					new AttributeContainsFilter(labels[8], labels[2]),
					new AttributeContainsFilter(labels[18], labels[2])});

			NodeList messageItems = htmlParser.extractAllNodesThatMatch(messageItemFilter);

			if (messageItems.size() != 0) {
				return messageItems;
			}
		}

		// Thrown both when no list matches and when every matching list has no qualifying items.
		throw new ParserException(labels[14]);
	}

	private MessageResult parseMessage(Node node, DateConverter converter) throws ParserException {
		String postUrl = extractPostUrl(node);
		// A null here makes parsePage skip just this item. A missing date, author or body instead
		// throws and discards the whole page.
		if (postUrl == null) {
			return null;
		}

		String dateText = extractDateText(node);

		MessageResult messageResult = new MessageResult(postUrl, converter, dateText);
		// Every parsed message is marked OPEN regardless of its content.
		messageResult.setReplyStatus(ReplyStatus.OPEN);
		messageResult.setAuthor(extractAuthor(node));
		messageResult.setAvatarUrl(extractAvatarUrl(node));
		messageResult.setText(extractText(node));

		return messageResult;
	}

	private String extractPostUrl(Node node) throws ParserException {
		htmlParser.setInputHTML(node.toHtml());

		NodeFilter filter = new AndFilter(
				new NodeClassFilter(LinkTag.class),
				new AttributeMatchesFilter(labels[10], labels[6]));

		NodeList nodes = htmlParser.extractAllNodesThatMatch(filter);
		if (nodes.size() == 0) {
			return null;
		}

		// getLink returns the link target of the first matching anchor, not its visible text.
		return ((LinkTag) nodes.elementAt(0)).getLink();
	}

	private String extractDateText(Node node) throws ParserException {
		htmlParser.setInputHTML(node.toHtml());

		NodeFilter filter = new AndFilter(
				new NodeClassFilter(Span.class),
				new HasAttributeFilter(labels[8], labels[9]));

		NodeList nodes = htmlParser.extractAllNodesThatMatch(filter);
		if (nodes.size() != 0) {
			// The raw trimmed text is passed on to MessageResult together with the converter,
			// which performs the conversion.
			return nodes.elementAt(0).toPlainTextString().trim();
		}

		throw new ParserException(labels[16]);
	}

	private String extractAuthor(Node node) throws ParserException {
		htmlParser.setInputHTML(node.toHtml());

		NodeFilter authorFilter = new AndFilter(
				new NodeClassFilter(LinkTag.class),
				new AttributeContainsFilter(labels[8], labels[7]));

		NodeList authorLinks = htmlParser.extractAllNodesThatMatch(authorFilter);

		if (authorLinks.size() != 0) {
			// getLinkText takes the anchor's visible text rather than its target.
			return ((LinkTag) authorLinks.elementAt(0)).getLinkText();
		}

		throw new ParserException(labels[11]);
	}

	@Override
	public List<MessageResult> parsePage(String content) {
		try {
			String containerText = extractContainerText(content);
			NodeList messageNodes = findMessageNodes(content);
			List<MessageResult> messageResults = new ArrayList<MessageResult>();
			// A single converter instance serves every message on the page.
			DateConverter converter = new UniversalForumDateConverter();
			for (Node messageNode : messageNodes.toNodeArray()) {
				MessageResult result = parseMessage(messageNode, converter);
				if (result != null) {
					// Each message from the page receives the same container text.
					result.setContainerText(containerText);
					messageResults.add(result);
				}
			}

			return messageResults;
		} catch (ParserException e) {
			logger.error("", e);
		}

		return Collections.emptyList();
	}

	private String extractText(Node node) throws ParserException {
		htmlParser.setInputHTML(node.toHtml());

		NodeFilter findTextFilter = new AndFilter(
				new NodeClassesFilter(new Class[]{Div.class}),
				new AttributeMatchesFilter(labels[18], labels[12]));

		NodeList textDivs = htmlParser.extractAllNodesThatMatch(findTextFilter);

		if (textDivs.size() != 0) {
			// Unlike the other helpers, this returns the div's full HTML, markup included, instead
			// of plain text.
			return textDivs.elementAt(0).toHtml();
		}

		throw new ParserException(labels[19]);
	}
}
