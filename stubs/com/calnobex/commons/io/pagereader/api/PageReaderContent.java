/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.io.pagereader.api;

import com.calnobex.commons.util.UnicodeURL;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/** The answer to one request of a PageReader. */
public class PageReaderContent {

    private final int responseCode;
    private final UnicodeURL requestUrl;
    private final UnicodeURL redirectUrl;
    private final String charset;
    private final String contentType;
    private final byte[] pageBytes;

    PageReaderContent(int responseCode, UnicodeURL requestUrl, UnicodeURL redirectUrl, String charset, String contentType,
            byte[] pageBytes) {
        this.responseCode = responseCode;
        this.requestUrl = requestUrl;
        this.redirectUrl = redirectUrl;
        this.charset = charset;
        this.contentType = contentType;
        this.pageBytes = pageBytes;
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

    /** @return the body decoded in its charset, UTF-8 when it names none or an unknown one */
    public String createPage() {
        if (charset != null) {
            try {
                return new String(pageBytes, charset);
            } catch (UnsupportedEncodingException e) {
                // decoded as UTF-8 below
            }
        }
        return new String(pageBytes, StandardCharsets.UTF_8);
    }
}
