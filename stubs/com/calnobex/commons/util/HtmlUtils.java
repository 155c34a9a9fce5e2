/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** HTML helpers that work on the raw source text. */
public class HtmlUtils {

    private static final Pattern ATTRIBUTE =
            Pattern.compile("([^\\s=/>\"']+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+)))?");
    private static final Pattern REFRESH_URL = Pattern.compile("(?i)url\\s*=\\s*['\"]?([^'\"]+)");
    private static final Pattern CHARSET = Pattern.compile("(?i)<meta\\s[^>]*charset\\s*=\\s*[\"']?([\\w.:-]+)");
    private static final Pattern LINK_OR_TAG =
            Pattern.compile("(?is)<a\\b.*?</a\\s*>|<[^>]*>|" + RegPatternUtil.URL_REGEX);

    private HtmlUtils() {
    }

    /** @return the start tags with one of the names (case-insensitive), in document order */
    public static List<Tag> findTags(String html, String... names) {
        return findTags(html, null, names);
    }

    /** @return the start tags with one of the names that the filter accepts, in document order */
    public static List<Tag> findTags(String html, TagFilter filter, String... names) {
        StringBuilder alternatives = new StringBuilder();
        for (String name : names) {
            alternatives.append(alternatives.length() == 0 ? "" : "|").append(Pattern.quote(name));
        }
        Matcher matcher = Pattern.compile("(?i)<(" + alternatives + ")(\\s[^>]*)?/?>").matcher(html);
        List<Tag> tags = new ArrayList<>();
        while (matcher.find()) {
            Tag tag = new Tag(matcher.group(1), matcher.group(2), matcher.end());
            if (filter == null || filter.accept(tag)) {
                tags.add(tag);
            }
        }
        return tags;
    }

    /** @return the raw URL of the page's meta refresh, or null */
    public static String getMetaRedirectUrl(String html) {
        for (Tag meta : findTags(html, "meta")) {
            String content = meta.getAttribute("content");
            if ("refresh".equalsIgnoreCase(meta.getAttribute("http-equiv")) && content != null) {
                String url = RegPatternUtil.getMatch(content, REFRESH_URL, 1);
                if (url != null) {
                    return url.trim();
                }
            }
        }
        return null;
    }

    /** @return the charset that a meta tag of the page declares, or null */
    public static String getCharsetFromContentOrNull(String html) {
        return RegPatternUtil.getMatch(html, CHARSET, 1);
    }

    /** @return the text with its bare URLs wrapped in anchors; anchors and tags stay as they are */
    public static String wrapPlainLinks(String text) {
        Matcher matcher = LINK_OR_TAG.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            String found = matcher.group();
            String replacement = found.startsWith("<") ? found : "<a href=\"" + found + "\">" + found + "</a>";
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /** A start tag found in a page. */
    public static class Tag {

        private final String name;
        private final Map<String, String> attributes = new HashMap<>();
        private final int end;

        private Tag(String name, String attributeText, int end) {
            this.name = name;
            this.end = end;
            if (attributeText != null) {
                Matcher matcher = ATTRIBUTE.matcher(attributeText);
                while (matcher.find()) {
                    String value = matcher.group(2) != null ? matcher.group(2)
                            : matcher.group(3) != null ? matcher.group(3) : matcher.group(4);
                    attributes.putIfAbsent(matcher.group(1).toLowerCase(), value == null ? "" : value);
                }
            }
        }

        /** @return the raw value of the attribute (case-insensitive name), or null when the tag has none */
        public String getAttribute(String attributeName) {
            return attributes.get(attributeName.toLowerCase());
        }

        /** @return the source between this tag and its matching end tag in the html it was found in */
        public String getInnerText(String html) {
            Matcher matcher = Pattern.compile("(?i)<(/?)" + Pattern.quote(name) + "(?:\\s[^>]*)?>").matcher(html);
            int depth = 1;
            int from = end;
            while (matcher.find(from)) {
                depth += matcher.group(1).isEmpty() ? 1 : -1;
                if (depth == 0) {
                    return html.substring(end, matcher.start());
                }
                from = matcher.end();
            }
            return html.substring(end);
        }
    }

    /** Selects the tags that findTags returns. */
    public interface TagFilter {

        boolean accept(Tag tag);
    }
}
