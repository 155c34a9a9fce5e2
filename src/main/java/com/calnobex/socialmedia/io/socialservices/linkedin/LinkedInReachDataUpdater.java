/*
 * Fills LinkedIn reach data into a MessageResult's additional parameters, using the author URL
 * that the message carries. updateReachData first tries a per-instance cache. Otherwise it fetches
 * the profile page, unwrapping a prefixed URL, following meta redirects and retrying pages that
 * report needRedirect. It then tries three regex parsers in turn. The parsers use -2 to mean "not
 * found". Whichever result is chosen, the reach type and count are written both to the message and
 * to parameterCache.
 */
package com.calnobex.socialmedia.io.socialservices.linkedin;

import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.io.pagereader.api.PageReaderContent;
import com.calnobex.commons.io.pagereader.api.ReadURLSettings;
import com.calnobex.commons.io.pagereader.api.ReadURLSettingsBuilder;
import com.calnobex.commons.util.HtmlUtils;
import com.calnobex.commons.util.RegPatternUtil;
import com.calnobex.commons.util.StringUtil;
import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.socialmedia.io.data.reach.ReachMetric;
import com.calnobex.socialmedia.io.data.reach.ReachType;
import com.calnobex.socialmedia.io.data.reach.metric.LinkedInRMetric;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.reach.FactorValueGetter;
import com.calnobex.socialmedia.io.socialservices.reach.ReachDataUpdater;
import com.calnobex.socialmedia.io.utils.CaptchaRequester;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkedInReachDataUpdater implements ReachDataUpdater {
    public static final String AUTHOR_URL_KEY;
    /**
     * Lives as long as this instance and is never cleared by this class. Lookups use the author
     * URL as the key, while putParameter stores under the value of another additional parameter.
     */
    private Map<String, Map<String, String>> parameterCache = new HashMap<String, Map<String, String>>();
    private static final Logger LOG;
    public static Pattern MEMBER_CONNECTIONS_PATTERN;

    public static final Pattern GROUP_MEMBERS_PATTERN;
    private static final String[] STRINGS;

    static {
        // Unpacks the string table from two packed blocks; each entry is preceded by its length
        // and every char is XOR-ed with a position-dependent value.
        String[] decoded = new String[8];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 'c';
        int pos = -1;
        boolean lastBlock = false;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 55;
                        break;
                    case 1:
                        mask = 1;
                        break;
                    case 2:
                        mask = 9;
                        break;
                    case 3:
                        mask = 8;
                        break;
                    case 4:
                        mask = 42;
                        break;
                    case 5:
                        mask = 5;
                        break;
                    default:
                        mask = 29;
                        break;
                }
                chars[k] = (char) (chars[k] ^ mask);
            }
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = '\r';
            pos = -1;
            lastBlock = true;
        }
        STRINGS = decoded;
        AUTHOR_URL_KEY = STRINGS[5];
        LOG = LoggerFactory.getLogger(LinkedInReachDataUpdater.class);
        // DOTALL lets the captured count span line breaks in the HTML.
        MEMBER_CONNECTIONS_PATTERN = Pattern.compile(STRINGS[1], Pattern.DOTALL);
        GROUP_MEMBERS_PATTERN = Pattern.compile(STRINGS[0], Pattern.DOTALL);
    }

    @Override
    public void updateReachData(MessageResult message, PageReader pageReader, CaptchaRequester captchaRequester, FactorValueGetter factorValueGetter) throws IOException, InterruptedException {
        String profileUrl = message.getAdditionalParameters().get(AUTHOR_URL_KEY);
        boolean reachCached = applyCachedParameters(message, profileUrl);
        if (reachCached) {
            return;
        }
        // The reach type already recorded on the message decides whether the person parsers are
        // skipped.
        ReachType reachDataIsFromType = ReachType.parseKey(message.getAdditionalParameters().get(STRINGS[7]));
        // With no profile URL, the person type is recorded only if no type was set before.
        // Contacts become NA_VALUE, and neither value goes into the cache.
        if (profileUrl == null) {
            if (reachDataIsFromType == ReachType.NULL)
                message.putAdditionalParameter(STRINGS[3], ReachType.LI_UPDATE_FROM_PERSON.getKey());
            message.putAdditionalParameter(LinkedInRMetric.AUTHOR_CONTACTS.getKey(), NA_VALUE);
            return;
        }

        try {
            PageReaderContent content = fetchContent(pageReader, new UnicodeURL(profileUrl));
            String html = content.createPage();
            // -2 is the "no count found" sentinel. A real count, including 0, replaces it.
            long contacts = -2L;
            // For messages already typed as business pages, the person parsers are skipped and the
            // code goes straight to the group-members pattern.
            if (reachDataIsFromType != ReachType.LI_UPDATE_FROM_BUSINESS_PG) {
                contacts = parseAuthorContacts(html);
                // Member connections are tried only when the author-contacts pattern found
                // nothing.
                if (contacts == -2L)
                    contacts = parseMemberConnections(html);
                if (contacts != -2L) {
                    putReachType(message, STRINGS[3], ReachType.LI_UPDATE_FROM_PERSON);
                    putMetric(message, LinkedInRMetric.AUTHOR_CONTACTS, contacts);
                }
            }
            if (contacts != -2L)
                return;
            long pageContacts = parseGroupMembers(html);
            if (pageContacts != -2L) {
                putReachType(message, STRINGS[3], ReachType.LI_UPDATE_FROM_BUSINESS_PG);
                putMetric(message, LinkedInRMetric.PAGE_FOLLOWERS, pageContacts);
                return;
            }
            // If none of the parsers found a count, this records the person type with -2 contacts,
            // and that result is cached like a real one.
            putReachType(message, STRINGS[3], ReachType.LI_UPDATE_FROM_PERSON);
            putMetric(message, LinkedInRMetric.AUTHOR_CONTACTS, -2);
        } catch (InterruptedException e) {
            throw e;
        } catch (Throwable e) {
            // Any other failure, such as a NumberFormatException from a digit string too long for
            // a long, is logged. Contacts are then set to NA_VALUE without touching the cache.
            LOG.error("", e);
            message.putAdditionalParameter(LinkedInRMetric.AUTHOR_CONTACTS.getKey(), NA_VALUE);
        } finally {
            // Runs on every outcome, so the author URL never remains on the message afterwards. A
            // second call on the same message would take the null-URL path.
            message.getAdditionalParameters().remove(AUTHOR_URL_KEY);
        }
    }

    /**
     * Returns true whenever an entry exists for the key, even an empty map. A null key is looked
     * up like any other, since HashMap permits it.
     */
    private boolean applyCachedParameters(MessageResult message, String cacheKey) {
        Map<String, String> parameters = parameterCache.get(cacheKey);
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                message.putAdditionalParameter(entry.getKey(), entry.getValue());
            }
            return true;
        }
        return false;
    }

    private void putMetric(MessageResult message, ReachMetric metric, Number val) {
        putParameter(message, metric.getKey(), String.valueOf(val));
    }

    private void putReachType(MessageResult message, String key, ReachType value) {
        putParameter(message, key, value.getKey());
    }

    /**
     * Every reach value is written to the message and mirrored into the cache, creating the cache
     * entry the first time a key is seen.
     */
    private void putParameter(MessageResult messageResult, String key, String value) {
        messageResult.putAdditionalParameter(key, value);
        String cacheKey = messageResult.getAdditionalParameters().get(STRINGS[4]);
        Map<String, String> cached = parameterCache.get(cacheKey);
        if (cached == null) {
            cached = new HashMap<String, String>();
            parameterCache.put(cacheKey, cached);
        }
        cached.put(key, value);
    }

    /**
     * Compiles its pattern on every call. Example: a captured "1,234" is reduced to "1234", giving
     * 1234. A missing match, or a match with no digits, gives -2.
     */
    private long parseAuthorContacts(String html) {
        Pattern connectionsPattern = Pattern.compile(STRINGS[2]);
        String connections = RegPatternUtil.getMatch(html, connectionsPattern, 1);
        if (StringUtil.isEmpty(connections))
            return -2L;
        connections = StringUtil.removeNotDigit(connections);
        if (StringUtil.isEmpty(connections))
            return -2L;
        return Long.parseLong(connections);
    }

    /**
     * Unlike parseAuthorContacts, a match with no digits yields 0 rather than -2, so the caller
     * treats it as a found count.
     */
    private long parseMemberConnections(String html) {
        Matcher matcher = MEMBER_CONNECTIONS_PATTERN.matcher(html);
        if (matcher.find()) {
            String value = matcher.group(1);
            if (StringUtil.isEmpty(value))
                return 0;
            value = StringUtil.removeNotDigit(value);
            if (StringUtil.isEmpty(value))
                return 0;
            return Long.parseLong(value);
        }
        return -2L;
    }

    /**
     * Follows the same rules as parseMemberConnections: -2 only when the pattern does not match at
     * all.
     */
    private long parseGroupMembers(String html) {
        Matcher matcher = GROUP_MEMBERS_PATTERN.matcher(html);
        if (matcher.find()) {
            String connectionsValue = matcher.group(1);
            if (StringUtil.isEmpty(connectionsValue))
                return 0;
            connectionsValue = StringUtil.removeNotDigit(connectionsValue);
            if (StringUtil.isEmpty(connectionsValue))
                return 0;
            return Long.parseLong(connectionsValue);
        }
        return -2L;
    }

    protected PageReaderContent fetchContent(PageReader pageReader, UnicodeURL url) throws IOException, InterruptedException {
        // A budget of 3 allows up to 3 meta redirects to be followed, which means at most 4 page
        // reads through getContentWithRetry.
        return fetchContentFollowingRedirects(pageReader, url, 3);
    }

    protected PageReaderContent fetchContentFollowingRedirects(PageReader pageReader, UnicodeURL url, int redirectsLeft) throws IOException, InterruptedException {
        String prefix = STRINGS[6];
        UnicodeURL urlUnwrapped;
        int startPos = url.toUnicodeString().indexOf(prefix);
        // The URL is unwrapped only when the prefix appears after position 0. A URL that starts
        // with the prefix is fetched unchanged.
        if (startPos > 0) {
            urlUnwrapped = new UnicodeURL(url.toUnicodeString().substring(startPos + prefix.length()));
        } else {
            urlUnwrapped = url;
        }
        PageReaderContent content = getContentWithRetry(pageReader, urlUnwrapped);
        String redirectUrl = HtmlUtils.getMetaRedirectUrl(content.createPage());
        // When the budget reaches 0, the last page is returned even if it still holds a meta
        // redirect.
        if (redirectUrl == null || redirectsLeft <= 0)
            return content;
        // The redirect target is HTML-unescaped before use, so for example "&amp;" in the
        // attribute becomes "&".
        redirectUrl = StringEscapeUtils.unescapeHtml4(redirectUrl);
        url = new UnicodeURL(redirectUrl);
        return fetchContentFollowingRedirects(pageReader, url, --redirectsLeft);
    }

    protected PageReaderContent getContentWithRetry(PageReader pageReader, UnicodeURL url) throws IOException, InterruptedException {
        // The first read is followed by up to 3 retries while needRedirect stays true. For
        // example, attemptsLeft goes 3→2→1→0, giving 4 reads in total, and the last content is
        // returned even if it still needs a redirect.
        int attemptsLeft = 3;
        final ReadURLSettings settings = new ReadURLSettingsBuilder().build();
        PageReaderContent content = pageReader.getContent(url, settings);
        while (content.needRedirect() && attemptsLeft-- > 0) {
            content = pageReader.getContent(url, settings);
        }
        return content;
    }
}
