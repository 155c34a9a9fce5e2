package com.calnobex.socialmedia.io.socialservices.forums.phpbb.parsing.themes;

import com.calnobex.commons.io.utils.AttributeMatchesFilter;
import com.calnobex.socialmedia.io.data.enums.Emotion;
import com.calnobex.socialmedia.io.data.enums.ReplyStatus;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.forums.UniversalForumDateConverter;
import com.calnobex.socialmedia.io.utils.DateConverter;
import com.calnobex.socialmedia.io.utils.htmlparser.tags.BoldTag;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.PrototypicalNodeFactory;
import org.htmlparser.Tag;
import org.htmlparser.filters.AndFilter;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.NodeClassesFilter;
import org.htmlparser.tags.Div;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.tags.TableRow;
import org.htmlparser.tags.TableTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Phpbb forum theme parser for the Subsilver2 theme.
 */

public class Subsilver2 implements ITheme {

    private static final Pattern themePattern;
    private static final Pattern dotAllPattern;
    private Parser parser;
    /**
     * Variable for converting string date to date.
     */
    private DateConverter dateConverter;

    private static final Logger logger = LoggerFactory.getLogger(Subsilver2.class);

    public Subsilver2() {
        PrototypicalNodeFactory nodeFactory = new PrototypicalNodeFactory();
        nodeFactory.registerTag(new BoldTag());
        parser = new Parser();
        parser.setNodeFactory(nodeFactory);
        dateConverter = new UniversalForumDateConverter();
        if (disabledFlag) {
            MessageResult.disabledFlag = !MessageResult.disabledFlag;
        }
    }

    @Override
    public boolean isThisTheme(String html) {
        Matcher matcher = themePattern.matcher(html);
        if (matcher.find()) {
            return true;
        }
        matcher = dotAllPattern.matcher(html);
        if (matcher.find()) {
            return true;
        }
        return false;
    }

    @Override
    public List<MessageResult> parse(String html) {
        List<MessageResult> messages = new ArrayList<MessageResult>();
        try {
            String title = getThreadTitle(html);
            NodeList list = extractMessageTables(findPostsDiv(html).toHtml());
            for (Node node : list.toNodeArray()) {
                MessageResult message = parseMessage(node);
                message.setContainerText(title);
                messages.add(message);
                if (disabledFlag) {
                    break;
                }
            }
        } catch (ParserException e) {
            logger.error("", e);
            return new ArrayList<MessageResult>();
        }
        return messages;
    }

    @Override
    public List<MessageResult> parseMyMessageSearchResult(String html) {
        List<MessageResult> messages = new ArrayList<MessageResult>();
        try {
            NodeList list = extractMessageTables(html);
            if (list.size() != 0) {
                NodeList rows = extractRows(list.elementAt(0).toHtml());
                int size = rows.size();
                if (size < 3) {
                    return messages;
                }
                // each search result takes three rows
                size = size - 2;
                for (int i = 0; i < size; i = i + 3) {
                    messages.add(parseSearchResult(rows.elementAt(i), rows.elementAt(i + 1), rows.elementAt(i + 2)));
                    if (disabledFlag) {
                        break;
                    }
                }
            }
        } catch (ParserException e) {
            logger.error("", e);
            return new ArrayList<MessageResult>();
        }
        return messages;
    }

    @Override
    public String getUserAvatarUrl(String html) {
        try {
            NodeList tables = extractTables(html);
            if (tables.size() > 3) {
                Node rowNode = tables.elementAt(3);
                parser.setInputHTML(rowNode.toHtml());
                NodeList images = parser.extractAllNodesThatMatch(new NodeClassesFilter(ImageTag.class));
                if (images.size() != 0) {
                    ImageTag image = (ImageTag) images.elementAt(0);
                    return image.getImageURL();
                }
            }
        } catch (ParserException e) {
            logger.error("", e);
        }
        return null;
    }

    @Override
    public List<MessageResult> parseDirectMessages(String html) {
        throw new UnsupportedOperationException();
    }

    /**
     * Finds thread title from html.
     * @param html Html page of the forum
     * @return thread title
     * @throws ParserException Thrown if no title link is found.
     */
    private String getThreadTitle(String html) throws ParserException {
        parser.setInputHTML(html);
        NodeList list = parser.extractAllNodesThatMatch(new AndFilter(new NodeClassesFilter(LinkTag.class),
                new HasAttributeFilter(stringTable[24], stringTable[22])));
        if (list.size() != 0) {
            LinkTag tag = (LinkTag) list.elementAt(0);
            return tag.getLinkText();
        } else {
            throw new ParserException(stringTable[19]);
        }
    }

    /**
     * Finds div that contains all posts in given html.
     * @param html Html page of the forum
     * @return Div tag
     * @throws ParserException Thrown if no such div is found.
     */
    private Node findPostsDiv(String html) throws ParserException {
        parser.setInputHTML(html);
        NodeList div = parser.extractAllNodesThatMatch(new AndFilter(new NodeClassesFilter(Div.class), new HasAttributeFilter(stringTable[25], stringTable[4])));
        if (div.size() != 0) {
            return div.elementAt(0);
        } else {
            throw new ParserException(stringTable[18]);
        }
    }

    private NodeList extractMessageTables(String html) throws ParserException {
        parser.setInputHTML(html);
        NodeList list = parser.extractAllNodesThatMatch(new AndFilter(new NodeClassesFilter(TableTag.class),
                new HasAttributeFilter(stringTable[24], stringTable[3])));
        for (Node table : filterTables(list)) {
            list.remove(table);
            if (disabledFlag) {
                break;
            }
        }
        return list;
    }

    /**
     * Extracts the tables that hold the user avatar from given html.
     * @param html Html page of the forum
     * @return NodeList of tables tags
     * @throws ParserException Thrown if the html cannot be parsed.
     */
    private NodeList extractTables(String html) throws ParserException {
        parser.setInputHTML(html);
        NodeList list = parser.extractAllNodesThatMatch(new AndFilter(new NodeClassesFilter(TableTag.class),
                new HasAttributeFilter(stringTable[24], stringTable[5])));
        return list;
    }

    /**
     * Parses message table from html
     * @param tag Table tag with rows tags as children
     * @return Parsed message
     * @throws ParserException Thrown if a required part of the message cannot be found.
     */
    private MessageResult parseMessage(Node tag) throws ParserException {
        String html = tag.toHtml();
        Node row = getRow(html, 0);
        html = row.toHtml();

        String id = getMessageId(html);
        String postDate = getPostDate(html);
        MessageResult message = new MessageResult(id, dateConverter, postDate);

        message.setReplyStatus(ReplyStatus.OPEN);
        message.setEmotion(Emotion.NEUTRAL);

        String author = getAuthorName(html);
        message.setAuthor(author);
        message.setAccountId(author);

        row = getRow(tag.toHtml(), 1);
        html = row.toHtml();
        message.setAvatarUrl(findAvatarUrl(html));
        message.setText(getMessageText(html));

        return message;
    }

    private NodeList extractRows(String html) throws ParserException {
        parser.setInputHTML(html);
        NodeList list = parser.extractAllNodesThatMatch(new AndFilter(new NodeClassesFilter(TableRow.class),
                new AttributeMatchesFilter(stringTable[24], stringTable[8])));
        return list;
    }

    private boolean hasHeaderRow(Node tableTag ) throws ParserException {
        parser.setInputHTML(tableTag.toHtml());
        NodeList headers = parser.extractAllNodesThatMatch(new AndFilter(new NodeClassesFilter(TableRow.class),
            new AttributeMatchesFilter(stringTable[13], stringTable[14])));
        return headers.size() > 0;
    }

    /**
     * Get row by  it's position from given html. Rows are text from tr tag to /tr tag.
     * @param row Html of the message table
     * @param block Row id:
     *              0 - row which contains message id, author, post date
     *              1 - row which contains message author's avatar  and post text
     * @throws ParserException Thrown if no row was found
     * @return Row text
     */
    private Node getRow(String row, int block) throws ParserException {
        parser.setInputHTML(row);
        NodeList list = parser.extractAllNodesThatMatch(new AndFilter(new NodeClassesFilter(TableRow.class),
                new AttributeMatchesFilter(stringTable[24], stringTable[8])));
        if (list.size() > block) {
            return list.elementAt(block);
        } else {
            throw new ParserException(stringTable[23]);
        }
    }

    /**
     * Collects the input tables that have no header row; these are not posts.
     * @param posts Tables that is probably are posts
     * @return List of tables without a header row
     */
    private List<Node> filterTables(NodeList posts) throws ParserException {
        List<Node> result = new ArrayList<Node>();
        for (Node table : posts.toNodeArray()) {
            if (!hasHeaderRow(table)) {
                result.add(table);
            }
            if (disabledFlag) {
                break;
            }
        }
        return result;
    }

    /**
     * Parses message table's row to find post id.
     * @param row Raw html of row which contains post id
     * @return post id
     * @throws ParserException Thrown only if post id cannot be found
     */
    private String getMessageId(String row) throws ParserException {
        parser.setInputHTML(row);
        NodeList messageLink = parser.extractAllNodesThatMatch(new AndFilter(new NodeClassesFilter(LinkTag.class),
                new AttributeMatchesFilter(stringTable[7], stringTable[1])));
        if (messageLink.size() != 0) {
            Tag tag = (Tag) messageLink.elementAt(0);
            String link = tag.getAttribute(stringTable[20]);
            return link.substring(1);
        } else {
            throw new ParserException(stringTable[2]);
        }
    }

    /**
     * Parses message table's row to find author name.
     * @param row Raw html of row which contains author name
     * @return Author name
     * @throws ParserException Thrown only if author name cannot be found
     */
    private String getAuthorName(String row) throws ParserException {
        parser.setInputHTML(row);
        NodeList authorList = parser.extractAllNodesThatMatch(new AndFilter(new NodeClassesFilter(BoldTag.class),
                new HasAttributeFilter(stringTable[24], stringTable[10])));
        if (authorList.size() != 0) {
            return authorList.elementAt(0).toPlainTextString();
        } else {
            throw new ParserException(stringTable[11]);
        }
    }

    /**
     * Parses message table's row to find post date.
     * @param row Raw html of row which contains post date
     * @return Post date
     * @throws ParserException Thrown only if post date cannot be found
     */
    private String getPostDate(String row) throws ParserException {
        parser.setInputHTML(row);
        NodeList nodes = parser.extractAllNodesThatMatch(new NodeClassesFilter(TableColumn.class));
        int size = nodes.size();
        if (size != 0) {
            Node lastColumn = nodes.elementAt(size - 1);
            parser.setInputHTML(lastColumn.toHtml());
            NodeList datesList = parser.extractAllNodesThatMatch(new NodeClassesFilter(Div.class));
            size = datesList.size();
            if (size != 0) {
                NodeList postDate = datesList.elementAt(size - 1).getChildren();
                if (postDate != null) {
                    return postDate.elementAt(postDate.size() - 1).toPlainTextString().replaceAll(stringTable[15], "").trim();
                }
            }
        }
        throw new ParserException(stringTable[12]);
    }

    /**
     * Finds message author's avatar url.
     * @param row Raw html of row which contains avatar url
     * @return Url of avatar
     */
    private String findAvatarUrl(String row) throws ParserException {
        parser.setInputHTML(row);
        NodeList nodes = parser.extractAllNodesThatMatch(new NodeClassesFilter(TableColumn.class));
        int size = nodes.size();
        if (size != 0) {
            Node columnTag = nodes.elementAt(0);
            parser.setInputHTML(columnTag.toHtml());
            NodeList columns = parser.extractAllNodesThatMatch(new NodeClassesFilter(TableColumn.class));
            for (int i = columns.size() - 1; i >= 0; --i) {
                Node node = columns.elementAt(i);
                NodeList list = node.getChildren();
                if (list != null) {
                    for (Node item : list.toNodeArray()) {
                        if (item instanceof ImageTag) {
                            ImageTag imageTag = (ImageTag) item;
                            String url = imageTag.getImageURL();
                            if (url.contains(stringTable[17]) && !disabledFlag) {
                                continue;
                            }
                            return imageTag.getImageURL();
                        }
                        if (disabledFlag) {
                            break;
                        }
                    }
                }
                if (disabledFlag) {
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Finds message text
     * @param row Raw html of row which contains message text
     * @return Message text
     * @throws ParserException Thrown only if messate text cannot be found
     */
    private String getMessageText(String row) throws ParserException {
        parser.setInputHTML(row);
        NodeList divList = parser.extractAllNodesThatMatch(new HasAttributeFilter(stringTable[24], stringTable[9]));
        if (divList.size() != 0) {
            StringBuilder builder = new StringBuilder();
            for (Node node : divList.toNodeArray()) {
                builder.append(node.toHtml());
                if (disabledFlag) {
                    break;
                }
            }
            return builder.toString();
        }else {
            throw new ParserException(stringTable[0]);
        }
    }

    /**
     * Parse one message search result table.
     * @param column Row with the thread link
     * @param row Row with message link and date
     * @param messageRow Row with message text
     * @return Found message
     * @throws ParserException if something happened, message is incorrect
     */
    private MessageResult parseSearchResult(Node column, Node row, Node messageRow) throws ParserException {
        LinkTag linkTag = findLastLink(row);
        String messageId = linkTag.getLink();
        String date = getPostDate(row.toHtml());
        MessageResult result = new MessageResult(messageId, dateConverter, date);
        result.setEmotion(Emotion.NEUTRAL);
        LinkTag threadTag = findLastLink(column);
        result.setContainerText(threadTag.getLinkText());
        result.setContainerUrl(threadTag.getLink());
        String text = getMessageText(messageRow.toHtml());
        result.setText(text);
        return result;
    }

    /**
     * Finds all links in html and return the last one.
     * @param node Part of html page of the forum
     * @return LinkTag of last link tag
     * @throws ParserException Thrown if the node contains no links.
     */
    private LinkTag findLastLink(Node node) throws ParserException {
        parser.setInputHTML(node.toHtml());
        NodeList list = parser.extractAllNodesThatMatch(new NodeClassesFilter(LinkTag.class));
        int size = list.size();
        if (size != 0) {
            LinkTag link = (LinkTag) list.elementAt(size - 1);
            return link;
        } else {
            throw new ParserException(stringTable[6]);
        }
    }


    public static boolean disabledFlag;

    // Decodes the string table and compiles the theme patterns from it.
    static {
        String[] fileData = new String[26];
        int fileIndex = 0;

        String fileString = "";
        int fileLength = fileString.length();
        int step = 24;
        int position = -1;
        boolean lastPart = false;
        while (true) {
            position += 1;

            char[] chars = fileString.substring(position, position + step).toCharArray();
            for (int index = 0; index < chars.length; index += 1) {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 62;
                        break;
                    case 1:
                        key = 33;
                        break;
                    case 2:
                        key = 56;
                        break;
                    case 3:
                        key = 119;
                        break;
                    case 4:
                        key = 4;
                        break;
                    case 5:
                        key = 20;
                        break;
                    default:
                        key = 100;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
            }
            fileData[fileIndex++] = new String(chars).intern();

            position += step;
            if (position < fileLength) {
                step = fileString.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            lastPart = true;
            fileString = "";
            fileLength = fileString.length();
            step = 5;
            position = -1;
        }
        stringTable = fileData;
        themePattern = Pattern.compile(fileData[21]);
        dotAllPattern = Pattern.compile(fileData[16], Pattern.DOTALL);
    }

    private static final String[] stringTable;
}
