/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.io.pagereader.api;

import com.calnobex.commons.util.HtmlUtils;
import com.calnobex.commons.util.UnicodeURL;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** The answer to one request of a PageReader. */
public class PageReaderContent {

    private final int responseCode;
    private final UnicodeURL requestUrl;
    private final UnicodeURL redirectUrl;
    private final String charset;
    private final String contentType;
    private final byte[] pageBytes;
    private final Map<String, List<String>> headers;

    PageReaderContent(int responseCode, UnicodeURL requestUrl, UnicodeURL redirectUrl, String charset, String contentType,
            byte[] pageBytes, Map<String, List<String>> headers) {
        this.responseCode = responseCode;
        this.requestUrl = requestUrl;
        this.redirectUrl = redirectUrl;
        this.charset = charset;
        this.contentType = contentType;
        this.pageBytes = pageBytes;
        this.headers = headers;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /** @return the URL that gave this answer, after the redirects the reader followed */
    public UnicodeURL getRequestUrl() {
        return requestUrl;
    }

    /** @return true when the answer is a redirect that the reader did not follow */
    public boolean needRedirect() {
        return redirectUrl != null;
    }

    /** @return the absolute target of a redirect that was not followed, else null */
    public UnicodeURL getRedirectUrl() {
        return redirectUrl;
    }

    /** @return the charset of the Content-Type header, or null */
    public String getCharset() {
        return charset;
    }

    /** @return the media type of the Content-Type header without its parameters, "" when there is none */
    public String getContentType() {
        return contentType;
    }

    public byte[] getPageBytes() {
        return pageBytes;
    }

    /** @return the response headers, as HttpURLConnection gives them (the status line under the null key) */
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    /**
     * @return the body decoded in the charset of the Content-Type header, else of the page's meta tag; UTF-8 when
     * neither names a known one
     */
    public String createPage() {
        String name = charset != null ? charset
                : HtmlUtils.getCharsetFromContentOrNull(new String(pageBytes, StandardCharsets.ISO_8859_1));
        if (name != null) {
            try {
                return new String(pageBytes, name);
            } catch (UnsupportedEncodingException e) {
                // decoded as UTF-8 below
            }
        }
        return new String(pageBytes, StandardCharsets.UTF_8);
    }
}
