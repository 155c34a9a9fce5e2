/*
 * Classifies vBulletin thread urls, in their query form and in their friendly forms, as a post,
 * the first page or a later page. For the first page, getFirstPageUrl always rebuilds the plain
 * showthread.php?t=<id> form. It relies on the url matching as getType saw it, and for a post url
 * it reads the thread id from the page html.
 */
package com.calnobex.socialmedia.io.socialservices.forums.vbulletin;

import com.calnobex.commons.util.UnicodeURL;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Kinds of vBulletin topic urls: a page of a thread (showthread.php?t=..&page=.., the friendly forms
 * showthread.php?123-title/page2, showthread.php/123-title, threads/123-title) or a post (showthread.php?p=.., showpost.php?p=..).
 */
public enum VBulletinTopicUrlType {
    FIRST_PAGE, LATER_PAGE, POST;

    /**
     * Each of the three alternatives captures the id in group 1. "showthread.php?" followed
     * directly by digits is the friendly ?123-title form.
     */
    private static final Pattern THREAD_URL = Pattern.compile("(?:showthread\\.php\\?(?:[^#]*?&)?t=|showthread\\.php[?/]|threads/)(\\d+)");
    private static final Pattern POST_URL = Pattern.compile("(?:showthread|showpost)\\.php\\?(?:[^#]*?&)?p=\\d+");
    /**
     * Group 1 is set for a query t= link, and group 2 for the friendly forms. Only one of them is
     * filled per match.
     */
    private static final Pattern THREAD_LINK = Pattern.compile("\\.php\\?(?:[^\"'#<>\\s]*?[&;])?t=(\\d+)|(?:showthread\\.php[?/]|threads/)(\\d+)");
    /**
     * Here the pages count from 1, unlike phpBB's offset, so page=1 and /page1 are both the first
     * page.
     */
    private static final Pattern PAGE = Pattern.compile("(?:/page|[?&]page=)(\\d+)");

    /**
     * @return the kind of the url, null when it is no thread url
     */
    public static VBulletinTopicUrlType getType(UnicodeURL url) {
        String urlString = url.toUnicodeString();
        // The post test runs first, so a showthread url with p= is a POST.
        if (POST_URL.matcher(urlString).find()) {
            return POST;
        }
        if (!THREAD_URL.matcher(urlString).find()) {
            return null;
        }
        Matcher page = PAGE.matcher(urlString);
        // showthread.php?123-title/page2 gives LATER_PAGE, and page=1 or no page at all gives
        // FIRST_PAGE.
        return page.find() && Integer.parseInt(page.group(1)) > 1 ? LATER_PAGE : FIRST_PAGE;
    }

    /**
     * @param html the page of the url, where the thread id of a post url is found
     * @return the url of the first page of the thread, null when the thread id is not found
     */
    public String getFirstPageUrl(UnicodeURL url, String html) {
        String urlString = url.toUnicodeString();
        Matcher matcher = (this == POST ? POST_URL : THREAD_URL).matcher(urlString);
        matcher.find();
        // The base ends where the matched form begins, so forum/threads/123-title/page2 becomes
        // forum/showthread.php?t=123.
        String base = urlString.substring(0, matcher.start());
        String threadId;
        if (this == POST) {
            Matcher link = THREAD_LINK.matcher(html);
            if (!link.find()) {
                return null;
            }
            // Takes whichever of the two groups matched.
            threadId = link.group(1) != null ? link.group(1) : link.group(2);
        } else {
            threadId = matcher.group(1);
        }
        return base + "showthread.php?t=" + threadId;
    }

    public boolean isFirstPage() {
        return this == FIRST_PAGE;
    }
}
