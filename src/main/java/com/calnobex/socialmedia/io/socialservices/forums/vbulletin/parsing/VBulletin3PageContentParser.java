/*
 * Turns an HTML page of vBulletin 3 posts into MessageResult items. parsePage reads one heading
 * text for the whole page, finds every post table, and reads each table's thread link, date text,
 * author, avatar and message HTML. Every helper shares a single htmlparser Parser and resets its
 * input with setInputHTML before querying, so each query sees only the fragment it was handed. An
 * instance must not be used by two threads at once. The attribute names and values used by the
 * filters come from a string table decoded at class load.
 */
package com.calnobex.socialmedia.io.socialservices.forums.vbulletin.parsing;

import com.calnobex.commons.io.utils.AttributeContainsFilter;
import com.calnobex.commons.io.utils.AttributeMatchesFilter;
import com.calnobex.socialmedia.io.data.enums.ReplyStatus;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.messagefinder.PageContentParser;
import com.calnobex.socialmedia.io.socialservices.forums.UniversalForumDateConverter;
import com.calnobex.socialmedia.io.utils.DateConverter;
import com.calnobex.socialmedia.io.utils.htmlparser.tags.StrongTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.PrototypicalNodeFactory;
import org.htmlparser.filters.AndFilter;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.NodeClassesFilter;
import org.htmlparser.filters.OrFilter;
import org.htmlparser.tags.Div;
import org.htmlparser.tags.HeadingTag;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.tags.TableRow;
import org.htmlparser.tags.TableTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VBulletin3PageContentParser implements PageContentParser {

    /**
     * Reused by every helper; already extracted NodeLists stay usable after the input is replaced,
     * which the loops rely on when they reparse each node.
     */
    private final Parser parser;

    public VBulletin3PageContentParser() {
        PrototypicalNodeFactory factory = new PrototypicalNodeFactory();
        // Registering StrongTag makes the factory build StrongTag nodes, so class filters on
        // StrongTag can find them.
        factory.registerTag(new StrongTag());
        int startIndex = VBulletinCSVDateConverter.startIndex;
        parser = new Parser();
        parser.setNodeFactory(factory);
        if (startIndex != 0) {
            MessageResult.debugFlag = !MessageResult.debugFlag;
        }
    }

    @Override
    public List<MessageResult> parsePage(String pageContent) {
        int startIndex = VBulletinCSVDateConverter.startIndex;
        try {
            // Computed before any table is read; if no heading is found it throws, and the whole
            // page yields an empty list.
            String containerText = extractContainerText(pageContent);

            List<MessageResult> result = new ArrayList<MessageResult>();
            NodeList tables = findTables(pageContent);

            UniversalForumDateConverter dateConverter = new UniversalForumDateConverter();
            for (Node node : tables.toNodeArray()) {
                TableTag table = (TableTag) node;
                // Each table is parsed on its own, and tables that give null are dropped.
                MessageResult messageResult = parseMessage(table, dateConverter);
                if (messageResult != null) {
                    // Every result from the page gets the same container text.
                    messageResult.setContainerText(containerText);
                    result.add(messageResult);
                }

                if (startIndex != 0) break;
            }
            return result;
        } catch (ParserException e) {
            log.error("", e);
            return Collections.emptyList();
        }
    }

    private MessageResult parseMessage(TableTag table, DateConverter dateConverter)
            throws ParserException {
        TableRow firstRow = table.getRow(0);

        // A post needs a second row for the author and avatar, so tables with fewer rows are
        // skipped.
        if (table.getRowCount() < 2) return null;

        String threadLink = extractThreadLink(firstRow);
        // Tables without a matching thread link are not treated as posts.
        if (threadLink == null) {
            return null;
        }

        // The raw date text goes to MessageResult together with the converter; it can be null if
        // no content node was found.
        String dateText = extractPlainText(firstRow);
        MessageResult messageResult = new MessageResult(threadLink, dateConverter, dateText);
        // Every parsed post starts with the OPEN status.
        messageResult.setReplyStatus(ReplyStatus.OPEN);
        TableRow secondRow = table.getRow(1);
        String author = extractAuthor(secondRow);
        String avatarUrl = extractAvatarUrl(secondRow);
        messageResult.setAuthor(author);
        messageResult.setAvatarUrl(avatarUrl);
        // The body is searched across the whole table; if it is missing, the exception reaches
        // parsePage and empties the result.
        String text = extractMessageHtml(table);
        messageResult.setText(text);
        return messageResult;
    }

    /**
     * Tries two lookups in order: a table cell with a given attribute, taking the first strong or
     * heading tag inside it, then a heading whose attribute contains a given value.
     */
    private String extractContainerText(String pageContent) throws ParserException {
        parser.setInputHTML(pageContent);
        NodeList nodeList = parser.extractAllNodesThatMatch(new AndFilter(
                new NodeClassesFilter(new Class[]{TableColumn.class}), new HasAttributeFilter(strings[6], strings[14])
        ));

        if (nodeList.size() != 0) {
            Node tableColumn = nodeList.elementAt(0);
            // Reparsing only the cell's HTML limits the search to what is inside that cell.
            parser.setInputHTML(tableColumn.toHtml());
            nodeList = parser.extractAllNodesThatMatch(new NodeClassesFilter(new Class[]{StrongTag.class, HeadingTag.class}));
            if (nodeList.size() != 0) {
                return nodeList.elementAt(0).toPlainTextString().trim();
            }
        }

        parser.setInputHTML(pageContent);
        nodeList = parser.extractAllNodesThatMatch(new AndFilter(
                new NodeClassesFilter(new Class[]{HeadingTag.class}),
                new AttributeContainsFilter(strings[0], strings[3])));
        if (nodeList.size() != 0) {
            return nodeList.elementAt(0).toPlainTextString().trim();
        }

        // Neither lookup found anything, and this failure makes parsePage return an empty list.
        throw new ParserException(strings[16]);
    }

    private NodeList findTables(String pageContent) throws ParserException {
        parser.setInputHTML(pageContent);
        return parser.extractAllNodesThatMatch(new AndFilter(
                new NodeClassesFilter(new Class[]{TableTag.class}),
                new AttributeMatchesFilter(strings[13], strings[1])
        ));
    }

    private String extractThreadLink(Node node) throws ParserException {
        parser.setInputHTML(node.toHtml());

        NodeList linkNodes = parser.extractAllNodesThatMatch(new AndFilter(
                new NodeClassesFilter(new Class[]{LinkTag.class}),
                new AttributeMatchesFilter(strings[13], strings[18])
        ));

        // Only the first matching link is used; null tells parseMessage to skip the table.
        if (linkNodes.size() != 0) {
            LinkTag linkTag = ((LinkTag) linkNodes.elementAt(0));
            return linkTag.getLink();
        }

        return null;
    }

    private String extractPlainText(Node node) {
        try {
            // Failures are logged and turned into null, so a missing date does not stop the post
            // from being parsed.
            return findContentNode(node).toPlainTextString().trim();
        } catch (ParserException e) {
            log.error("", e);
            return null;
        }
    }

    /**
     * Returns the first non-link child of the first cell or div that contains a matching link, if
     * that child holds such a link too. Otherwise it returns the cell or div itself.
     */
    private Node findContentNode(Node node) throws ParserException {
        parser.setInputHTML(node.toHtml());

        int startIndex = VBulletinCSVDateConverter.startIndex;
        NodeList nodeList = parser.extractAllNodesThatMatch(new NodeClassesFilter(new Class[]{TableColumn.class, Div.class}));

        Node[] nodes = nodeList.toNodeArray();
        for (Node tdNode : nodes) {
            if (hasLink(tdNode)) {
                NodeList children = tdNode.getChildren();
                // A matching node without a child list is returned as it is.
                if (children == null) {
                    return tdNode;
                }
                for (Node childNode : children.toNodeArray()) {
                    // link tags themselves are skipped, only containers of a matching link count
                    if (!(childNode instanceof LinkTag) && hasLink(childNode)) {
                        return childNode;
                    }
                    if (startIndex != 0)
                        break;
                }
                return tdNode;
            }
            if (startIndex != 0) {
                break;
            }
        }

        // No cell or div held a matching link.
        throw new ParserException(strings[11]);
    }

    private boolean hasLink(Node node) throws ParserException {
        // Every call reparses the whole HTML of the given node, so checking each child reparses
        // each fragment again.
        parser.setInputHTML(node.toHtml());
        NodeList linkNodes = parser.extractAllNodesThatMatch(new AndFilter(
                new NodeClassesFilter(new Class[]{LinkTag.class}),
                new AttributeMatchesFilter(strings[8], strings[17])
        ));
        return linkNodes.size() != 0;
    }

    /**
     * Returns the trimmed text of the first link that carries the attribute; null when there is
     * none or parsing fails.
     */
    private String extractAuthor(Node node) {
        try {
            parser.setInputHTML(node.toHtml());
            NodeList nodeList = parser.extractAllNodesThatMatch(new AndFilter(
                    new NodeClassesFilter(new Class[]{LinkTag.class}),
                    new HasAttributeFilter(strings[0], strings[5])
            ));
            if (nodeList.size() == 0) {
                return null;
            }
            LinkTag linkTag = (LinkTag) nodeList.elementAt(0);
            return linkTag.getLinkText().trim();
        } catch (ParserException e) {
            log.error("", e);
            return null;
        }
    }

    private String extractAvatarUrl(TableRow row) {
        int startIndex = VBulletinCSVDateConverter.startIndex;
        // Only the first column of the row is searched; the row must have at least one column,
        // because this index is read outside the try.
        TableColumn tableColumn = row.getColumns()[0];
        try {
            parser.setInputHTML(tableColumn.toHtml());
            // Candidate links are those where either of two attributes contains its given value.
            NodeList nodeList = parser.extractAllNodesThatMatch(new AndFilter(
                    new NodeClassesFilter(new Class[]{LinkTag.class}),
                    new OrFilter(
                            new AttributeContainsFilter(strings[7], strings[9]),
                            new AttributeContainsFilter(strings[15], strings[12])
                    )
            ));

            // Returns the source of the first image inside a candidate link; links without an
            // image are passed over, and null means none was found.
            for (Node node : nodeList.toNodeArray()) {
                parser.setInputHTML(node.toHtml());
                NodeList imgNodes = parser.extractAllNodesThatMatch(new NodeClassesFilter(new Class[]{ImageTag.class}));
                if (imgNodes.size() != 0) {
                    ImageTag imgTag = (ImageTag) imgNodes.elementAt(0);
                    return imgTag.getImageURL();
                }

                if (startIndex != 0) break;
            }
            return null;
        } catch (ParserException e) {
            log.error("", e);
            return null;
        }
    }

    private String extractMessageHtml(Node node) throws ParserException {
        parser.setInputHTML(node.toHtml());
        NodeList nodeList = parser.extractAllNodesThatMatch(new AndFilter(
                new NodeClassesFilter(new Class[]{Div.class}),
                new AttributeMatchesFilter(strings[10], strings[2])
        ));

        if (nodeList.size() != 0) {
            // Returns the outer HTML of the first matching div, tag included, not just its text.
            return nodeList.elementAt(0).toHtml();
        }
        throw new ParserException(strings[4]);
    }

    private static final Logger log;
    /**
     * Filled by the static block below at class load, before any instance can use it.
     */
    private static final String[] strings;

    static {
        // Nineteen slots are filled by two unpack calls, and the second call starts writing at the
        // slot count the first call returns.
        String[] parts = new String[19];
        // The first part is 5 chars long in the first packed string and 8 in the second; later
        // lengths come from the packed strings themselves.
        int count = unpack("", 5, parts, 0);
        unpack("", 8, parts, count);
        strings = parts;
        log = LoggerFactory.getLogger(VBulletin3PageContentParser.class);
    }

    /**
     * Decodes the parts of a packed string into the target array, starting at the given position.
     * Each part after the first is preceded by a char holding its length.
     */
    private static int unpack(String packed, int firstLength, String[] target, int count) {
        // Uses the same layout as the parser's decoder: the first part has the given length, and
        // each later part follows a char holding its length. Returns the next free slot in the
        // target array.
        int length = packed.length();
        int partLength = firstLength;
        int index = -1;
        while (true) {
            index++;
            target[count++] = decode(packed.substring(index, index + partLength));
            if ((index += partLength) >= length) {
                return count;
            }
            partLength = packed.charAt(index);
        }
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String encoded) {
        // Same position-keyed XOR scheme as the other decoders, with this class's own seven keys.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 59;
                    break;
                case 4:
                    key = 88;
                    break;
                case 5:
                    key = 48;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
