/*
 * Decides whether a blog URL is handled by WordpressApi: it first scans the fetched page for two
 * regular-expression markers, and if that fails, probes a fixed path on the same host and treats
 * any successful fetch as support. The patterns and the probe path come from a string table that
 * the static initializer unpacks once at class load, so wordpressPattern, contentPattern and
 * strings are shared by all instances and do not change afterwards.
 */
package com.calnobex.socialmedia.io.socialservices.blogs.wordpress;

import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.io.pagereader.api.PageReaderContent;
import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.socialmedia.io.socialservices.ApiParser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WordPressParser implements ApiParser {
    private static final Pattern wordpressPattern;
    private static final Pattern contentPattern;
    private static final String[] strings;

    @Override
    public boolean isSupportedByThisEngine(PageReader pr, UnicodeURL url) throws IOException, InterruptedException {
        // An IOException from reading the page itself is not caught here and reaches the caller;
        // only the probe below turns a failed fetch into false.
        PageReaderContent urlContent = pr.getContent(url);

        if (this.matchesWordpressMarker(urlContent.createPage()) && this.matchesContentMarkers(urlContent.createPage())) {
            return true;
        }

        // Fallback probe: the response body is ignored, so any fetch that does not throw counts as
        // a match.
        try {
            pr.getContent(this.buildEndpointUrl(url));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public Class<WordpressApi> getApiEngineClass() {
        return WordpressApi.class;
    }

    private boolean matchesWordpressMarker(String page) {
        return wordpressPattern.matcher(page).find();
    }

    private boolean matchesContentMarkers(String page) {
        Matcher matcher = contentPattern.matcher(page);
        // The non-short-circuit & runs both find calls, and the second resumes after the first
        // match, so the page needs at least two matches of the content pattern.
        return matcher.find() & matcher.find();
    }

    private UnicodeURL buildEndpointUrl(UnicodeURL baseUrl) throws MalformedURLException {
        // Keeps the protocol, host and port of the post URL and replaces its path and query with
        // the probe path from the table.
        return new UnicodeURL(new URL(baseUrl.getProtocol(), baseUrl.getHost(), baseUrl.getPort(), strings[1]));
    }

    static {
        // decodes the packed string table
        String[] decoded = new String[3];
        // Parts are laid out back to back, each preceded by a char giving its length, except the
        // first, whose length is the char value of the literal below.
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int partLength = '-';
        int offset = -1;
        while (true) {
            // Skips the length char: if the first part has length n, it spans indexes 0 to n-1,
            // the char at n holds the next length, and the next part starts at n+1.
            offset++;
            char[] chars = packed.substring(offset, offset + partLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                // Each char is XORed with a key that cycles every 7 positions by its index within
                // the part, so applying the same keys again would restore it.
                switch (i % 7) {
                    case 0:
                        key = 22;
                        break;
                    case 1:
                        key = 46;
                        break;
                    case 2:
                        key = 13;
                        break;
                    case 3:
                        key = 80;
                        break;
                    case 4:
                        key = 68;
                        break;
                    case 5:
                        key = 101;
                        break;
                    default:
                        key = 28;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            decoded[count++] = new String(chars).intern();
            if ((offset += partLength) < packedLength) {
                partLength = packed.charAt(offset);
                continue;
            }
            break;
        }
        strings = decoded;

        // DOTALL lets . cross line breaks so the marker may span lines of the HTML; the content
        // pattern is matched case-sensitively and without DOTALL.
        wordpressPattern = Pattern.compile(strings[0], Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        contentPattern = Pattern.compile(strings[2]);
    }
}
