/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.io.utils;

import java.text.MessageFormat;

/** Progress messages. */
public enum IOUtilMessages {
    READING_PAGE("Reading page"),
    READING_KNOWN_PAGE("Reading page {0}");

    private final String pattern;

    IOUtilMessages(String pattern) {
        this.pattern = pattern;
    }

    /** @return the message with the arguments filled in */
    public String getString(Object... arguments) {
        return MessageFormat.format(pattern, arguments);
    }
}
