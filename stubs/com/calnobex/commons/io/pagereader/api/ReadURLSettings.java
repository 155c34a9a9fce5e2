/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.io.pagereader.api;

import com.calnobex.commons.io.pagereader.api.post.PostData;

import java.util.Map;

/** Options of one request, made by ReadURLSettingsBuilder: a POST body, extra headers, whether to follow redirects. */
public class ReadURLSettings {

    final PostData postData;
    final Map<String, String> headers;
    final boolean followRedirects;

    ReadURLSettings(PostData postData, Map<String, String> headers, boolean followRedirects) {
        this.postData = postData;
        this.headers = headers;
        this.followRedirects = followRedirects;
    }
}
