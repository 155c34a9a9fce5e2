/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.util;

import java.util.regex.Pattern;

public class StringURLUtil {

    private static final Pattern URL_PATTERN = Pattern.compile(RegPatternUtil.URL_REGEX);

    private StringURLUtil() {
    }

    /** @return the first URL in the text, or null */
    public static String getUrlFromText(String text) {
        return RegPatternUtil.getMatch(text, URL_PATTERN);
    }
}
