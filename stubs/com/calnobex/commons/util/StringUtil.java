/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.util;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class StringUtil {

    public static final String UTF_8_ENC = "UTF-8";

    private static final Pattern UNICODE_ESCAPE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return StringUtils.isNotEmpty(s);
    }

    public static boolean containsIgnoreCase(String s, String search) {
        return StringUtils.containsIgnoreCase(s, search);
    }

    public static String trim(String s) {
        return StringUtils.trim(s);
    }

    public static String getStringOrEmpty(String s) {
        return StringUtils.defaultString(s);
    }

    public static String removeNotDigit(String s) {
        return remove(s, new NotDigitCharacterEraser());
    }

    /** @return the string without the characters the eraser selects */
    public static String remove(String s, NotDigitCharacterEraser eraser) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (!eraser.erases(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** @return the text with its HTML entities decoded */
    @SuppressWarnings("deprecation")
    public static String decode(String html) {
        return StringEscapeUtils.unescapeHtml4(html);
    }

    /** @return the text with its backslash-u escapes (four hex digits) replaced by the characters */
    public static String convertUnicodeSymbols(String s) {
        Matcher matcher = UNICODE_ESCAPE.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            char c = (char) Integer.parseInt(matcher.group(1), 16);
            matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(c)));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /** @return the index of the last whitespace at or before fromIndex, -1 when there is none */
    public static int lastWhitespaceIndex(String s, int fromIndex) {
        for (int i = fromIndex; i >= 0; i--) {
            if (Character.isWhitespace(s.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /** @return the non-empty parts of the string between the separators */
    public static List<String> split(String s, char separator) {
        return Arrays.asList(StringUtils.split(s, separator));
    }

    public static String merge(List<String> parts, char separator) {
        return StringUtils.join(parts, separator);
    }

    public static String merge(String[] parts, String separator) {
        return StringUtils.join(parts, separator);
    }

    /** @return the text in double quotes */
    public static String quote(String s) {
        return '"' + s + '"';
    }

    /** Text truncation. */
    public static class CutUtil {

        private static final String ELLIPSIS = "...";

        private CutUtil() {
        }

        /**
         * @return the text cut at a word boundary to at most maxLength characters, ending with an ellipsis
         * when addEllipsis is set and the text was cut
         */
        public static String cutRightByWord(String text, int maxLength, boolean addEllipsis) {
            if (text == null || text.length() <= maxLength) {
                return text;
            }
            int length = addEllipsis ? maxLength - ELLIPSIS.length() : maxLength;
            int cut = lastWhitespaceIndex(text, length);
            String result = (cut > 0 ? text.substring(0, cut) : text.substring(0, length)).trim();
            return addEllipsis ? result + ELLIPSIS : result;
        }
    }

    /** Eraser of every character that is not a digit. */
    public static class NotDigitCharacterEraser {

        public boolean erases(char c) {
            return !Character.isDigit(c);
        }
    }
}
