/*
 * Parses HTML pages from a forum theme into MessageResult objects: topic pages, the user's own
 * search results, direct messages and the avatar URL. A class initializer first fills a string
 * table, and the fields below it compile their regexes and build their filter arguments and error
 * texts from that table. Every helper reuses the one `parser` field and resets its input before
 * each extraction, so one helper's result is already a detached NodeList before the next helper
 * re-parses a fragment. Missing markup usually becomes a ParserException, which the public methods
 * log before returning an empty list or null. When `Subsilver2.disabledFlag` is true, each loop
 * stops after its first pass.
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
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.filters.AndFilter;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.NodeClassesFilter;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.Span;
import org.htmlparser.tags.TableColumn;
import org.htmlparser.tags.TableRow;
import org.htmlparser.tags.TableTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser for SubSilver theme
 */
public class SubSilver implements ITheme {
    /**
     * Holds the 27 decoded values that the patterns, attribute names and exception messages below
     * index into.
     */
    private static final String[] strings;

    static {
        // decodes the encoded string table: length-prefixed parts, each XOR-ed with a rotating key
        String[] values = new String[27];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // The first part of the first source has length 5; after that, the character just past
        // each part gives the length of the next part.
        int partLength = 5;
        int position = -1;
        boolean secondPart = false;
        while (true) {
            char[] chars = encoded.substring(++position, position + partLength).toCharArray();
            // The key index restarts at zero for each part, so the first character of every part
            // uses the first key of the 7-key cycle.
            for (int k = 0; k < chars.length; k++) {
                int key;
                switch (k % 7) {
                    case 0:
                        key = 112;
                        break;
                    case 1:
                        key = 56;
                        break;
                    case 2:
                        key = 27;
                        break;
                    case 3:
                        key = 104;
                        break;
                    case 4:
                        key = 63;
                        break;
                    case 5:
                        key = 84;
                        break;
                    default:
                        key = 114;
                        break;
                }
                chars[k] = (char) (chars[k] ^ key);
            }
            values[count++] = new String(chars).intern();
            // position then points at the length character, and the pre-increment at the next
            // substring moves it past that character.
            if ((position += partLength) < encodedLength) {
                partLength = encoded.charAt(position);
                continue;
            }
            // After the first source runs out, decoding switches once to the second source with a
            // starting part length of 11, and it ends when that source runs out too.
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            partLength = 11;
            position = -1;
            secondPart = true;
        }
        strings = values;
    }

    /**
     * Static initializers run in source order, so these fields have to stay below the decoding
     * block, or `strings` would still be null here.
     */
    private static final Pattern themePattern = Pattern.compile(strings[5]);
    private static final Pattern altThemePattern = Pattern.compile(strings[22], Pattern.DOTALL);
    private static final Pattern leadingTextPattern = Pattern.compile(strings[8]);
    private static final Pattern replyCountPattern = Pattern.compile(strings[17]);
    private static final Pattern bodyPrefixPattern = Pattern.compile(strings[12], Pattern.DOTALL);

    private Parser parser = new Parser();
    private DateConverter dateConverter = new UniversalForumDateConverter();

    private static final Logger log = LoggerFactory.getLogger(SubSilver.class);

    @Override
    public boolean isThisTheme(String html) {
        if (themePattern.matcher(html).find()) {
            return true;
        } else {
            return altThemePattern.matcher(html).find();
        }
    }

    @Override
    public List<MessageResult> parse(String html) {
        // The flag is read once per call, and when it is true only the first message row is
        // parsed.
        boolean stop = Subsilver2.disabledFlag;

        try {
            // The title lookup runs first, so a page without a matching title link throws and ends
            // up as an empty list rather than untitled messages.
            String myResourceTitle = extractTitle(html);
            TableTag messageTable = findMessageTable(html);
            String tableHtml = messageTable.toHtml();
            NodeList bodyRows = extractRows(tableHtml);
            int bodyRowsCount = bodyRows.size();
            List<MessageResult> results = new ArrayList<>();
            // Only even-indexed rows are message rows: with five body rows, rows 0, 2 and 4 are
            // parsed and rows 1 and 3 are skipped.
            for (int i = 0; i < bodyRowsCount; i = i + 2) {
                TableRow tableRow = (TableRow) bodyRows.elementAt(i);
                MessageResult message = parseMessageRow(tableRow);
                message.setContainerText(myResourceTitle);
                results.add(message);
                if (stop) {
                    break;
                }
            }
            return results;
        } catch (ParserException e) {
            log.error("", e);
            return new ArrayList<>();
        }
    }

    @Override
    public List<MessageResult> parseMyMessageSearchResult(String html) {
        boolean stop = Subsilver2.disabledFlag;

        try {
            TableTag messageTable = findMessageTable(html);
            int rowCount = messageTable.getRowCount();
            // Row 0 is never read as a result, and each result uses three rows from row 1 on: with
            // 7 rows, i takes 1 and 4, reading rows 1–3 and 4–6, and with 8 rows, row 7 is left
            // over.
            if (rowCount > 3) {
                List<MessageResult> results = new ArrayList<>();
                for (int i = 1; i < rowCount - 2; i = i + 3) {
                    TableRow row1 = messageTable.getRow(i);
                    TableRow row2 = messageTable.getRow(i + 1);
                    TableRow row3 = messageTable.getRow(i + 2);
                    // each search result spans three consecutive rows
                    MessageResult message = parseSearchResultRow(row1, row2, row3);
                    results.add(message);
                    if (stop) {
                        break;
                    }
                }
                return results;
            }
        } catch (ParserException e) {
            log.error("", e);
        }

        return new ArrayList<>();
    }

    @Override
    public String getUserAvatarUrl(String html) {
        try {
            TableTag messageTable = findMessageTable(html);
            ImageTag imageTag = findLastAvatarImage(messageTable);
            // null means either no row in the table has an image or the table itself was not
            // found.
            return imageTag == null ? null : imageTag.getImageURL();
        } catch (ParserException e) {
            log.error("", e);
            return null;
        }
    }

    @Override
    public List<MessageResult> parseDirectMessages(String pageHtml) {
        // rows 1-3 hold sender, recipient and date in their second column; row 5 holds the message text
        try {
            TableTag table = findMessageTable(pageHtml);
            // Row 5 is read below, so at least six rows are needed, and smaller tables give an
            // empty list.
            if (table.getRowCount() > 5) {
                String sentRow = table.getRow(1).getColumns()[1].toPlainTextString();
                String receivedRow = table.getRow(2).getColumns()[1].toPlainTextString();
                String dateTextRow = table.getRow(3).getColumns()[1].toPlainTextString();
                String messagePlainText = table.getRow(5).getColumns()[0].toPlainTextString();

                // There is no message id to pass in, so null goes to the constructor, and the date
                // text is handed to the converter.
                MessageResult directMessageResult = new MessageResult(null, dateConverter, dateTextRow);
                directMessageResult.setEmotion(Emotion.NEUTRAL);
                directMessageResult.setAuthor(sentRow);
                directMessageResult.setAccountId(sentRow);
                directMessageResult.setRecipientAccountId(receivedRow);
                directMessageResult.setRecipientName(receivedRow);
                directMessageResult.setText(messagePlainText);
                // The container text is set to the message body because a direct message has no
                // topic title.
                directMessageResult.setContainerText(messagePlainText);
                return Collections.singletonList(directMessageResult);
            }
        } catch (ParserException e) {
            log.error("", e);
        }

        return new ArrayList<>();
    }

    private String extractTitle(String html) throws ParserException {
        // Input has to be reset before each extraction, and the same is done again before the
        // fallback search.
        parser.setInputHTML(html);
        NodeList links = parser.extractAllNodesThatMatch(new AndFilter(new NodeClassesFilter(new Class[]{LinkTag.class}), // <a
            new HasAttributeFilter(strings[0], strings[11])));
        // The fallback uses a contains-filter on another attribute for when no link matches the
        // exact attribute value.
        if (links.size() == 0) {
            parser.setInputHTML(html);
            links = parser.extractAllNodesThatMatch(new AndFilter(new NodeClassesFilter(new Class[]{LinkTag.class}), // <a
            new AttributeContainsFilter(strings[16], strings[1])));
        }
        if (links.size() != 0) {
            LinkTag title = (LinkTag) links.elementAt(0);
            return title.getLinkText();
        } else {
            throw new ParserException(strings[4]);
        }
    }

    private TableTag findMessageTable(String html) throws ParserException {
        parser.setInputHTML(html);
        // Only the first matching table is used, and the public methods rely on this throwing when
        // none matches.
        NodeList tables = parser.extractAllNodesThatMatch(new AndFilter(new NodeClassesFilter(new Class[]{TableTag.class}), // <table
            new HasAttributeFilter(strings[7], strings[2])));
        if (tables.size() != 0) {
            return (TableTag) tables.elementAt(0);
        } else {
            throw new ParserException(strings[21]);
        }
    }

    private NodeList extractRows(String html) throws ParserException {
        boolean stop = Subsilver2.disabledFlag;

        parser.setInputHTML(html);
        // All rows are collected, nested ones included, so rows of inner tables in message cells
        // can pass the column check too.
        NodeList rows = parser.extractAllNodesThatMatch(new NodeClassesFilter(new Class[]{TableRow.class})); // <tr>
        // The returned list holds the rows with no matching column, despite the method name, and
        // those are the rows removed here, so only rows with such a column remain.
        List<Node> headerRows = filterNonHeaderRows(rows);
        for (Node headerRow : headerRows) {
            rows.remove(headerRow);
            if (stop) {
                break;
            }
        }
        return rows;
    }

    private List<Node> filterNonHeaderRows(NodeList rows) throws ParserException {
        List<Node> headerRows = new ArrayList<>();
        Node[] rowArray = rows.toNodeArray();

        boolean stop = Subsilver2.disabledFlag;

        for (Node node : rowArray) {
            try {
                if (!hasMatchingColumn(node)) {
                    headerRows.add(node);
                }
            } catch (ParserException e) {
                // Rethrown as is, so the first row that fails to parse ends the whole scan.
                throw e;
            }

            if (stop) {
                break;
            }
        }

        return headerRows;
    }

    private boolean hasMatchingColumn(Node node) throws ParserException {
        // Each row is re-parsed from its own HTML, so a cell found here has to be inside that row.
        parser.setInputHTML(node.toHtml());
        NodeList headers = parser.extractAllNodesThatMatch(new AndFilter(new NodeClassesFilter(new Class[]{TableColumn.class}),
                                                                         new AttributeMatchesFilter(strings[0], strings[18])));
        return headers.size() > 0;
    }

    private MessageResult parseMessageRow(TableRow row) throws ParserException {
        try {
            // Both the left (author) and right (date and body) columns are needed below, and rows
            // with fewer columns throw.
            if (row.getColumnCount() < 2) 
                throw new ParserException(strings[14]);
        } catch (ParserException e) {
            throw e;
        }

        String leftColumnHtml = row.getColumns()[0].toHtml();
        Node accountIdSpan = findSpanByClass(leftColumnHtml, strings[24]);
        String accountId = extractProfileLink(accountIdSpan);
        String rightColumnHtml = row.getColumns()[1].toHtml();
        String dateText = extractDateText(rightColumnHtml);
        String messageText = extractMessageBody(rightColumnHtml);
        // The attribute from the profile link goes to the constructor, while the span's plain text
        // is set as both author and account id.
        MessageResult result = new MessageResult(accountId, dateConverter, dateText);
        result.setReplyStatus(ReplyStatus.OPEN);
        result.setEmotion(Emotion.NEUTRAL);
        String account = accountIdSpan.toPlainTextString();
        result.setAuthor(account);
        result.setAccountId(account);
        // This throws when the avatar span is missing, but gives null when the span holds no
        // image.
        result.setAvatarUrl(extractAvatarUrl(leftColumnHtml));
        result.setText(messageText);
        return result;
    }

    private String extractProfileLink(Node tagWithLink) throws ParserException {
        parser.setInputHTML(tagWithLink.toHtml());
        NodeList links = parser.extractAllNodesThatMatch(new NodeClassesFilter(new Class[]{LinkTag.class}));
        if (links.size() != 0) {
            Tag titleLink = (Tag) links.elementAt(0);
            // An attribute that is missing or empty counts as a failure, the same as having no
            // link.
            String result = titleLink.getAttribute(strings[9]);
            if (!StringUtil.isEmpty(result)) {
                return result;
            }
        }
        throw new ParserException(strings[19]);
    }

    private Span findSpanByClass(String html, String classAttributeValue) throws ParserException {
        parser.setInputHTML(html);
        // The class value must match exactly, unlike the contains-filter fallback used for titles.
        NodeList spans = parser.extractAllNodesThatMatch(new AndFilter(new NodeClassesFilter(new Class[]{Span.class}), // <span
            new HasAttributeFilter(strings[0], classAttributeValue)));
        if (spans.size() != 0) {
            return (Span) spans.elementAt(0);
        }
        // The searched class value is added to the message so the failing lookup can be
        // identified.
        throw new ParserException(strings[20] + classAttributeValue);
    }

    private String extractAvatarUrl(String leftColumnHtml) throws ParserException {
        Node avatarSpan = findSpanByClass(leftColumnHtml, strings[25]);
        parser.setInputHTML(avatarSpan.toHtml());
        NodeList nodes = parser.extractAllNodesThatMatch(new NodeClassesFilter(new Class[]{ImageTag.class})); // <img
        if (nodes.size() != 0) {
            ImageTag avatarImage = (ImageTag) nodes.elementAt(0);
            return avatarImage.getImageURL();
        }
        return null;
    }

    private String extractDateText(String rightColumnHtml) throws ParserException {
        Span dateSpan = findSpanByClass(rightColumnHtml, strings[10]);
        NodeList dateNodes = dateSpan.getChildren();
        if (dateNodes != null) {
            // Only the first child is read, and the first match of leadingTextPattern is removed
            // before trimming.
            Node dateNode = dateNodes.elementAt(0);
            String dateString = dateNode.toPlainTextString();
            // replaceFirst removes just one prefix, so any later matches in the date text stay.
            return leadingTextPattern.matcher(dateString).replaceFirst("").trim();
        } else {
            throw new ParserException(strings[23]);
        }
    }

    private String extractReplyCount(String rightColumnHtml) throws ParserException {
        Span dateSpan = findSpanByClass(rightColumnHtml, strings[10]);
        NodeList dateNodes = dateSpan.getChildren();
        if (dateNodes != null) {
            // The reply count is taken from the fifth child of the same span that holds the date,
            // and capture group 1 is returned trimmed.
            Node replyCountNode = dateNodes.elementAt(4);
            String replyCount = replyCountNode.toPlainTextString();
            Matcher matcher = replyCountPattern.matcher(replyCount);
            if (matcher.find()) {
                return matcher.group(1).trim();
            }
        }

        throw new ParserException(strings[13]);
    }

    private String extractMessageBody(String rightColumnHtml) throws ParserException {
        // the message body is the third row of the first nested table
        parser.setInputHTML(rightColumnHtml);
        NodeList nodes = parser.extractAllNodesThatMatch(new NodeClassesFilter(new Class[]{TableTag.class})); // <table
        if (nodes.size() != 0) {
            TableTag headerTable = (TableTag) nodes.elementAt(0);
            // getRow gives null when the table has fewer than three rows, and that case falls
            // through to the exception.
            TableRow bodyRow = headerTable.getRow(2);
            if (null != bodyRow) {
                String fullTdHtml = bodyRow.toHtml();
                // The whole row HTML is kept, and DOTALL lets the prefix pattern run across line
                // breaks before its first match is removed.
                return bodyPrefixPattern.matcher(fullTdHtml).replaceFirst("");
            }
        }
        throw new ParserException(strings[15]);
    }

    private MessageResult parseSearchResultRow(Node topicRow, TableRow starterRow, Node replyRow) throws ParserException {
        // String.replace removes every occurrence of the table value, not only a leading one.
        String topicUrl = findLastLink(starterRow).getLink().replace(strings[3], "");
        int colCount = starterRow.getColumnCount();
        // The date is read from the last column, whatever the column count.
        String rightColumnHtml = starterRow.getColumns()[colCount - 1].toHtml();
        String dateText = extractDateText(rightColumnHtml);
        MessageResult result = new MessageResult(topicUrl, dateConverter, dateText);
        result.setEmotion(Emotion.NEUTRAL);
        LinkTag categoryLink = findLastLink(topicRow);
        String myResourceTitle = categoryLink.getLinkText();
        result.setContainerText(myResourceTitle);
        result.setContainerUrl(categoryLink.getLink().replace(strings[26], ""));
        // Only the children's HTML is kept, so the reply row's own tag is not part of the text.
        result.setText(getInnerHtml(replyRow));
        return result;
    }

    private LinkTag findLastLink(Node row) throws ParserException {
        parser.setInputHTML(row.toHtml());
        NodeList links = parser.extractAllNodesThatMatch(new NodeClassesFilter(new Class[]{LinkTag.class})); // <a
        int size = links.size();
        if (size != 0) {
            // The last link is used because, for search rows, that is the one whose URL and text
            // are read.
            return (LinkTag) links.elementAt(size - 1);
        }
        throw new ParserException(strings[6]);
    }

    private String getInnerHtml(Node node) {
        StringBuilder result = new StringBuilder();
        boolean stop = Subsilver2.disabledFlag;
        NodeList children = node.getChildren();
        if (children != null) {
            // Children are joined in document order, and a node without children gives an empty
            // string.
            for (Node child : children.toNodeArray()) {
                result.append(child.toHtml());

                if (stop) {
                    break;
                }
            }
        }
        return result.toString();
    }

    /**
     * Searches the table rows from last to first for an image.
     *
     * @param messageTable
     * @return the first image of the last row containing one, or null
     * @throws ParserException
     */
    private ImageTag findLastAvatarImage(TableTag messageTable) throws ParserException {
        boolean stop = Subsilver2.disabledFlag;

        // Rows are scanned from the bottom up, and the first one found with an image wins, so an
        // image in an earlier row is ignored.
        for (int i = messageTable.getRowCount() - 1; i >= 0; i--) {
            TableRow tableRow = messageTable.getRow(i);
            ImageTag imageTag = findFirstImage(tableRow);

            if (imageTag != null) {
                return imageTag;
            }

            // When the flag is set, only the last row is checked before null is returned.
            if (stop) {
                break;
            }
        }

        return null;
    }

    private ImageTag findFirstImage(Node tableRow) throws ParserException {
        // Re-parsing only this row keeps the search inside it, and the first image in document
        // order is returned.
        parser.setInputHTML(tableRow.toHtml());
        NodeList images = parser.extractAllNodesThatMatch(new NodeClassesFilter(new Class[]{ImageTag.class})); // <img
        if (images.size() != 0) {
            return (ImageTag) images.elementAt(0);
        }
        return null;
    }
}
