/*
 * Turns LinkedIn HTML pages and comment JSON into lists of MessageResult: article pages, group
 * pages, result lists and feeds built from list items, and comment JSON, with comments linked to
 * their post through the container URL. All HTML work goes through one shared htmlparser Parser.
 * Each call to setInputHTML replaces that parser's whole input, so every method that feeds it
 * holds a lock on it while extracting nodes. Counts that cannot be read are stored as -2.
 * Attribute names, attribute values, URL parts and regexes all come from the strings table, which
 * the static initializer fills before it builds the pattern and filter fields.
 */
package com.calnobex.socialmedia.io.socialservices.linkedin;

import com.calnobex.commons.io.pagereader.api.PageReaderContent;
import com.calnobex.commons.io.searchengine.ParserBrokenException;
import com.calnobex.commons.io.utils.AttributeContainsFilter;
import com.calnobex.commons.io.utils.HtmlParserTagUtils;
import com.calnobex.commons.util.RegPatternUtil;
import com.calnobex.commons.util.StringUtil;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.ReplyStatus;
import com.calnobex.socialmedia.io.data.enums.ServiceType;
import com.calnobex.socialmedia.io.data.reach.ReachType;
import com.calnobex.socialmedia.io.data.reach.metric.LinkedInRMetric;
import com.calnobex.socialmedia.io.messagefinder.BingDateConverter;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.messagefinder.PageContentParser;
import com.calnobex.socialmedia.io.utils.DateConverter;
import com.calnobex.socialmedia.io.utils.IsoPostDateConverter;
import com.calnobex.socialmedia.io.utils.UnixTimeDateConverter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.AndFilter;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.filters.NodeClassesFilter;
import org.htmlparser.filters.OrFilter;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.nodes.TextNode;
import org.htmlparser.tags.Bullet;
import org.htmlparser.tags.BulletList;
import org.htmlparser.tags.Div;
import org.htmlparser.tags.HeadingTag;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.ParagraphTag;
import org.htmlparser.tags.Span;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.htmlparser.util.SimpleNodeIterator;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkedInSearchResultParser implements PageContentParser {
    private static final Logger LOG;
    public static final String DOMAIN_STRING;
    public static final Pattern IN_DM_CONTENT_URL;
    public static final Pattern COMMENT_TEXT_PATTERN;
    public static final Pattern JSON_PATTERN;
    public static final String DATA_LI_PAGING_FETCH_URL;
    private static final Pattern ACCOUNT_LINK_PATTERN;
    private static final Pattern ALT_ACCOUNT_LINK_PATTERN;
    private static final Pattern POST_CONTENT_PATTERN;
    private static final Pattern COMMENT_COUNT_PATTERN;
    private static final Pattern LINK_TAG_PATTERN;
    public static final Pattern REAL_URL_PATTERN;
    public static final Pattern ID_FIND_PATTERN;
    private static final Pattern GROUP_CONTENT_PATTERN;
    /**
     * The one parser shared by every HTML method. Each method reloads it with setInputHTML and
     * holds a lock on it while doing so, because concurrent callers would otherwise overwrite each
     * other's input.
     */
    private final Parser parser = new Parser();
    public static Pattern GROUP_PAGE_PATTERN;
    public static Pattern ID_PATTERN;
    public static Pattern COMMENTS_FETCH_URL_PATTERN;
    /**
     * Matches a node whose attribute strings[26] equals strings[46] and that also carries
     * attribute strings[11]; putCountParameter later reads the count from such a link.
     */
    static final AndFilter LIKES_FILTER;
    /**
     * Same two-part rule as LIKES_FILTER, using strings[57] for the value and strings[95] as the
     * attribute that must be present.
     */
    static final AndFilter COMMENTS_FILTER;
    /**
     * Lookup table indexed by fixed positions; every attribute name, value, URL part and regex in
     * this class is read from here, so the position of each entry must stay as the static
     * initializer writes it.
     */
    private static final String[] strings;

    /**
     * Uses the request URL in Unicode form both as the message URL and as the container URL.
     * Returns the comments fetch URL from parseArticleBody, or null when there is no article or no
     * comment to fetch.
     */
    public String parseArticle(PageReaderContent pageReaderContent, List<MessageResult> results) throws ParserException, ParserBrokenException {
        return this.parseArticleBody(pageReaderContent, pageReaderContent.getRequestUrl().toUnicodeString(), results);
    }

    /**
     * Takes capture group 1 of JSON_PATTERN, converts its unicode escape sequences and parses the
     * result. Returns null when the pattern does not match; text that matches but is not valid
     * JSON throws JSONException.
     */
    public JSONObject getArticleJson(String result) throws JSONException {
        String match = RegPatternUtil.getMatch(result, JSON_PATTERN, 1);
        JSONObject object = null;
        if (match != null) {
            object = new JSONObject(StringUtil.convertUnicodeSymbols(match));
        }

        return object;
    }

    /**
     * Holds the parser lock for the whole parse; the helpers it calls lock again, which Java
     * allows because the lock is reentrant. When no article text element is found it returns null
     * and adds nothing. Otherwise it adds exactly one post result, then fills in metrics and the
     * comment count on that same object.
     */
    private String parseArticleBody(PageReaderContent content, String baseUrl, List<MessageResult> results) throws ParserException, ParserBrokenException {
        synchronized (this.parser) {
            this.parser.setInputHTML(content.createPage());
            // This set of divs is the root for every later lookup, so the author info, the post
            // text and the comment data must all sit inside a div with attribute strings[26] equal
            // to strings[21].
            NodeList node = this.parser.extractAllNodesThatMatch(new AndFilter(new NodeClassFilter(Div.class), new HasAttributeFilter(strings[26], strings[21])));
            String articleContent = this.extractText(node, new AndFilter(new TagNameFilter(strings[114]), new HasAttributeFilter(strings[26], strings[9])));
            if (articleContent == null) {
                return null;
            } else {
                NodeList authorInfo = node.extractAllNodesThatMatch(new AndFilter(new NodeClassesFilter(new Class[]{Div.class}), new HasAttributeFilter(strings[26], strings[86])), true);
                String link = this.extractLinkAttribute(authorInfo);
                // The link found by extractLinkAttribute may be null and is passed through
                // unchanged as the third constructor argument, with an IsoPostDateConverter.
                MessageResult result = new MessageResult(baseUrl, new IsoPostDateConverter(), link);
                result.setContainerUrl(baseUrl);
                result.setFirstMessageOfContainer(true);
                result.setMessageType(MessageType.LINKED_IN_POST);
                result.setServiceType(ServiceType.LINKED_IN);
                result.setReplyStatus(ReplyStatus.OPEN);
                // Records the reach type LI_POST_FROM_ARTICLE, marking this post as read from an
                // article page rather than from a group page.
                result.putAdditionalParameter(strings[2], ReachType.LI_POST_FROM_ARTICLE.getKey());
                this.parseAuthorInfo(result, node);
                String postText = this.extractText(node, new AndFilter(new NodeClassesFilter(new Class[]{Div.class}), new HasAttributeFilter(strings[26], strings[47])));
                // Takes the first tag named strings[108] that carries attribute strings[35]; the
                // id then comes from its attribute strings[100]. Without that tag the id is left
                // unset.
                TagNode metaTag = (TagNode) HtmlParserTagUtils.extractFirst(node, new AndFilter(new HasAttributeFilter(strings[35]), new TagNameFilter(strings[108])), true);
                if (metaTag != null) {
                    result.setId(metaTag.getAttribute(strings[100]));
                }

                result.setContainerText(articleContent);
                result.setText(postText);
                results.add(result);
                // Metrics are read only from the author info subtree, so any counter missing there
                // is stored as -2.
                this.parseMetrics(result, authorInfo);
                // Runs after the result has been added and mutates that same object, so the stored
                // comment count is visible through the results list.
                return this.parseCommentCount(result, node);
            }
        }
    }

    /**
     * Finds the first node, searching recursively, that matches either of two attribute pairs, and
     * returns its attribute strings[93]. Returns null when no such node exists or the attribute is
     * absent.
     */
    private String extractLinkAttribute(NodeList node) throws ParserException {
        TagNode tagNode = (TagNode)HtmlParserTagUtils.extractFirst(node, new OrFilter(new HasAttributeFilter(strings[77], strings[82]), new HasAttributeFilter(strings[26], strings[49])), true);
        String link = null;
        if (tagNode != null) {
            link = tagNode.getAttribute(strings[93]);
        }

        return link;
    }

    /**
     * Reads three counters from the first matching bullet list and stores each one as a decimal
     * string. A missing list or counter ends up as -2 through parseCount.
     */
    private void parseMetrics(MessageResult result, NodeList node) {
        BulletList bulletList = (BulletList)HtmlParserTagUtils.extractFirst(node, BulletList.class, new HasAttributeFilter(strings[26], strings[83]), true);
        int views = this.parseCount(bulletList, new HasAttributeFilter(strings[26], strings[104]));
        result.putAdditionalParameter(LinkedInRMetric.ARTICLE_VIEWS.getKey(), String.valueOf(views));
        int likesCount = this.parseCount(bulletList, new HasAttributeFilter(strings[26], strings[79]));
        result.putAdditionalParameter(LinkedInRMetric.LIKES.getKey(), String.valueOf(likesCount));
        int comments = this.parseCount(bulletList, new HasAttributeFilter(strings[26], strings[44]));
        result.putAdditionalParameter(LinkedInRMetric.COMMENTS.getKey(), String.valueOf(comments));
    }

    /**
     * Finds the first bullet that matches the filter, then its count node (strings[26] equal to
     * strings[14]), then the first direct text child. Keeps only the digits that
     * StringUtil.removeNotDigit leaves and parses them as an int.
     */
    private int parseCount(BulletList bulletList, NodeFilter filter) {
        int count;
        try {
            Bullet b = (Bullet)HtmlParserTagUtils.extractFirst(bulletList, Bullet.class, filter, true);
            Node node = HtmlParserTagUtils.extractFirst(b, new HasAttributeFilter(strings[26], strings[14]), true);
            if (node == null) {
                return -2;
            }

            TextNode textNode = (TextNode)HtmlParserTagUtils.extractFirst(node, TextNode.class, false);
            if (textNode == null) {
                return -2;
            }

            count = Integer.parseInt(StringUtil.removeNotDigit(textNode.getText()));
        } catch (Throwable e) {
            count = -2;
        }

        return count;
    }

    /**
     * Does nothing when the author bullet list is absent. When the list is present, the author is
     * always overwritten, with null if no name span is found.
     */
    private void parseAuthorInfo(MessageResult result, NodeList node) throws ParserException {
        Node authorNode = HtmlParserTagUtils.extractFirst(node, new AndFilter(new NodeClassesFilter(new Class[]{BulletList.class}), new HasAttributeFilter(strings[26], strings[24])), true);
        if (authorNode != null) {
            // The avatar is taken only from an image inside the author link (strings[42]); if
            // either the link or the image is missing, the avatar stays unset.
            LinkTag authorLinkTag = (LinkTag)HtmlParserTagUtils.extractFirst(authorNode, LinkTag.class, new HasAttributeFilter(strings[26], strings[42]), true);
            if (authorLinkTag != null) {
                ImageTag iconTag = (ImageTag)HtmlParserTagUtils.extractFirst(authorLinkTag, ImageTag.class, true);
                if (iconTag != null) {
                    result.setAvatarUrl(iconTag.getImageURL());
                }
            }

            NodeList children = authorNode.getChildren();
            // Searches the author node's children for a span matching either of two attribute
            // pairs. getStringText returns the span's inner HTML as it stands, not only its plain
            // text.
            Span authorNameTag = (Span)HtmlParserTagUtils.extractFirst(children, Span.class, new OrFilter(new HasAttributeFilter(strings[20], strings[118]), new HasAttributeFilter(strings[25], strings[68])), true);
            String authorName = null;
            if (authorNameTag != null) {
                authorName = authorNameTag.getStringText();
            }

            result.setAuthor(authorName);
        }
    }

    /**
     * Returns the URL to fetch the comments from, or null when there is no comment bullet, no
     * digits, a count of zero, or no id div. As a side effect it stores the parsed count under the
     * LINKED_IN_COMMENT key.
     */
    private String parseCommentCount(MessageResult result, NodeList note) throws ParserException {
        NodeList authorInfos = note.extractAllNodesThatMatch(new AndFilter(new NodeClassesFilter(new Class[]{Bullet.class}), new HasAttributeFilter(strings[26], strings[12])), true);
        if (authorInfos.size() == 0) {
            return null;
        } else {
            String countText = this.extractText(authorInfos, new AndFilter(new NodeClassesFilter(new Class[]{Span.class}), new HasAttributeFilter(strings[26], strings[14])));
            if (countText == null || StringUtil.isEmpty(StringUtil.removeNotDigit(countText))) {
                return null;
            } else {
                // A digit string too long for an int throws NumberFormatException here, and that
                // exception leaves parseArticle.
                int commentCount = Integer.parseInt(StringUtil.remove(countText, new StringUtil.NotDigitCharacterEraser()));

                assert Integer.valueOf(result.getAdditionalParameters().get(MessageType.LINKED_IN_COMMENT.getKey())) == commentCount
                        : Integer.valueOf(result.getAdditionalParameters().get(MessageType.LINKED_IN_COMMENT.getKey())) + strings[89] + commentCount;

                result.putAdditionalParameter(MessageType.LINKED_IN_COMMENT.getKey(), Integer.toString(commentCount));
                // The fetch URL is built only when the count is positive; a count of zero still
                // stores "0" but returns null.
                if (commentCount > 0) {
                    TagNode idDiv = (TagNode)HtmlParserTagUtils.extractFirst(note, Div.class, new HasAttributeFilter(strings[26], strings[54]), true);

                    if (idDiv != null && idDiv.getAttribute(strings[45]) != null) {
                        String iid = idDiv.getAttribute(strings[45]);
                        // Drops the first strings[76].length() characters of the id attribute and
                        // adds the prefix strings[64]. The suffix strings[122] is appended only
                        // when the count is 20 or more: 20 comments get the suffix, 19 do not.
                        return strings[64] + iid.substring(strings[76].length()) + (commentCount >= 20 ? strings[122] : "");
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Walks a fixed path of four nested objects (strings[127], [55], [99], [105]); any missing key
     * throws JSONException. Returns without adding anything when the count field strings[80] is 0.
     * Results are appended to the caller's list, after anything already in it.
     */
    public static void parseComments(String containerId, List<MessageResult> results, String containerText, JSONObject json) throws JSONException {
        JSONObject data = json.getJSONObject(strings[127]);
        data = data.getJSONObject(strings[55]);
        JSONObject paging = data.getJSONObject(strings[99]);
        paging = paging.getJSONObject(strings[105]);

        if (paging.getInt(strings[80]) == 0) {
            return;
        }

        JSONArray comments = paging.getJSONArray(strings[12]);

        for(int i = 0; i < comments.length(); ++i) {
            JSONObject comment = comments.getJSONObject(i);
            String author = comment.getString(strings[27]);
            JSONObject structuredContent = comment.getJSONObject(strings[125]);
            // Only comments whose structured content has key strings[10] become results; all
            // others are skipped silently.
            if (structuredContent.has(strings[10])) {
                JSONObject text = comment.getJSONObject(strings[128]);
                JSONArray textArray = text.getJSONArray(strings[109]);
                JSONObject firstObject = textArray.getJSONObject(0);
                String commentText = firstObject.getString(strings[91]);
                String uid = comment.getString(strings[15]);
                String avatarUrl;
                // The avatar comes from strings[1] only when both nested keys are present;
                // otherwise the fixed value strings[94] is used.
                if (comment.has(strings[59]) && comment.getJSONObject(strings[112]).has(strings[60])) {
                    avatarUrl = comment.getJSONObject(strings[112]).getString(strings[1]);
                } else {
                    avatarUrl = strings[94];
                }

                // The message URL is the container id followed by the hash of author + text + uid,
                // so parsing the same comment again gives the same URL. A negative hash adds a
                // minus sign, and two comments with identical author, text and uid collide.
                MessageResult result = new MessageResult(containerId + (author + commentText + uid).hashCode(), new WrappedDateConverter(), uid);
                result.setText(commentText);
                result.setAuthor(author);
                result.setContainerText(containerText);
                result.setMessageType(MessageType.LINKED_IN_COMMENT);
                result.setServiceType(ServiceType.LINKED_IN);
                result.setContainerUrl(containerId);
                result.setAvatarUrl(avatarUrl);
                results.add(result);
            }
        }

    }

    /**
     * Returns an immutable empty list when GROUP_PAGE_PATTERN is found anywhere in the raw page.
     * Otherwise the same input is parsed twice: first for the member count, then for the post
     * divs. Every post gets the same member count, and its id is taken from the page URL.
     */
    public List<MessageResult> parseGroupPage(PageReaderContent content) throws ParserException {
        List<MessageResult> results = new ArrayList();
        String pageUrl = content.getRequestUrl().toUnicodeString();
        synchronized(this.parser) {
            String pageCode = content.createPage();
            if (GROUP_PAGE_PATTERN.matcher(pageCode).find()) {
                return this.emptyResults();
            } else {
                this.parser.setInputHTML(pageCode);
                NodeList memberNodes = this.parser.extractAllNodesThatMatch(new AndFilter(new NodeClassFilter(LinkTag.class), new HasAttributeFilter(strings[26], strings[101])));
                long groupMemberCount = this.parseGroupMemberCount(memberNodes);
                // extractAllNodesThatMatch consumes the parser's input, so reset rewinds it;
                // without it the second extraction would find nothing.
                this.parser.reset();
                // First narrows the page to nodes with attribute strings[61] equal to strings[66],
                // then searches inside them recursively for the post divs.
                SimpleNodeIterator divNodes = this.parser.extractAllNodesThatMatch(new HasAttributeFilter(strings[61], strings[66])).extractAllNodesThatMatch(new AndFilter(new NodeClassFilter(Div.class), new HasAttributeFilter(strings[26], strings[90])), true).elements();
                while (divNodes.hasMoreNodes()) {
                    Node divNode = divNodes.nextNode();
                    NodeList childNodes = divNode.getChildren();

                    // A post div is skipped unless it has children, an avatar node, a title node
                    // and a headline node inside the title node. Each check depends on the one
                    // before it.
                    if (childNodes == null) {
                        continue;
                    }

                    Node avatarNode = HtmlParserTagUtils.extractFirst(divNode, new HasAttributeFilter(strings[26], strings[78]), true);

                    if (avatarNode == null) {
                        continue;
                    }

                    Node titleNode = HtmlParserTagUtils.extractFirst(divNode, new HasAttributeFilter(strings[26], strings[107]), true);

                    if (titleNode == null) {
                        continue;
                    }

                    Node headlineNode = HtmlParserTagUtils.extractFirst(titleNode, new HasAttributeFilter(strings[26], strings[4]), true);

                    if (headlineNode == null) {
                        continue;
                    }

                    NodeList children = headlineNode.getChildren();
                    // Title, headline and post id are each the concatenated text of the first
                    // matching heading, paragraph or div under the headline node. Any of them may
                    // be null.
                    String title = this.extractText(children, new AndFilter(new NodeClassesFilter(new Class[]{HeadingTag.class}), new HasAttributeFilter(strings[26], strings[23])));
                    String headline = this.extractText(headlineNode.getChildren(), new AndFilter(new NodeClassesFilter(new Class[]{ParagraphTag.class}), new HasAttributeFilter(strings[26], strings[103])));
                    String postId = this.extractText(headlineNode.getChildren(), new AndFilter(new NodeClassesFilter(new Class[]{Div.class}), new HasAttributeFilter(strings[26], strings[116])));
                    int index = pageUrl.indexOf("");
                    if (index > 0) {
                        pageUrl = pageUrl.substring(0, index);
                    }

                    MessageResult result = new MessageResult(pageUrl, new WrappedDateConverter(), postId);
                    result.setFirstMessageOfContainer(true);
                    result.setMessageType(MessageType.LINKED_IN_POST);
                    result.setServiceType(ServiceType.LINKED_IN);
                    result.setReplyStatus(ReplyStatus.OPEN);
                    // Records the reach type LI_POST_FROM_GROUP; likes cannot be read on this
                    // page, so they are stored as -2.
                    result.putAdditionalParameter(strings[98], ReachType.LI_POST_FROM_GROUP.getKey());
                    result.putAdditionalParameter(LinkedInRMetric.LIKES.getKey(), String.valueOf(-2));
                    result.putAdditionalParameter(LinkedInRMetric.GROUP_MEMBERS.getKey(), String.valueOf(groupMemberCount));
                    result.setContainerUrl(pageUrl);
                    Matcher m = ID_PATTERN.matcher(pageUrl);

                    if (m.find()) {
                        result.setId(m.group(1));
                    }

                    result.setContainerText(title);
                    this.parseAvatar(result, avatarNode.getChildren());
                    // The title is used as the text whenever no headline paragraph was found.
                    result.setText(headline == null ? title : headline);
                    // Stores the comment total, or leaves it unset (after logging an error) when
                    // no comment container exists under the title node.
                    this.parseCommentsTotal(result, titleNode.getChildren());
                    results.add(result);
                }

                return results;
            }
        }
    }

    /**
     * Reads only the first member node. Its text is collected recursively and reduced to digits
     * with StringUtil.removeNotDigit. The result stays -2 when the list is empty or no digits
     * remain.
     */
    protected long parseGroupMemberCount(NodeList memberNodes) {
        long groupMemberCount = -2L;
        if (memberNodes.size() > 0) {
            Node node = memberNodes.elementAt(0);
            StringBuilder result = collectText(node);
            String cntAsStr = StringUtil.removeNotDigit(result.toString());
            if (!StringUtil.isEmpty(cntAsStr)) {
                groupMemberCount = Long.parseLong(cntAsStr);
            }
        }

        return groupMemberCount;
    }

    /**
     * Collections.emptyList is immutable, so callers of parseGroupPage must not add to the list
     * returned on this path.
     */
    private List<MessageResult> emptyResults() {
        return Collections.emptyList();
    }

    /**
     * Sets both avatar and author from the first image inside the avatar div; the author comes
     * from the image attribute strings[37]. When the div or the image is missing, neither field is
     * set.
     */
    private void parseAvatar(MessageResult result, NodeList children) throws ParserException {
        Node avatarTag = HtmlParserTagUtils.extractFirst(children, Div.class, new HasAttributeFilter(strings[26], strings[33]), true);

        if (avatarTag == null) {
            return;
        }

        ImageTag imageTag = (ImageTag)HtmlParserTagUtils.extractFirst(avatarTag, ImageTag.class, true);
        if (imageTag != null) {
            result.setAvatarUrl(imageTag.getImageURL());
            result.setAuthor(imageTag.getAttribute(strings[37]));
        }
    }

    /**
     * The total is the number of direct bullet children of the comment list (non-recursive
     * extraction) plus the count found in the fetch link. For example, 3 visible bullets and a
     * link whose pattern group reads 12 give 15.
     */
    private void parseCommentsTotal(MessageResult result, NodeList childNodes) throws ParserException {
        Div commentsCntParent = (Div)HtmlParserTagUtils.extractFirst(childNodes, Div.class, new HasAttributeFilter(strings[26], strings[31]), true);

        if (commentsCntParent == null) {
            LOG.error(this.getClass() + strings[88] + result.getUrl() + strings[5]);
            return;
        }

        BulletList commentsBullets = (BulletList)HtmlParserTagUtils.extractFirst(commentsCntParent, BulletList.class, new HasAttributeFilter(strings[26], strings[67]), true);
        NodeList commentNodes = HtmlParserTagUtils.extract(commentsBullets, new NodeClassFilter(Bullet.class), false);
        int totalCommentCount = commentNodes.size();
        if (totalCommentCount >= 0) {
            totalCommentCount = this.addCommentsFromLink(commentsCntParent, totalCommentCount);
        }

        result.putAdditionalParameter(MessageType.LINKED_IN_COMMENT.getKey(), String.valueOf(totalCommentCount));
    }

    /**
     * Finds the first link that carries attribute strings[36] and reads its attribute strings[32],
     * the same entry as DATA_LI_PAGING_FETCH_URL. Group 1 of COMMENTS_FETCH_URL_PATTERN is added
     * to the running total; with no link, no attribute or no match, the total is returned
     * unchanged.
     */
    private int addCommentsFromLink(Div parent, int totalCommentCount) {
        LinkTag lt = (LinkTag)HtmlParserTagUtils.extractFirst(parent, LinkTag.class, new HasAttributeFilter(strings[36]), true);
        if (lt != null) {
            String url = lt.getAttribute(strings[32]);
            if (url != null) {
                Matcher m = COMMENTS_FETCH_URL_PATTERN.matcher(url);
                if (m.find()) {
                    totalCommentCount += Integer.parseInt(m.group(1));
                }
            }
        }

        return totalCommentCount;
    }

    /**
     * The whole page body must be one JSON object. If it cannot be parsed, the error is logged and
     * an immutable empty list is returned instead of throwing.
     */
    public List<MessageResult> parseComments(PageReaderContent content, String postId) throws ParserException {
        try {
            JSONObject json = new JSONObject(content.createPage());
            return this.parseCommentArray(json, postId);
        } catch (JSONException e) {
            LOG.error("", e);
            return Collections.emptyList();
        }
    }

    /**
     * Returns an empty ArrayList when key strings[12] is absent or not an array. Entries that
     * parseCommentObject rejects are dropped, so the result can be shorter than the array.
     */
    protected List<MessageResult> parseCommentArray(JSONObject data, String postId) throws JSONException {
        List<MessageResult> results = new ArrayList();
        JSONArray commentArray = data.optJSONArray(strings[12]);

        if (commentArray == null) {
            return results;
        }

        for(int i = 0; i < commentArray.length(); ++i) {
            JSONObject commentJSON = commentArray.getJSONObject(i);
            MessageResult comment = this.parseCommentObject(commentJSON, postId);
            if (comment != null) {
                results.add(comment);
            }
        }

        return results;
    }

    /**
     * Only the author object (strings[68]) is required; a missing author is logged and the entry
     * yields null. The other fields use optString, which gives an empty string when the key is
     * missing.
     */
    private MessageResult parseCommentObject(JSONObject object, String postId) {
        try {
            String commentUrn = object.optString(strings[123]);
            String text = object.optString(strings[17]);
            JSONObject author = object.getJSONObject(strings[68]);
            String author_name = author.optString(strings[96]);
            String author_avatar = author.optString(strings[119]);
            String id = author.optString(strings[70]);
            // Without an author id, the id is the hash of text + the author object's JSON string +
            // the comment URN, so the same comment always gets the same id.
            if (StringUtil.isEmpty(id)) {
                id = String.valueOf((text + author + commentUrn).hashCode());
            }

            String avatarUrl;
            if (!StringUtil.isEmpty(author_avatar)) {
                // Relative avatar values get the prefix strings[117]; an empty value leaves the
                // avatar null.
                avatarUrl = strings[117] + author_avatar;
            } else {
                avatarUrl = null;
            }

            // The message URL is the post id followed directly by the author-based id, and the
            // post id also becomes the container URL, which ties the comment to its post.
            MessageResult comment = new MessageResult(postId + "" + id, new WrappedDateConverter(), commentUrn);
            comment.setText(text == null ? "" : text);
            comment.setAuthor(author_name);
            comment.setMessageType(MessageType.LINKED_IN_COMMENT);
            comment.setServiceType(ServiceType.LINKED_IN);
            comment.setContainerUrl(postId);
            comment.setAvatarUrl(avatarUrl);
            return comment;
        } catch (JSONException e) {
            LOG.error("", e);
            return null;
        }
    }

    @Nullable
    private String extractText(NodeList list, NodeFilter filter) throws ParserException {
        Node node = HtmlParserTagUtils.extractFirst(list, filter, true);

        if (node == null) {
            return null;
        }

        StringBuilder sb = collectText(node);

        return sb != null ? sb.toString() : null;
    }

    /**
     * Walks the tree depth first and appends each TextNode's text in document order. For example,
     * <p>a<b>c</b>d</p> gives "acd". Returns null only for a node without a children list;
     * childless tags nested inside contribute nothing.
     */
    private static StringBuilder collectText(Node node) {
        NodeList list = node.getChildren();
        if (list == null) {
            return null;
        } else {
            StringBuilder sb = new StringBuilder();

            for(int i = 0; i < list.size(); ++i) {
                Node n = list.elementAt(i);
                if (n instanceof TextNode) {
                    sb.append(n.getText());
                } else {
                    StringBuilder childText = collectText(n);
                    if (childText != null) {
                        sb.append(childText);
                    }
                }
            }

            return sb;
        }
    }

    @Override
    public List<MessageResult> parsePage(String page) {
        List<MessageResult> result = new ArrayList();
        BulletList list = this.findBulletList(page);
        NodeList bullets = this.findBullets(list == null ? page : list.toHtml());
        Node[] nodes = bullets.toNodeArray();
        int length = nodes.length;

        for(int i = 0; i < length; ++i) {
            Node node = nodes[i];
            MessageResult postResult = this.parseBulletPost((Bullet)node, false);
            if (postResult != null) {
                result.add(postResult);
                String nodeToHTML = node.toHtml();
                // A post containing a link found by hasLinkTag only gets the marker parameter
                // strings[43] with an empty value; its inline comments are not parsed.
                if (this.hasLinkTag(nodeToHTML)) {
                    postResult.putAdditionalParameter(strings[43], "");
                } else {
                    List<MessageResult> comments = this.parseCommentBullets(nodeToHTML, postResult.getUrl());
                    result.addAll(comments);
                    int cnt = comments.size();
                    // The comment count is stored only when at least one comment was parsed, so a
                    // post without comments has no LINKED_IN_COMMENT parameter.
                    if (cnt != 0) {
                        postResult.putAdditionalParameter(MessageType.LINKED_IN_COMMENT.getKey(), String.valueOf(cnt));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Works like parsePage on the whole feed, but builds posts with parseLinkedInPost, which takes
     * the date from a span, and also records likes and comments counters. Each post is followed in
     * the list by its inline comments.
     */
    public List<MessageResult> parseFeed(String feed) {
        List<MessageResult> result = new ArrayList();
        NodeList bullets = this.findBullets(feed);
        Node[] bulletsArray = bullets.toNodeArray();
        int arrayLength = bulletsArray.length;

        for(int i = 0; i < arrayLength; ++i) {
            Node element = bulletsArray[i];
            String html = element.toHtml();
            MessageResult postResult = this.parseLinkedInPost(html, false);
            if (postResult != null) {
                result.add(postResult);
                Bullet likesBullet = (Bullet)HtmlParserTagUtils.extractFirst(element, Bullet.class, new HasAttributeFilter(strings[26], strings[85]), true);
                this.setLikesCount(postResult, likesBullet);
                String nodeToHTML = element.toHtml();
                if (this.hasLinkTag(nodeToHTML)) {
                    postResult.putAdditionalParameter(strings[92], "");
                } else {
                    List<MessageResult> comments = this.parseCommentBullets(nodeToHTML, postResult.getUrl());
                    result.addAll(comments);
                    int cnt = comments.size();
                    if (cnt != 0) {
                        postResult.putAdditionalParameter(MessageType.LINKED_IN_COMMENT.getKey(), String.valueOf(cnt));
                    }
                }
            }

            if (postResult != null) {
                // The counter read here is stored under LinkedInRMetric.COMMENTS, separately from
                // the LINKED_IN_COMMENT count of parsed inline comments.
                Bullet commentsBullet = (Bullet)HtmlParserTagUtils.extractFirst(element, Bullet.class, new HasAttributeFilter(strings[26], strings[52]), true);
                this.setCommentsCount(postResult, commentsBullet);
            }
        }

        return result;
    }

    protected void setLikesCount(MessageResult postResult, Bullet likesBullet) {
        this.putCountParameter(postResult, likesBullet, LinkedInRMetric.LIKES.getKey(), LIKES_FILTER, strings[73]);
    }

    private void setCommentsCount(MessageResult postResult, Bullet commentsBullet) {
        this.putCountParameter(postResult, commentsBullet, LinkedInRMetric.COMMENTS.getKey(), COMMENTS_FILTER, strings[111]);
    }

    /**
     * Stores -2 when the bullet, the matching link or the count attribute is missing. Otherwise it
     * stores the raw attribute value without parsing it, so a non-numeric value passes through
     * unchanged.
     */
    private void putCountParameter(MessageResult postResult, Bullet bullet, String key, AndFilter linkFilter, String countAttribute) {
        if (bullet == null) {
            postResult.putAdditionalParameter(key, String.valueOf(-2));
        } else {
            LinkTag linkTag = (LinkTag)HtmlParserTagUtils.extractFirst(bullet, LinkTag.class, linkFilter, true);
            if (linkTag == null) {
                postResult.putAdditionalParameter(key, String.valueOf(-2));
            } else {
                String cnt = linkTag.getAttribute(countAttribute);
                if (cnt == null) {
                    postResult.putAdditionalParameter(key, String.valueOf(-2));
                } else {
                    postResult.putAdditionalParameter(key, cnt);
                }
            }
        }
    }

    /**
     * Returns null unless all four parts are found: a post URL, a date text, an author link and
     * non-empty content. With usePresentDate the date text is ignored and the current time is
     * used; otherwise WrappedDateConverter parses it.
     */
    MessageResult parseLinkedInPost(String nodeHtml, boolean usePresentDate) {
        String postUrl = this.extractPostUrl(nodeHtml);
        if (postUrl == null) {
            return null;
        } else {
            String date = this.extractDate(nodeHtml);
            if (date == null) {
                return null;
            } else {
                DateConverter dateConverter = usePresentDate ? new CurrentDateConverter() : new WrappedDateConverter();
                MessageResult postResult = new MessageResult(postUrl, dateConverter, date);
                LinkTag authorLinkTag = this.findAuthorLink(nodeHtml);
                if (authorLinkTag == null) {
                    return null;
                } else {
                    // Stores the author's link from extractLink under strings[28]. Here the
                    // account id is optional: it stays unset when ACCOUNT_LINK_PATTERN does not
                    // match.
                    postResult.putAdditionalParameter(strings[28], authorLinkTag.extractLink());
                    postResult.setAuthor(authorLinkTag.getLinkText());
                    String authorUrl = authorLinkTag.getLink();
                    Matcher matcher = ACCOUNT_LINK_PATTERN.matcher(authorUrl);
                    if (matcher.find()) {
                        postResult.setAccountId(matcher.group(1));
                    }

                    String avatarUrl = this.extractAvatarUrl(nodeHtml);
                    postResult.setAvatarUrl(avatarUrl);
                    String contentHtml = this.extractContentHtml(nodeHtml);
                    if (StringUtil.isEmpty(contentHtml)) {
                        return null;
                    } else {
                        // The expanded HTML serves both as the message text and as the container
                        // text, because a post is the first message of its own container.
                        contentHtml = this.expandLinks(contentHtml);
                        postResult.setText(contentHtml);
                        postResult.setContainerUrl(postUrl);
                        postResult.setContainerText(contentHtml);
                        postResult.setMessageType(MessageType.LINKED_IN_POST);
                        postResult.setFirstMessageOfContainer(true);
                        postResult.setReplyStatus(ReplyStatus.OPEN);
                        return postResult;
                    }
                }
            }
        }
    }

    /**
     * Returns the first bullet list whose attribute strings[45] equals strings[71], or null when
     * there is none. A parse error is logged and also gives null.
     */
    private BulletList findBulletList(String page) {
        try {
            NodeList bulletListNodes;
            synchronized(this.parser) {
                this.parser.setInputHTML(page);
                bulletListNodes = this.parser.extractAllNodesThatMatch(new AndFilter(new NodeClassesFilter(new Class[]{BulletList.class}), new HasAttributeFilter(strings[45], strings[71])));
            }

            if (bulletListNodes.size() == 0) {
                return null;
            } else {
                return (BulletList)bulletListNodes.elementAt(0);
            }
        } catch (ParserException e) {
            LOG.error("", e);
            return null;
        }
    }

    /**
     * Matches bullets whose attribute strings[26] meets AttributeContainsFilter with strings[113].
     * Returns null on a parse error, and the callers then use the result without checking it.
     */
    private NodeList findBullets(String nodeHtml) {
        try {
            synchronized(this.parser) {
                this.parser.setInputHTML(nodeHtml);
                return this.parser.extractAllNodesThatMatch(new AndFilter(new NodeClassesFilter(new Class[]{Bullet.class}), new AttributeContainsFilter(strings[26], strings[113])));
            }
        } catch (ParserException e) {
            LOG.error("", e);
            return null;
        }
    }

    /**
     * The id is the bullet's attribute strings[75]. A missing id rejects the post unless
     * usePresentDate is set, and times are read with UnixTimeDateConverter.
     */
    private MessageResult parseBulletPost(Bullet node, boolean usePresentDate) {
        String nodeHtml = node.toHtml();
        String postUrl = this.extractPostUrl(nodeHtml);
        if (postUrl == null) {
            return null;
        } else {
            String id = this.getBulletId(node);
            if (id == null && !usePresentDate) {
                return null;
            } else {
                DateConverter dateConverter = usePresentDate ? new CurrentDateConverter() : new UnixTimeDateConverter();
                MessageResult postResult = new MessageResult(postUrl, dateConverter, id);
                LinkTag authorLinkTag = this.findAuthorLink(nodeHtml);
                if (authorLinkTag == null) {
                    return null;
                } else {
                    postResult.setAuthor(authorLinkTag.getLinkText());
                    String authorUrl = authorLinkTag.getLink();
                    Matcher matcher = ACCOUNT_LINK_PATTERN.matcher(authorUrl);
                    if (matcher.find()) {
                        postResult.setAccountId(matcher.group(1));
                    } else {
                        matcher = ALT_ACCOUNT_LINK_PATTERN.matcher(authorUrl);
                        if (!matcher.find()) {
                            return null;
                        }

                        postResult.setAccountId(matcher.group(1));
                    }

                    String avatarUrl = this.extractAvatarUrl(nodeHtml);
                    postResult.setAvatarUrl(avatarUrl);
                    String contentHtml = this.extractContentHtml(nodeHtml);
                    if (StringUtil.isEmpty(contentHtml)) {
                        return null;
                    } else {
                        contentHtml = this.expandLinks(contentHtml);
                        postResult.setText(contentHtml);
                        postResult.setContainerUrl(postUrl);
                        postResult.setContainerText(contentHtml);
                        postResult.setMessageType(MessageType.LINKED_IN_POST);
                        postResult.setReplyStatus(ReplyStatus.OPEN);
                        postResult.setFirstMessageOfContainer(true);
                        return postResult;
                    }
                }
            }
        }
    }

    /**
     * Takes the href of the first link with attribute strings[26] equal to strings[30] and returns
     * strings[38] followed by a slice of it. Returns null when there is no link, either slice
     * bound is missing, or parsing or decoding fails.
     */
    private String extractPostUrl(String nodeHtml) {
        try {
            NodeList linkTagNodes;
            synchronized(this.parser) {
                this.parser.setInputHTML(nodeHtml);
                linkTagNodes = this.parser.extractAllNodesThatMatch(new AndFilter(new NodeClassesFilter(new Class[]{LinkTag.class}), new HasAttributeFilter(strings[26], strings[30])));
            }

            if (linkTagNodes.size() == 0) {
                return null;
            } else {
                LinkTag urlLinkTag = (LinkTag)linkTagNodes.elementAt(0);
                String postUrl = urlLinkTag.getLink();
                int redirectStringPos = postUrl.indexOf(strings[126]);
                int endFrom;
                int endTo;
                // Links containing strings[126] are first cut after that marker and URL-decoded,
                // then sliced between the end of strings[29] and the start of strings[13]. Other
                // links have every regex match of strings[81] removed and are sliced between the
                // end of strings[40] and the start of strings[34].
                if (redirectStringPos != -1) {
                    postUrl = postUrl.substring(redirectStringPos + 5);
                    postUrl = URLDecoder.decode(postUrl, StringUtil.UTF_8_ENC);
                    String fromString = strings[29];
                    endFrom = postUrl.contains(fromString) ? postUrl.indexOf(fromString) + fromString.length() : -1;
                    endTo = postUrl.indexOf(strings[13]);
                } else {
                    postUrl = postUrl.replaceAll(strings[81], "");
                    String from = strings[40];
                    endFrom = postUrl.contains(from) ? postUrl.indexOf(from) + from.length() : -1;
                    endTo = postUrl.indexOf(strings[34]);
                }

                if (endFrom == -1 || endTo == -1) {
                    return null;
                }

                postUrl = strings[38] + postUrl.substring(endFrom, endTo);
                return postUrl;
            }
        } catch (ParserException e) {
            LOG.error("", e);
        } catch (UnsupportedEncodingException e) {
            LOG.error("", e);
        }

        return null;
    }

    /**
     * htmlparser returns null for an absent attribute, which parseBulletPost treats as a missing
     * id.
     */
    private String getBulletId(Bullet bullet) {
        return bullet.getAttribute(strings[75]);
    }

    /**
     * Finds the first span selected by spanFilter, loads that span's HTML into the parser by
     * itself, and returns its first link. Returns null when there is no such span or link, or on a
     * parse error.
     */
    private LinkTag findAuthorLink(String nodeHtml) {
        NodeFilter spanTag = this.spanFilter();

        try {
            synchronized(this.parser) {
                this.parser.setInputHTML(nodeHtml);
                NodeList spanNodes = this.parser.extractAllNodesThatMatch(spanTag);
                if (spanNodes.size() != 0) {
                    Node spanNode = spanNodes.elementAt(0);
                    // Reloading the parser here is fine because the span node was extracted before
                    // its input is replaced.
                    this.parser.setInputHTML(spanNode.toHtml());
                    NodeList linkNodes = this.parser.extractAllNodesThatMatch(new NodeClassesFilter(new Class[]{LinkTag.class}));
                    if (linkNodes.size() != 0) {
                        return (LinkTag)linkNodes.elementAt(0);
                    }
                }
            }
        } catch (ParserException e) {
            LOG.error("", e);
        }

        return null;
    }

    /**
     * Collects one link per matching span, in document order, and skips spans without a link. On a
     * parse error it returns the links found so far.
     */
    private List<LinkTag> findAuthorLinks(String nodeHtml) {
        List<LinkTag> links = new ArrayList();
        NodeFilter spanTag = this.spanFilter();

        try {
            synchronized(this.parser) {
                this.parser.setInputHTML(nodeHtml);
                Node[] spanNodes = this.parser.extractAllNodesThatMatch(spanTag).toNodeArray();
                int length = spanNodes.length;

                for(int i = 0; i < length; ++i) {
                    Node spanNode = spanNodes[i];
                    this.parser.setInputHTML(spanNode.toHtml());
                    NodeList linkNodes = this.parser.extractAllNodesThatMatch(new NodeClassesFilter(new Class[]{LinkTag.class}));

                    if (linkNodes.size() != 0) {
                        links.add((LinkTag)linkNodes.elementAt(0));
                    }
                }

                return links;
            }
        } catch (ParserException e) {
            LOG.error("", e);
            return links;
        }
    }

    /**
     * Matches spans whose attribute strings[26] passes AttributeContainsFilter with strings[18],
     * rather than the exact match that HasAttributeFilter would require.
     */
    private NodeFilter spanFilter() {
        return new AndFilter(new NodeClassesFilter(new Class[]{Span.class}), new AttributeContainsFilter(strings[26], strings[18]));
    }

    /**
     * Uses the first image whose attribute strings[97] passes the contains filter with
     * strings[22]. Returns null when there is none.
     */
    private String extractAvatarUrl(String nodeHtml) {
        try {
            NodeList imageNodes;
            synchronized(this.parser) {
                this.parser.setInputHTML(nodeHtml);
                imageNodes = this.parser.extractAllNodesThatMatch(new AndFilter(new NodeClassFilter(ImageTag.class), new AttributeContainsFilter(strings[97], strings[22])));
            }

            if (imageNodes.size() == 0) {
                return null;
            }

            ImageTag imageTag = (ImageTag)imageNodes.elementAt(0);
            String imageUrl = imageTag.getImageURL();

            // Image URLs containing strings[16] or strings[124] are replaced by the fixed value
            // strings[87].
            if (imageUrl.contains(strings[16]) || imageUrl.contains(strings[124])) {
                imageUrl = strings[87];
            }

            return imageUrl;
        } catch (ParserException e) {
            LOG.error("", e);
            return null;
        }
    }

    /**
     * Joins the outer HTML of every matching span or div in document order. It returns an empty
     * string both on no match and on a parse error, and the callers treat either as missing
     * content.
     */
    private String extractContentHtml(String nodeHtml) {
        StringBuilder sb = new StringBuilder();

        try {
            NodeList contentNodes;
            synchronized(this.parser) {
                this.parser.setInputHTML(nodeHtml);
                contentNodes = this.parser.extractAllNodesThatMatch(new OrFilter(new AndFilter(new NodeClassesFilter(new Class[]{Span.class}), new HasAttributeFilter(strings[26], strings[39])), new AndFilter(new NodeClassesFilter(new Class[]{Div.class}), new AttributeContainsFilter(strings[26], strings[74]))));
            }

            Node[] nodes = contentNodes.toNodeArray();
            int length = nodes.length;

            for(int i = 0; i < length; ++i) {
                Node node = nodes[i];
                sb.append(node.toHtml());
            }
        } catch (ParserException e) {
            LOG.error("", e);
        }

        return sb.toString();
    }

    /**
     * For each LINK_TAG_PATTERN match, group 1 is the URL and group 2 the link text. A URL that
     * matches REAL_URL_PATTERN is replaced by its decoded group 1, repeated once more if the
     * decoded value matches again. The tag is then rebuilt from strings[41], [7] and [6].
     */
    private String expandLinks(String contentHtml) {
        Matcher matcher = LINK_TAG_PATTERN.matcher(contentHtml);
        String changedHtml = contentHtml;

        while(matcher.find()) {
            String url = matcher.group(1);
            String realUrl = url;
            String urlText = matcher.group(2);
            Matcher realUrlMatcher = REAL_URL_PATTERN.matcher(url);
            if (realUrlMatcher.find()) {
                try {
                    realUrl = URLDecoder.decode(realUrlMatcher.group(1), strings[50]);
                    if (REAL_URL_PATTERN.matcher(realUrl).find()) {
                        realUrlMatcher = REAL_URL_PATTERN.matcher(realUrl);
                        if (realUrlMatcher.find()) {
                            realUrl = URLDecoder.decode(realUrlMatcher.group(1), strings[62]);
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    // keep the URL decoded so far
                }
            }

            // The matcher keeps scanning the original text while edits go into a copy, so rewrites
            // do not shift later matches. Quoting makes characters in the URL literal, and
            // replaceAll rewrites every identical copy of the tag.
            String quoteInput = Pattern.quote(matcher.group());
            String quoteOutput = Matcher.quoteReplacement(strings[41] + realUrl + strings[7] + urlText + strings[6]);
            changedHtml = changedHtml.replaceAll(quoteInput, quoteOutput);
        }

        // StringUtil.decode is applied once to the whole rewritten HTML, after every link has been
        // replaced.
        return StringUtil.decode(changedHtml);
    }

    /**
     * The number passed on is the bullet's index among all comment bullets, dropped ones included.
     * If the bullet at index 1 is rejected, the remaining comments keep ids ending in 0 and 2.
     */
    private List<MessageResult> parseCommentBullets(String contentHtml, String postUrl) {
        NodeList commentNodes = this.findCommentBullets(contentHtml);
        List<MessageResult> results = new ArrayList();
        if (commentNodes == null) {
            return results;
        } else {
            for(int i = 0; i < commentNodes.size(); ++i) {
                MessageResult comment = this.parseCommentNode(commentNodes.elementAt(i), postUrl, i);
                if (comment != null) {
                    results.add(comment);
                }
            }

            return results;
        }
    }

    /**
     * Matches bullets whose attribute strings[26] passes the contains filter with strings[8].
     * Returns null on a parse error, which parseCommentBullets turns into an empty list.
     */
    private NodeList findCommentBullets(String postHtml) {
        try {
            synchronized(this.parser) {
                this.parser.setInputHTML(postHtml);
                return this.parser.extractAllNodesThatMatch(new AndFilter(new NodeClassesFilter(new Class[]{Bullet.class}), new AttributeContainsFilter(strings[26], strings[8])));
            }
        } catch (ParserException e) {
            LOG.error("", e);
            return null;
        }
    }

    /**
     * A comment is kept only if it has at least one author link and non-empty text; only the first
     * link is used. The date text may be null and is still passed to WrappedDateConverter. The
     * account id is optional.
     */
    private MessageResult parseCommentNode(Node node, String postUrl, int number) {
        String id = this.makeCommentId(postUrl, number);
        String nodeHtml = node.toHtml();
        String date = this.extractDate(nodeHtml);
        MessageResult commentResult = new MessageResult(id, new WrappedDateConverter(), date);
        List<LinkTag> authorLinks = this.findAuthorLinks(nodeHtml);
        if (authorLinks.isEmpty()) {
            return null;
        } else {
            LinkTag authorLink = authorLinks.get(0);
            commentResult.setAuthor(authorLink.getLinkText());
            String authorUrl = authorLink.getLink();
            Matcher matcher = ACCOUNT_LINK_PATTERN.matcher(authorUrl);
            if (matcher.find()) {
                commentResult.setAccountId(matcher.group(1));
            }

            String avatarUrl = this.extractAvatarUrl(nodeHtml);
            commentResult.setAvatarUrl(avatarUrl);
            commentResult.setMessageType(MessageType.LINKED_IN_COMMENT);
            String commentText = this.extractCommentText(nodeHtml);
            if (StringUtil.isEmpty(commentText)) {
                return null;
            } else {
                commentResult.setText(commentText);
                commentResult.setContainerText(commentText);
                commentResult.setContainerUrl(postUrl);
                return commentResult;
            }
        }
    }

    /**
     * For example, number 2 gives postUrl + strings[106] + "2"; the id therefore depends only on
     * the post URL and the position.
     */
    private String makeCommentId(String postUrl, int number) {
        return postUrl + strings[106] + number;
    }

    /**
     * Package-private. Runs COMMENT_TEXT_PATTERN on the raw HTML, using only the first match;
     * DOTALL lets the text span line breaks. Returns the decoded group 1, or null when there is no
     * match.
     */
    String extractCommentText(String nodeHtml) {
        Matcher textMatcher = COMMENT_TEXT_PATTERN.matcher(nodeHtml);
        if (textMatcher.find()) {
            String text = textMatcher.group(1);
            text = StringUtil.decode(text);
            return text;
        } else {
            return null;
        }
    }

    /**
     * Returns the plain text of the first span with attribute strings[26] equal to strings[121],
     * so nested markup is dropped. Returns null when there is no such span or on a parse error.
     */
    private String extractDate(String nodeHtml) {
        try {
            NodeList dateNodes;
            synchronized(this.parser) {
                this.parser.setInputHTML(nodeHtml);
                dateNodes = this.parser.extractAllNodesThatMatch(new AndFilter(new NodeClassesFilter(new Class[]{Span.class}), new HasAttributeFilter(strings[26], strings[121])));
            }

            if (dateNodes.size() == 0) {
                return null;
            } else {
                Node dateNode = dateNodes.elementAt(0);
                return dateNode.toPlainTextString();
            }
        } catch (ParserException e) {
            LOG.error("", e);
            return null;
        }
    }

    /**
     * True when any link's attribute strings[0] passes the contains filter with strings[56]. A
     * parse error counts as false, so the callers then parse the comments inline.
     */
    private boolean hasLinkTag(String nodeHtml) {
        try {
            NodeList nodeList;
            synchronized(this.parser) {
                this.parser.setInputHTML(nodeHtml);
                nodeList = this.parser.extractAllNodesThatMatch(new AndFilter(new NodeClassesFilter(new Class[]{LinkTag.class}), new AttributeContainsFilter(strings[0], strings[56])));
            }

            return nodeList.size() != 0;
        } catch (ParserException e) {
            LOG.error("", e);
            return false;
        }
    }

    static {
        // The strings are stored in two packed blocks; every chunk after the first one of a block
        // is preceded by a char holding its length.
        String[] decoded = new String[129];
        // Next free slot in the table; it keeps counting across both blocks, so the second block's
        // entries follow the first block's.
        int count = 0;
        String[] packedBlocks = {"", ""};
        // Lengths of the first chunk of each block; later chunk lengths are read from the packed
        // text itself.
        int[] firstChunkLengths = {16, 7};
        for (int block = 0; block < packedBlocks.length; block++) {
            String packed = packedBlocks[block];
            int chunkLength = firstChunkLengths[block];
            int pos = 0;
            while (true) {
                char[] buf = packed.substring(pos, pos + chunkLength).toCharArray();
                // Each character is XORed with one of seven values chosen by its position in the
                // chunk modulo 7; the position count starts again at 0 for every chunk.
                for (int i = 0; i < buf.length; i++)
                    switch (i % 7) {
                        case 0:
                            buf[i] ^= 21;
                            break;
                        case 1:
                            buf[i] ^= 46;
                            break;
                        case 2:
                            buf[i] ^= 110;
                            break;
                        case 3:
                            buf[i] ^= 62;
                            break;
                        case 4:
                            buf[i] ^= 2;
                            break;
                        case 5:
                            buf[i] ^= 71;
                            break;
                        default:
                            buf[i] ^= 116;
                            break;
                    }
                // Entries are stored in the order their chunks appear, which fixes the index every
                // other member uses.
                decoded[count++] = new String(buf).intern();
                pos += chunkLength;
                // Reading stops when the position reaches the end of the block; otherwise the
                // character at that position is read as the next chunk's length and skipped.
                if (pos >= packed.length()) {
                    break;
                }
                chunkLength = packed.charAt(pos);
                pos++;
            }
        }
        // Must come before the assignments below, since every constant, pattern and filter is read
        // from this table.
        strings = decoded;

        DOMAIN_STRING = strings[19];
        DATA_LI_PAGING_FETCH_URL = strings[32];
        LOG = LoggerFactory.getLogger(LinkedInSearchResultParser.class);
        IN_DM_CONTENT_URL = Pattern.compile(strings[115]);
        COMMENT_TEXT_PATTERN = Pattern.compile(strings[72], Pattern.DOTALL | Pattern.MULTILINE);
        JSON_PATTERN = Pattern.compile(strings[65], Pattern.DOTALL);
        ACCOUNT_LINK_PATTERN = Pattern.compile(strings[102]);
        ALT_ACCOUNT_LINK_PATTERN = Pattern.compile(strings[69]);
        POST_CONTENT_PATTERN = Pattern.compile(strings[63]);
        COMMENT_COUNT_PATTERN = Pattern.compile(strings[53]);
        LINK_TAG_PATTERN = Pattern.compile(strings[48], Pattern.DOTALL);
        REAL_URL_PATTERN = Pattern.compile(strings[3]);
        ID_FIND_PATTERN = Pattern.compile(strings[84], Pattern.DOTALL);
        GROUP_CONTENT_PATTERN = Pattern.compile(strings[51]);
        GROUP_PAGE_PATTERN = Pattern.compile(strings[58]);
        ID_PATTERN = Pattern.compile(strings[110]);
        COMMENTS_FETCH_URL_PATTERN = Pattern.compile(strings[120]);
        LIKES_FILTER = new AndFilter(new HasAttributeFilter(strings[26], strings[46]), new HasAttributeFilter(strings[11]));
        COMMENTS_FILTER = new AndFilter(new HasAttributeFilter(strings[26], strings[57]), new HasAttributeFilter(strings[95]));
    }


    /**
     * Parses a date text with BingDateConverter first and falls back to a SimpleDateFormat in
     * English locale. Each call site in this class creates its own instance.
     */
    public static class WrappedDateConverter implements DateConverter {
        private DateConverter bingConverter = new BingDateConverter();
        /**
         * SimpleDateFormat keeps parse state, so each instance holds its own format instead of
         * sharing one.
         */
        private SimpleDateFormat dateFormat;
        /**
         * Built in the static block below with the same position-modulo-7 XOR scheme as the
         * strings table, but with its own seven values.
         */
        private static final String DATE_FORMAT_PATTERN;

        public WrappedDateConverter() {
            this.dateFormat = new SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.ENGLISH);
        }

        static {
            char[] buf = "".toCharArray();
            for (int i = 0; i < buf.length; i++)
                switch (i % 7) {
                    case 0:
                        buf[i] ^= 124;
                        break;
                    case 1:
                        buf[i] ^= 79;
                        break;
                    case 2:
                        buf[i] ^= 29;
                        break;
                    case 3:
                        buf[i] ^= 5;
                        break;
                    case 4:
                        buf[i] ^= 5;
                        break;
                    case 5:
                        buf[i] ^= 34;
                        break;
                    default:
                        buf[i] ^= 93;
                        break;
                }

            DATE_FORMAT_PATTERN = new String(buf).intern();
        }

        @Override
        public Date convertDate(String dateText) throws ParseException {
            try {
                return this.bingConverter.convertDate(dateText);
            } catch (IllegalArgumentException e) {
                try {
                    return this.dateFormat.parse(dateText);
                } catch (IllegalArgumentException e1) {
                    return null;
                }
            }
        }
    }

    /**
     * Ignores the text and returns the time of each call, so the date reflects when the conversion
     * ran, not when the message was posted.
     */
    private static final class CurrentDateConverter implements DateConverter {
        @Override
        public Date convertDate(String dateText) throws ParseException {
            return new Date();
        }
    }
}
