/*
 * Turns the HTML of one Facebook post into a MessageResult, or null when a required piece is
 * missing. It reads the account id and author from the raw markup with regexes, then parses the
 * markup with Jsoup to get the post time and text. It fills in fixed type, status and stream
 * values, then adds an optional link preview and the like, share and comment counts. Selectors,
 * attribute names, parameter values and regex sources all come by index from a static string
 * table. The static initializer builds that table before compiling the patterns.
 */
package com.calnobex.socialmedia.io.messagefinder.facebook;

import com.calnobex.commons.util.JsoupUtil;
import com.calnobex.commons.util.RegPatternUtil;
import com.calnobex.commons.util.StringUtil;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.ReplyStatus;
import com.calnobex.socialmedia.io.data.enums.ServiceType;
import com.calnobex.socialmedia.io.data.enums.StreamType;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.facebook.FacebookMessageParser;
import com.calnobex.socialmedia.io.socialservices.facebook.FacebookUtil;
import com.calnobex.socialmedia.io.socialservices.facebook.reach.content.PageReachDataContentParser;
import com.calnobex.socialmedia.io.socialservices.facebook.reach.content.PersonReachDataContentParser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class FacebookPostParser implements FacebookMessageParser {
    /**
     * Filled once by the static initializer; every index from 0 to 14 is read somewhere in this
     * class, so the table's order is fixed.
     */
    private static final String[] strings;

    /**
     * Each pattern is compiled with DOTALL and CASE_INSENSITIVE, and callers read only capture
     * group 1.
     */
    private static final Pattern accountIdPattern;
    private static final Pattern authorPattern;
    private static final Pattern likeCountPattern;
    private static final Pattern shareCountPattern;
    private static final Pattern commentCountPattern;

    /**
     * Both reach parsers are only handed on to putAccountReach.
     */
    private final PersonReachDataContentParser personReachParser;
    private final PageReachDataContentParser pageReachParser;

    public FacebookPostParser(PersonReachDataContentParser personReachParser, PageReachDataContentParser pageReachParser) {
        this.personReachParser = personReachParser;
        this.pageReachParser = pageReachParser;
    }

    @Nullable
    public MessageResult parseMessageResult(String postUrl, String message) throws IOException, InterruptedException {
        String accountId = RegPatternUtil.getMatch(message, accountIdPattern, 1);
        if (accountId == null) return null;
        String author = RegPatternUtil.getMatch(message, authorPattern, 1);
        if (author == null) return null;

        Document doc = Jsoup.parse(message);
        JsoupUtil.removeComments(doc);

        Elements timeElements = doc.select(strings[12]);
        if (timeElements.isEmpty()) return null;

        // Jsoup's Elements.attr returns the value from the first matched element that has the
        // attribute.
        String time = timeElements.attr(strings[2]);
        if (StringUtil.isEmpty(time)) return null;

        Elements textElements = doc.select(strings[13]);
        if (textElements.isEmpty()) return null;

        String postId = FacebookUtil.getGraphIdFromUrl(postUrl);
        if (postId == null) return null;

        String graphUrl = FacebookUtil.getMessageUrl(accountId, postId);

        // html() joins the inner markup of every matched text element, and stripHtml then reduces
        // it to plain text.
        String text = stripHtml(textElements.html());
        // The time is read as Unix seconds, so "1500000000" becomes 1500000000000 ms; a
        // non-numeric value throws NumberFormatException.
        MessageResult messageResult = new MessageResult(graphUrl, new Date(TimeUnit.SECONDS.toMillis(Long.parseLong(time))));
        messageResult.setFirstMessageOfContainer(true);
        messageResult.setId(postId);
        messageResult.setText(text);
        // The post is the first message of its own container, so the container reuses the post's
        // text and Graph URL.
        messageResult.setContainerText(text);
        messageResult.setContainerUrl(graphUrl);
        messageResult.setAccountId(accountId);
        messageResult.setAuthor(author);
        messageResult.setAvatarUrl(FacebookUtil.getAvatarUrl(accountId));
        messageResult.putAdditionalParameter(strings[0], strings[7]);
        messageResult.setReplyStatus(ReplyStatus.OPEN);
        messageResult.setServiceType(ServiceType.FACEBOOK);
        messageResult.setMessageType(MessageType.FACEBOOK_MESSAGE);
        messageResult.setStreamType(StreamType.PROJECT_FOUND_MENTIONS);
        putLinkFromDocument(messageResult, doc);
        // A count whose pattern does not match arrives here as -2.
        putReach(messageResult, parseLikeCount(message), parseShareCount(message), parseCommentCount(message));
        putAccountReach(messageResult, personReachParser, pageReachParser);
        return messageResult;
    }

    private String stripHtml(String text) {
        // Whitelist.none() keeps only text nodes, and prettyPrint(false) stops Jsoup from adding
        // line breaks or indentation.
        return Jsoup.clean(text, "", Whitelist.none(), new Document.OutputSettings().prettyPrint(false));
    }

    /**
     * Returns without adding a link when no link block or no URL is found; an invalid URL throws
     * MalformedURLException, which is an IOException.
     */
    private void putLinkFromDocument(MessageResult messageResult, Document doc) throws MalformedURLException {
        Elements linkElements = doc.select(strings[3]);
        if (linkElements.isEmpty()) {
            return;
        }

        String url = linkElements.select(strings[4]).attr(strings[11]);
        if (StringUtil.isEmpty(url)) return;

        Elements titleElements = linkElements.select(strings[1]);
        Elements moreInfoElements = linkElements.select(strings[9]);
        String title = titleElements.text();
        String description = titleElements.text();
        // Null rather than an empty string marks a missing extra-info block.
        String moreInfo = moreInfoElements.isEmpty() ? null : moreInfoElements.text();

        putLink(messageResult, title, description, moreInfo, new URL(url));
    }

    private int parseLikeCount(String html) {
        // Integer.valueOf throws NumberFormatException if the captured group is not an int, for
        // example when it is too large.
        return RegPatternUtil.getMatchOptional(html, likeCountPattern, 1).map(Integer::valueOf).orElse(-2);
    }

    private int parseShareCount(String html){
        return RegPatternUtil.getMatchOptional(html, shareCountPattern, 1).map(Integer::valueOf).orElse(-2);
    }

    private int parseCommentCount(String html){
        return RegPatternUtil.getMatchOptional(html, commentCountPattern, 1).map(Integer::valueOf).orElse(-2);
    }

    // XORs each char of a chunk with a repeating 7-value key; at least one char is always processed
    private static String decode(String chunk) {
        // Key positions repeat every 7 chars, so char 9 is XORed with xorKey(2), which is 84;
        // intern() makes equal results share one instance.
        char[] chars = chunk.toCharArray();
        int index = 0;
        do {
            chars[index] = (char) (chars[index] ^ xorKey(index % 7));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    /**
     * Positions 0 to 5 have their own values, and any other position, including 6, gets 21.
     */
    private static int xorKey(int position) {
        switch (position) {
            case 0:
                return 101;
            case 1:
                return 23;
            case 2:
                return 84;
            case 3:
                return 14;
            case 4:
                return 25;
            case 5:
                return 70;
            default:
                return 21;
        }
    }

    // Unpacks the string table: two packed strings of chunks, each chunk after the first prefixed by its length char
    static {
        // The capacity of 15 matches indices 0 to 14; more chunks than that would overflow the
        // array.
        String[] decoded = new String[15];
        int count = 0;
        String packed = "";
        // Only the first chunk of each part has a preset length: 9 here and 17 in the second part.
        int chunkLength = 9;
        int offset = 0;
        boolean secondPart = false;

        while (true) {
            decoded[count++] = decode(packed.substring(offset, offset + chunkLength));
            offset += chunkLength;
            if (offset < packed.length()) {
                // Each later chunk's length is the numeric value of the char just before it, and
                // offset then skips that length char.
                chunkLength = packed.charAt(offset);
                offset++;
                continue;
            }
            // The loop ends only after the second packed string is used up.
            if (secondPart) {
                break;
            }
            secondPart = true;
            packed = "";
            chunkLength = 17;
            offset = 0;
        }

        strings = decoded;
        // The patterns are compiled after strings is assigned, because their sources come from the
        // table.
        accountIdPattern = Pattern.compile(strings[8], Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        authorPattern = Pattern.compile(strings[5], Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        likeCountPattern = Pattern.compile(strings[14], Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        shareCountPattern = Pattern.compile(strings[10], Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        commentCountPattern = Pattern.compile(strings[6], Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    }
}
