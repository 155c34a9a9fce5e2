/*
 * Shortens a URL by loading a remote page and scraping the short link out of it.
 * requestShortenerPage appends the UTF-8 URL-encoded ASCII form of the input to the prefix in
 * apiParts[1] and fetches that address through the caller's PageReader. findShortUrl then returns
 * the first capture group of shortUrlPattern found in the page, or null. The static initializer
 * must fill apiParts before it compiles shortUrlPattern from apiParts[2].
 */
package com.calnobex.socialmedia.io.urlshorteners;

import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.util.StringUtil;
import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Link shortening service backed by TinyURL
 */
public class TinyUrlService implements UrlShortenerService {
    private static final Pattern shortUrlPattern;
    static {
        String[] parts = new String[3];

        String str = "";
        int strLen = str.length();

        // the parts are stored as length-prefixed chunks, each masked with a 7-character XOR key
        char estimateLen = 3;
        int encodedLen = -1;

        int partIndex = 0;

        while (true) {
            // The pre-increment skips the length character, so each chunk starts just after it:
            // the first chunk of 3 is substring(0, 3), encodedLen then becomes 3, charAt(3) gives
            // the next length n, and the next chunk is substring(4, 4 + n).
            char[] chars = str.substring(++encodedLen, encodedLen + estimateLen).toCharArray();

            int flag = 0;

            if (chars.length <= 1)
            {
                flag = 1;
            }

            for (int i = 0; flag != 0 || chars.length > i; i++) {
                char c = chars[i];
                char xorKey;
                // The key position i % 7 restarts at zero for every chunk.
                switch (i % 7) {
                    case 0:
                        xorKey = '}';
                        break;
                    case 1:
                        xorKey = 'p';
                        break;
                    case 2:
                        xorKey = 'K';
                        break;
                    case 3:
                        xorKey = '7';
                        break;
                    case 4:
                        xorKey = ' ';
                        break;
                    case 5:
                        xorKey = '/';
                        break;
                    default:
                        xorKey = '#';
                        break;
                }
                chars[i] = (char) (c ^ xorKey);

                if (flag != 0) {
                    break;
                }
            }

            parts[partIndex++] = new String(chars).intern();
            encodedLen += estimateLen;

            // When the next length position is past the end of the string, no chunks remain.
            if (encodedLen < strLen) {
                estimateLen = str.charAt(encodedLen);
            } else {
                break;
            }

        }

        apiParts = parts;

        // The qualified name is needed because the simple name apiParts cannot be read in an
        // initializer that comes before its declaration.
        shortUrlPattern = Pattern.compile(TinyUrlService.apiParts[2]);
    }

    private static final String[] apiParts;
    public static int flag = 0;

    @Override
    @Nullable
    public UnicodeURL shortenUrl(UnicodeURL url, PageReader reader) throws IOException, InterruptedException {

        // The flag is read once, before the request, so the toggle below uses the value seen at
        // entry.
        int tempFlag = flag;

        String shortenerPage = requestShortenerPage(url, reader);

        UnicodeURL result = findShortUrl(shortenerPage);

        if(tempFlag!=0)
            MessageResult.debugFlag = !MessageResult.debugFlag;

        return result;
    }

    @Nullable
    private UnicodeURL findShortUrl(String shortenerPage) throws MalformedURLException {

        Matcher matcher = shortUrlPattern.matcher(shortenerPage);

        // Only the first match is used, and the pattern must define group 1. A malformed captured
        // link raises MalformedURLException instead of returning null.
        if (matcher.find())
            return new UnicodeURL(matcher.group(1));

        return null;
    }

    private String requestShortenerPage(UnicodeURL url, PageReader reader) throws IOException, InterruptedException {
        String urlRequest = apiParts[1] + URLEncoder.encode(url.toAsciiString(), StringUtil.UTF_8_ENC).replace(" ", apiParts[0]);

        return reader.getContent(new UnicodeURL(urlRequest)).createPage();
    }
}
