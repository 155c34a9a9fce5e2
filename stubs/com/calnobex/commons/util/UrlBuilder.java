/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import com.google.common.net.UrlEscapers;

/** Builds a URL from a base, path segments and query parameters. */
public class UrlBuilder {

    private final StringBuilder path;
    private final StringBuilder query = new StringBuilder();

    private UrlBuilder(String base) {
        this.path = new StringBuilder(base);
    }

    public static UrlBuilder url(String base) {
        return new UrlBuilder(base);
    }

    /** Appends path segments, each URL-encoded. */
    public UrlBuilder append(String... segments) {
        return append(true, segments);
    }

    /** Appends path segments, URL-encoded when encode is true, else as they are. */
    public UrlBuilder append(boolean encode, String... segments) {
        for (String segment : segments) {
            if (path.length() == 0 || path.charAt(path.length() - 1) != '/') {
                path.append('/');
            }
            path.append(encode ? UrlEscapers.urlPathSegmentEscaper().escape(segment) : segment);
        }
        return this;
    }

    public UrlBuilder queryParam(String name, String value) throws UnsupportedEncodingException {
        query.append(query.length() == 0 ? "" : "&")
                .append(URLEncoder.encode(name, StringUtil.UTF_8_ENC))
                .append('=')
                .append(URLEncoder.encode(value, StringUtil.UTF_8_ENC));
        return this;
    }

    public UrlBuilder queryParam(String name, Integer value) throws UnsupportedEncodingException {
        return queryParam(name, String.valueOf(value));
    }

    public String build() {
        if (query.length() == 0) {
            return path.toString();
        }
        return path + (path.indexOf("?") < 0 ? "?" : "&") + query;
    }

    public UnicodeURL buildUnicodeUrl() throws MalformedURLException {
        return new UnicodeURL(build());
    }
}
