/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.io.pagereader.api;

import com.calnobex.commons.io.pagereader.api.post.FormPostData;
import com.calnobex.commons.io.pagereader.api.post.MethodParameters;
import com.calnobex.commons.io.pagereader.api.post.MultipartPostData;
import com.calnobex.commons.io.pagereader.api.post.PostData;
import com.calnobex.commons.io.pagereader.api.post.PostParameters;

import java.util.Collections;
import java.util.Map;

/** Builds ReadURLSettings; by default a GET that follows redirects, with no extra headers. */
public class ReadURLSettingsBuilder {

    private PostData postData;
    private Map<String, String> headers = Collections.emptyMap();
    private boolean followRedirects = true;

    /** @return a GET that does not follow redirects */
    public static ReadURLSettings createNoFollowRedirect() {
        ReadURLSettingsBuilder builder = new ReadURLSettingsBuilder();
        builder.followRedirects = false;
        return builder.build();
    }

    /** @return a url-encoded POST of the parameters that does not follow redirects */
    public static ReadURLSettings createNoFollowRedirect(MethodParameters parameters) {
        ReadURLSettingsBuilder builder = new ReadURLSettingsBuilder().setStringPostData(parameters);
        builder.followRedirects = false;
        return builder.build();
    }

    public ReadURLSettingsBuilder setStringPostData(MethodParameters parameters) {
        return setPostData(new FormPostData(parameters));
    }

    public ReadURLSettingsBuilder setStringPostData(Map<String, ?> parameters) {
        return setStringPostData(new MethodParameters(parameters));
    }

    public ReadURLSettingsBuilder setMultipartPostData(PostParameters... parameters) {
        return setPostData(new MultipartPostData(parameters));
    }

    public ReadURLSettingsBuilder setPostData(PostData postData) {
        this.postData = postData;
        return this;
    }

    public ReadURLSettingsBuilder setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public ReadURLSettings build() {
        return new ReadURLSettings(postData, headers, followRedirects);
    }
}
