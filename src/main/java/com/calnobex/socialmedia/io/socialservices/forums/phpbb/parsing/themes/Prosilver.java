/*
 * Recognizes pages of one forum theme and turns their HTML into MessageResult lists: thread pages
 * through parse, own-message search pages through parseMyMessageSearchResult, and profile pages
 * through getUserAvatarUrl. Every lookup goes through one shared htmlparser Parser. Each private
 * helper first replaces the parser's input with a fresh HTML fragment, usually the toHtml of a
 * node found a step earlier, then filters nodes by tag class and attribute. Attribute names,
 * values, patterns and error messages come from the STRINGS table built at class load. A helper
 * that finds nothing throws ParserException, which the public methods log and turn into an empty
 * list or null.
 */
package com.calnobex.socialmedia.io.socialservices.forums.phpbb.parsing.themes;

import com.calnobex.commons.io.utils.AttributeContainsFilter;
import com.calnobex.commons.io.utils.AttributeMatchesFilter;
import com.calnobex.commons.util.StringUtil;
import com.calnobex.socialmedia.io.data.enums.Emotion;
import com.calnobex.socialmedia.io.data.enums.ReplyStatus;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.forums.UniversalForumDateConverter;
import com.calnobex.socialmedia.io.utils.DateConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.PrototypicalNodeFactory;
import org.htmlparser.Tag;
import org.htmlparser.filters.AndFilter;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.NodeClassesFilter;
import org.htmlparser.nodes.TextNode;
import org.htmlparser.tags.DefinitionList;
import org.htmlparser.tags.DefinitionListBullet;
import org.htmlparser.tags.Div;
import org.htmlparser.tags.HeadingTag;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.ParagraphTag;
import org.htmlparser.tags.Span;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses phpBB forum pages rendered with the Prosilver theme.
 */
public class Prosilver implements ITheme {

    /**
     * Must stay above the Pattern fields, because static initializers run in textual order and the
     * patterns index into this array.
     */
    private static final String[] STRINGS = unpackStrings();

    private static final Pattern themeMarkerPattern = Pattern.compile(STRINGS[16]);
    private static final Pattern altThemeMarkerPattern = Pattern.compile(STRINGS[19]);
    /**
     * DOTALL lets one match of the ignored markup span line breaks.
     */
    private static final Pattern ignoredMarkupPattern = Pattern.compile(STRINGS[15], Pattern.DOTALL);

    /**
     * Shared by every helper. Each setInputHTML call discards the previous input, so a helper's
     * result must be fully extracted before the next helper runs.
     */
    private Parser parser;

    /**
     * Handed to each MessageResult so it can interpret the raw date text taken from the page.
     */
    private DateConverter dateConverter;

    private static final Logger logger = LoggerFactory.getLogger(Prosilver.class);

    public Prosilver() {
        parser = new Parser();
        // The prototypical factory builds typed tags such as Div, Span, LinkTag and
        // DefinitionListBullet, which the NodeClassesFilter and instanceof checks below depend on.
        parser.setNodeFactory(new PrototypicalNodeFactory());
        dateConverter = new UniversalForumDateConverter();
    }

    @Override
    public boolean isThisTheme(String pageSource) {
        // find() is used, so a marker anywhere in the page is enough. Either of the two markers
        // identifies the theme.
        java.util.regex.Matcher matcher = themeMarkerPattern.matcher(pageSource);
        if (matcher.find()) {
            return true;
        }
        matcher = altThemeMarkerPattern.matcher(pageSource);
        if (matcher.find()) {
            return true;
        }
        return false;
    }

    @Override
    public List<MessageResult> parse(String pageSource) {
        // Markup matched by ignoredMarkupPattern is removed before parsing, so it cannot
        // contribute nodes to any later step.
        String threadDiv = removeIgnoredMarkup(pageSource);
        Node postDiv;
        try {
            postDiv = findPostDiv(threadDiv);
            // From here on only the first matching post container is searched, both for the forum
            // name and for the messages.
            pageSource = postDiv.toHtml();

            String forumName = extractForumName(pageSource);

            NodeList threadNodes = findMessageNodes(pageSource);
            List<MessageResult> results = new ArrayList<MessageResult>();
            for (Node messageNode : threadNodes.toNodeArray()) {
                MessageResult result = toMessageResult(messageNode);
                // Each message is tagged with the forum name found once for the whole page.
                result.setContainerText(forumName);
                results.add(result);
            }
            return results;
        } catch (ParserException e) {
            logger.error("", e);
        }
        return new ArrayList<MessageResult>();
    }

    @Override
    public List<MessageResult> parseMyMessageSearchResult(String threadDiv) {
        NodeList postDivs;
        try {
            postDivs = findMyMessageNodes(threadDiv);
            List<MessageResult> results = new ArrayList<MessageResult>();
            for (Node postDiv : postDivs.toNodeArray()) {
                results.add(parseSearchResult(postDiv));
            }
            return results;
        } catch (ParserException e) {
            logger.error("", e);
        }
        return new ArrayList<MessageResult>();
    }

    @Override
    public String getUserAvatarUrl(String profilePageSource) {
        try {
            parser.setInputHTML(profilePageSource);

            NodeFilter profileBulletListFilter =
                    new NodeClassesFilter(DefinitionListBullet.class);

            NodeList profileBulletList = parser.extractAllNodesThatMatch(profileBulletListFilter);

            // If no definition-list bullet exists, null is returned.
            if (profileBulletList.size() == 0) return null;

            for (Node profileBullet : profileBulletList.toNodeArray()) {
                NodeList children = profileBullet.getChildren();
                if (children != null) {
                    // Only direct children of each bullet are checked, so the first bullet with an
                    // image child wins, in document order.
                    for (Node childNode : children.toNodeArray()) {
                        if (childNode instanceof ImageTag) {
                            return ((ImageTag) childNode).getImageURL();
                        }
                    }
                }
            }
        } catch (ParserException e) {
            logger.error("", e);
        }
        return null;
    }

    @Override
    public List<MessageResult> parseDirectMessages(String pageSource) {
        // This theme does not handle direct message pages. Every call throws.
        throw new UnsupportedOperationException();
    }

    private String removeIgnoredMarkup(String source) {
        java.util.regex.Matcher matcher = ignoredMarkupPattern.matcher(source);
        return matcher.replaceAll("");
    }

    private Node findPostDiv(String html) throws ParserException {
        parser.setInputHTML(html);

        // Only Div tags carrying the attribute pair from STRINGS entries 10 and 18 qualify, and
        // the first in document order is used.
        NodeFilter filter = new AndFilter(new NodeClassesFilter(Div.class),
                new HasAttributeFilter(STRINGS[10], STRINGS[18]));

        NodeList nodes = parser.extractAllNodesThatMatch(filter);

        if (nodes.size() != 0) {
            return nodes.elementAt(0);
        }

        throw new ParserException(STRINGS[20]);
    }

    private NodeList findMessageNodes(String html) throws ParserException {
        parser.setInputHTML(html);

        // A node must satisfy both the match filter on attribute STRINGS[10] and the contains
        // filter on attribute STRINGS[3].
        NodeFilter classFilter = new AttributeMatchesFilter(STRINGS[10], STRINGS[0]);
        NodeFilter isClassAttributeFilter = new AttributeContainsFilter(STRINGS[3], STRINGS[17]);
        NodeFilter filter = new AndFilter(classFilter, isClassAttributeFilter);
        return parser.extractAllNodesThatMatch(filter);
    }

    private NodeList findMyMessageNodes(String html) throws ParserException {
        parser.setInputHTML(html);

        // Matches any tag whose STRINGS[5] attribute contains STRINGS[2], not just Div tags.
        NodeFilter filter = new AttributeContainsFilter(STRINGS[5], STRINGS[2]);

        return parser.extractAllNodesThatMatch(filter);
    }

    private String extractForumName(String html) throws ParserException {
        parser.setInputHTML(html);

        NodeFilter filter = new NodeClassesFilter(HeadingTag.class);

        NodeList headings = parser.extractAllNodesThatMatch(filter);
        // The first heading whose first child is a link supplies the forum name. Headings that
        // start with text or other tags are skipped.
        for (Node node : headings.toNodeArray()) {
            Node firstChild = node.getFirstChild();
            if (firstChild instanceof LinkTag) {
                return ((LinkTag) firstChild).getLinkText();
            }
        }

        throw new ParserException(STRINGS[7]);
    }

    private MessageResult toMessageResult(Node messageNode) throws ParserException {
        // The identifier is the attribute value minus its first character. An empty value makes
        // substring(1) throw StringIndexOutOfBoundsException, which parse does not catch.
        String id = ((Tag) messageNode).getAttribute(STRINGS[4]).substring(1);
        String html = messageNode.toHtml();

        String dateText = extractDateText(html);
        MessageResult result = new MessageResult(id, dateConverter, dateText);
        // Thread messages start as OPEN and NEUTRAL, and author doubles as account id because the
        // profile block gives only a name.
        result.setReplyStatus(ReplyStatus.OPEN);
        result.setEmotion(Emotion.NEUTRAL);

        Node profileBullet = findProfileBullet(html);
        String authorName = extractAuthor(profileBullet);
        result.setAuthor(authorName);
        result.setAccountId(authorName);
        result.setAvatarUrl(extractAvatarUrl(profileBullet));
        // The message text is stored as the HTML of the content div, not as plain text.
        result.setText(extractMessageText(html));
        
        return result;
    }

    private MessageResult parseSearchResult(Node postDiv) throws ParserException {
        String html = postDiv.toHtml();

        // The first link in the entry, in document order, serves as the message identifier.
        String id = extractFirstLink(html);

        Node profileList = findProfileList(html);
        String htmlText = profileList.toHtml();

        // The date is the text of the profile list's second bullet.
        String dateText = extractBulletText(htmlText);
        MessageResult result = new MessageResult(id, dateConverter, dateText);
        result.setEmotion(Emotion.NEUTRAL);
        result.setText(extractMessageText(html));

        // The container name and URL both come from one link, found by scanning the profile list's
        // bullets from the end.
        LinkTag containerLink = findContainerLink(htmlText);
        result.setContainerText(containerLink.getLinkText());
        result.setContainerUrl(containerLink.getLink());

        return result;
    }

    private Node findProfileBullet(String html) throws ParserException {
        parser.setInputHTML(html);

        // Only the first definition list with the STRINGS[6] class is considered, even if the page
        // holds several.
        NodeFilter profileBulletFilter = new AndFilter(new NodeClassesFilter(DefinitionList.class),
                new HasAttributeFilter(STRINGS[5], STRINGS[6]));

        NodeList profileBullets = parser.extractAllNodesThatMatch(profileBulletFilter);

        if (profileBullets.size() != 0) {
            Node profileBullet = profileBullets.elementAt(0);
            // The list is re-parsed on its own so that only its bullets are collected.
            parser.setInputHTML(profileBullet.toHtml());
            profileBullets = parser.extractAllNodesThatMatch(new NodeClassesFilter(DefinitionListBullet.class));

            for (int i = 0; i < profileBullets.size(); i++) {
                profileBullet = profileBullets.elementAt(i);
                parser.setInputHTML(profileBullet.toHtml());
                NodeFilter filter = new AndFilter(new NodeClassesFilter(Span.class),
                        new HasAttributeFilter(STRINGS[5], STRINGS[8]));
                // A bullet is chosen only if it contains no Span with the STRINGS[8] attribute.
                // For example, if bullet 0 has such a span and bullet 1 does not, bullet 1 is
                // returned.
                if (parser.extractAllNodesThatMatch(filter).size() == 0) {
                    return profileBullet;
                }
            }
        }

        throw new ParserException(STRINGS[9]);
    }

    private String extractAuthor(Node profileBullet) throws ParserException {
        parser.setInputHTML(profileBullet.toHtml());
        NodeList linkList = parser.extractAllNodesThatMatch(new NodeClassesFilter(LinkTag.class));
        
        // The first link with non-empty text names the author. If every link is empty or absent,
        // the bullet's whole trimmed plain text is used instead.
        for (Node node : linkList.toNodeArray()) {
            if (node instanceof LinkTag) {
                LinkTag link = (LinkTag) node;
                String authorName = link.getLinkText();
                if (!StringUtil.isEmpty(authorName)) {
                    return authorName;
                }
            }
        }
        return profileBullet.toPlainTextString().trim();
    }

    private String extractAvatarUrl(Node profileBullet) throws ParserException {
        parser.setInputHTML(profileBullet.toHtml());
        NodeList linkList = parser.extractAllNodesThatMatch(new NodeClassesFilter(LinkTag.class));
        // Links without children are skipped. Only images that are direct children of a link
        // count, and the first one found in document order is returned.
        for (Node linkNode : linkList.toNodeArray()) {
            if (linkNode.getChildren() == null) {
                continue;
            }
            for (Node node : linkNode.getChildren().toNodeArray()) {
                if (node instanceof ImageTag) {
                    ImageTag image = (ImageTag) node;
                    return image.getImageURL();
                }
            }
        }
        // A profile without a linked image gets a null avatar URL rather than an exception.
        return null;
    }

    private String extractDateText(String html) throws ParserException {
        parser.setInputHTML(html);

        NodeFilter dateDivFilter = new AndFilter(new NodeClassesFilter(ParagraphTag.class),
                new HasAttributeFilter(STRINGS[5], STRINGS[12]));

        NodeList dateDivs = parser.extractAllNodesThatMatch(dateDivFilter);

        if (dateDivs.size() != 0) {
            Node dateDiv = dateDivs.elementAt(0);
            NodeList children = dateDiv.getChildren();
            // The paragraph's direct children are scanned from last to first, so the trailing text
            // node is taken and any leading text before inner tags is ignored.
            for (int i = children.size() - 1; i >= 0; i--) {
                Node child = children.elementAt(i);
                if (child instanceof TextNode) {
                    return child.getText()
                            .replace("", "")
                            .replace(STRINGS[11], "")
                            .trim();
                }
            }
        }

        throw new ParserException(STRINGS[24]);
    }

    private String extractMessageText(String html) throws ParserException {
        parser.setInputHTML(html);

        NodeFilter messageFilter = new AndFilter(new NodeClassesFilter(Div.class),
                new HasAttributeFilter(STRINGS[5], STRINGS[23]));

        NodeList messageText = parser.extractAllNodesThatMatch(messageFilter);
        if (messageText.size() != 0) {
            // The first matching div's full HTML is returned, markup included.
            return messageText.elementAt(0).toHtml();
        }
        throw new ParserException(STRINGS[14]);
    }

    private Node findProfileList(String html) throws ParserException  {
        parser.setInputHTML(html);

        NodeFilter listFilter = new AndFilter(new NodeClassesFilter(DefinitionList.class),
                new HasAttributeFilter(STRINGS[5], STRINGS[1]));

        NodeList listNodes = parser.extractAllNodesThatMatch(listFilter);
        if (listNodes.size() != 0) {
            return listNodes.elementAt(0);
        }

        throw new ParserException(STRINGS[22]);
    }

    private LinkTag findContainerLink(String html) throws ParserException {
        parser.setInputHTML(html);
        NodeList nodeList = parser.extractAllNodesThatMatch(new NodeClassesFilter(DefinitionListBullet.class));

        // Walking backwards returns the link in the last bullet that has a direct link child.
        // Bullets with no children or no link child are passed over.
        for (int i = nodeList.size() - 1; i >= 0; i--) {
            Node node = nodeList.elementAt(i);
            if (node instanceof DefinitionListBullet) {
                NodeList childrenBullets = node.getChildren();
                if (childrenBullets != null) {
                    for (Node linkNode : childrenBullets.toNodeArray()) {
                        if (linkNode instanceof LinkTag) {
                            return (LinkTag) linkNode;
                        }
                    }
                }
            }
        }

        throw new ParserException(STRINGS[21]);
    }

    private String extractBulletText(String html) throws ParserException {
        parser.setInputHTML(html);
        NodeList linkList = parser.extractAllNodesThatMatch(new NodeClassesFilter(DefinitionListBullet.class));
        // At least two bullets are required. With three bullets, the text of the one at index 1 is
        // returned.
        if (linkList.size() > 1) {
            return linkList.elementAt(1).toPlainTextString().trim();
        }
        throw new ParserException(STRINGS[25]);
    }

    private String extractFirstLink(String html) throws ParserException {
        parser.setInputHTML(html);
        NodeList linkList = parser.extractAllNodesThatMatch(new NodeClassesFilter(LinkTag.class));
        if (linkList.size() != 0) {
            return ((LinkTag) linkList.elementAt(0)).getLink();
        }
        throw new ParserException(STRINGS[13]);
    }

    private static String[] unpackStrings() {
        String[] strings = new String[26];
        // The second segment continues at the index returned by the first, so the two calls fill
        // one contiguous run of the 26 slots.
        int count = unpack("", 4, strings, 0);
        unpack("", 24, strings, count);
        return strings;
    }

    // The first entry has the given length; every further entry is preceded by a length character
    private static int unpack(String packed, int firstLength, String[] target, int index) {
        int length = firstLength;
        int position = 0;
        while (true) {
            // Each slice is decoded before being stored. Writing past the array's end throws
            // ArrayIndexOutOfBoundsException.
            target[index++] = decode(packed.substring(position, position + length));
            position += length;
            if (position >= packed.length()) {
                return index;
            }
            // The length character's numeric code is the next entry's length, so one entry can be
            // at most 65535 characters.
            length = packed.charAt(position);
            position++;
        }
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int indexXor;
            // Character i is XORed with one of seven fixed keys chosen by i % 7, so the key
            // sequence repeats every seven characters. Applying XOR twice restores the input, so
            // the same routine also encodes.
            switch (i % 7) {
                case 0 :
                    indexXor = 0x57;
                    break;
                case 1 :
                    indexXor = 0x69;
                    break;
                case 2 :
                    indexXor = 0x66;
                    break;
                case 3 :
                    indexXor = 0x7b;
                    break;
                case 4 :
                    indexXor = 0x57;
                    break;
                case 5 :
                    indexXor = 0x78;
                    break;
                default :
                    indexXor = 0x12;
                    break;
            }
            chars[i] = (char) (chars[i] ^ indexXor);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
