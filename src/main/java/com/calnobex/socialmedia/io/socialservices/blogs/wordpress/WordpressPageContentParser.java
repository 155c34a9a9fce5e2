/*
 * Extracts one blog post from a WordPress page's HTML as a MessageResult. parsePage parses the
 * document with Jsoup, locates the post's content element and its paragraph HTML, and returns an
 * empty list if either is missing. Title, permalink and author are looked up first in a JSON
 * object embedded in the page and, failing that, through HTML selectors. A converter passing
 * non-empty date text to WordpressDateParser is handed to MessageResult, and reply status depends
 * on whether WordpressCommentEngine finds a usable comment form.
 */
package com.calnobex.socialmedia.io.socialservices.blogs.wordpress;

import com.calnobex.commons.util.StringUtil;
import com.calnobex.socialmedia.io.data.enums.Emotion;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.ReplyStatus;
import com.calnobex.socialmedia.io.data.enums.ServiceType;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.messagefinder.PageContentParser;
import com.calnobex.socialmedia.io.socialservices.blogs.commentsystem.wordpress.WordpressCommentEngine;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WordpressPageContentParser implements PageContentParser {

    private static final Logger logger;

    /**
     * Selectors, JSON keys, attribute names and the log message, addressed by fixed index.
     */
    private static final String[] lookupStrings;

    // Decodes the lookup strings from their packed form
    static {
        String[] decoded = new String[19];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 16;
        int offset = -1;
        boolean lastPart = false;
        // Same chunked decoding loop as in WordpressDateParser, with its own seven-value key cycle
        // and chunk lengths.
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                int key;
                switch (pos % 7) {
                    case 0:
                        key = 58;
                        break;
                    case 1:
                        key = 122;
                        break;
                    case 2:
                        key = 5;
                        break;
                    case 3:
                        key = 118;
                        break;
                    case 4:
                        key = 116;
                        break;
                    case 5:
                        key = 74;
                        break;
                    default:
                        key = 103;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            } while (pos < chars.length);
            decoded[count++] = new String(chars).intern();

            offset += chunkLength;
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = 9;
            offset = -1;
            lastPart = true;
        }
        lookupStrings = decoded;
        logger = LoggerFactory.getLogger(WordpressPageContentParser.class);
    }

    @Override
    public List<MessageResult> parsePage(String html) {
        MessageResult messageResult = parseMessage(html);
        // At most one result per page; a page without a usable post yields an empty immutable list
        // rather than null.
        return messageResult == null ? Collections.<MessageResult>emptyList() : Collections.singletonList(messageResult);
    }

    private MessageResult parseMessage(String html) {
        Document document = Jsoup.parse(html);
        Element contentElement = findContentElement(document);
        if (contentElement == null) {
            return null;
        }
        // A content element without matching paragraphs also discards the page.
        String messageText = findContentHtml(contentElement);
        if (messageText == null) {
            return null;
        }

        // Null when the page has no embedded JSON or it fails to parse; each finder below then
        // falls back to HTML only.
        JSONObject jsonData = parseJsonData(document);
        String permalinkText = findPermalink(jsonData, document, contentElement);
        // Null or empty date text maps to null instead of reaching parseDate, which throws on
        // null.
        MessageResult messageResult = new MessageResult(null,
                date -> !StringUtil.isEmpty(date) ? WordpressDateParser.getInstance().parseDate(date) : null,
                permalinkText);


        messageResult.setText(messageText);
        messageResult.setContainerText(findTitle(jsonData, document, contentElement));
        String author = findAuthor(jsonData, contentElement);
        messageResult.setAuthor(author);
        // The author name doubles as account id, so both are null when no author is found.
        messageResult.setAccountId(author);
        messageResult.setReplyStatus(findReplyStatus(document));
        messageResult.setFirstMessageOfContainer(true);

        messageResult.setEmotion(Emotion.NEUTRAL);
        messageResult.setMessageType(MessageType.BLOG_POST);
        messageResult.setServiceType(ServiceType.BLOG);

        return messageResult;
    }

    private Element findContentElement(Document document) {
        // The second select searches within the elements matched by the first, so only nested
        // matches count; the first in document order is used.
        Elements contentElements = document.select(lookupStrings[6]).select(lookupStrings[7]);
        return !contentElements.isEmpty() ? contentElements.first() : null;
    }


    /**
     * Try to detect whether comments are enabled on page.
     * If comments are closed returns {@link com.calnobex.socialmedia.io.data.enums.ReplyStatus#FORBIDDEN}.
     * If comments are open returns {@link com.calnobex.socialmedia.io.data.enums.ReplyStatus#OPEN}
     * If can't detect, returns {@link com.calnobex.socialmedia.io.data.enums.ReplyStatus#FORBIDDEN}.
     *
     * @return page comment status
     */
    private ReplyStatus findReplyStatus(Document doc) {
        if (WordpressCommentEngine.hasSendCommentFormAndNotProtected(doc)) {
            return ReplyStatus.OPEN;
        }
        return ReplyStatus.FORBIDDEN;
    }

    private String findTitle(@Nullable JSONObject jsonData, Document document, Element contentElement) {

        String result = null;

        if (jsonData != null) {
            // optString with a null default returns null when the key is absent, letting the chain
            // fall through to the HTML lookups.
            result = jsonData.optString(lookupStrings[1], null);
        }
        if (result == null) {
            Elements headerElement = document.select(lookupStrings[16]);
            result = !headerElement.isEmpty() ? headerElement.first().attr(lookupStrings[18]) : null;
        }
        if (result == null) {
            Elements header = contentElement.select(lookupStrings[13]);
            result = !header.isEmpty() ? header.first().text() : null;
        }
        // Jsoup's title() gives an empty string rather than null when there is no title element,
        // so this method never returns null.
        if (result == null) {
            result = document.title();
        }

        return result;
    }

    private String findPermalink(@Nullable JSONObject jsonData, Document document, Element contentElement) {

        String result = null;

        if (jsonData != null) {
            result = jsonData.optString(lookupStrings[11], null);
        }
        if (result == null) {
            Elements headerElement = document.select(lookupStrings[15]);
            result = !headerElement.isEmpty() ? headerElement.first().attr(lookupStrings[9]) : null;
        }
        if (result == null) {
            Elements header = contentElement.select(lookupStrings[10]);
            result = !header.isEmpty() ? header.first().attr(lookupStrings[4]) : null;
        }

        // Unlike the title, the permalink has no final fallback and may be null.
        return result;
    }

    private String findAuthor(@Nullable JSONObject jsonData, Element contentElement) {

        String result = null;

        if (jsonData != null) {

            // The author entry may be an object holding the name under a nested key or a bare
            // string; any other type is ignored and the HTML lookup is used.
            Object author = jsonData.opt(lookupStrings[8]);
            if (author instanceof JSONObject) {
                result = ((JSONObject) author).optString(lookupStrings[2], null);
            } else if (author instanceof String) {
                result = (String) author;
            }
        }

        if (result == null) {
            Elements header = contentElement.select(lookupStrings[12]);
            result = !header.isEmpty() ? header.first().text() : null;
        }

        // Caps the name at 255 characters; a 300-character name keeps its first 255.
        if (result != null && result.length() > 255) {
            result = result.substring(0, 255);
        }

        return result;
    }

    private String findContentHtml(Element contentElement) {
        Element bodyElement = contentElement;

        // If a nested entry element exists, paragraphs are taken from the first one only;
        // otherwise from the whole content element.
        Elements entryElements = bodyElement.select(lookupStrings[14]).select(lookupStrings[0]);
        if (!entryElements.isEmpty()) {
            bodyElement = entryElements.first();
        }

        Elements paragraphElements = bodyElement.select(lookupStrings[17]);
        if (!paragraphElements.isEmpty()) {
            // Joins the inner HTML of every matched paragraph, so markup is kept rather than
            // reduced to plain text.
            return paragraphElements.html();
        } else {
            return null;
        }
    }


    @Nullable
    private JSONObject parseJsonData(Document document) {
        Elements detailJSElements = document.select(lookupStrings[5]);
        if (!detailJSElements.isEmpty()) {
            try {
                // Only the first matching element's content is parsed; a JSON array or malformed
                // text throws JSONException, which is logged and turned into null.
                return new JSONObject(detailJSElements.first().html());
            } catch (JSONException e) {
                logger.error(lookupStrings[3], e);
                return null;
            }
        } else {
            return null;
        }
    }
}
