/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.util;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegPatternUtil {

    /** A URL with a scheme in free text; trailing punctuation is left out. */
    public static final String URL_REGEX = "(?i)\\b(?:https?|ftp)://[^\\s<>\"]*[^\\s<>\".,;:!?)'\\]]";
    /** A string that starts with an absolute URL. */
    public static final String URL_REGEX_SOFT = "(?i)^(?:https?|ftp)://\\S+";

    private RegPatternUtil() {
    }

    /** @return the whole first match of the regex in the text, or null */
    public static String getMatch(String text, String regex) {
        return getMatch(text, Pattern.compile(regex), 0);
    }

    public static String getMatch(String text, String regex, int group) {
        return getMatch(text, Pattern.compile(regex), group);
    }

    public static String getMatch(String text, Pattern pattern) {
        return getMatch(text, pattern, 0);
    }

    /** @return the group of the first match of the pattern in the text, or null */
    public static String getMatch(String text, Pattern pattern, int group) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(group) : null;
    }

    public static Optional<String> getMatchOptional(String text, Pattern pattern, int group) {
        return Optional.ofNullable(getMatch(text, pattern, group));
    }
}
