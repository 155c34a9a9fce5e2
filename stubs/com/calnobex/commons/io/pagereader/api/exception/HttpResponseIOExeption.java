/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.io.pagereader.api.exception;

import com.calnobex.commons.io.pagereader.api.PageReaderContent;

import java.io.IOException;

/** The server answered with an error status (4xx, 5xx); the answer is kept. */
public class HttpResponseIOExeption extends IOException {

    private final PageReaderContent content;

    public HttpResponseIOExeption(PageReaderContent content) {
        super("HTTP " + content.getResponseCode() + " from " + content.getRequestUrl().toUnicodeString());
        this.content = content;
    }

    public PageReaderContent getContent() {
        return content;
    }
}
