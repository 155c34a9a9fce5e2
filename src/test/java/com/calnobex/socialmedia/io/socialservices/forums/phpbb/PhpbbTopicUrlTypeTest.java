/*
 * Checks how phpBB topic URLs are classified and mapped to the topic's first page, always
 * viewtopic.php with only the t parameter.
 */
package com.calnobex.socialmedia.io.socialservices.forums.phpbb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnobex.commons.util.UnicodeURL;

import org.junit.jupiter.api.Test;

class PhpbbTopicUrlTypeTest {

    @Test
    void findsFirstPageOfTopicUrls() throws Exception {
        UnicodeURL first = new UnicodeURL("http://forum.example/board/viewtopic.php?f=2&t=15");
        assertTrue(PhpbbTopicUrlType.getType(first).isFirstPage());
        // The forum id f is dropped. Empty page text is enough, since t is in the URL.
        assertEquals("http://forum.example/board/viewtopic.php?t=15", PhpbbTopicUrlType.getType(first).getFirstPageUrl(first, ""));

        UnicodeURL later = new UnicodeURL("http://forum.example/board/viewtopic.php?f=2&t=15&start=20");
        assertFalse(PhpbbTopicUrlType.getType(later).isFirstPage());
        // A start offset marks a later page. Removing it and f leaves the same first-page URL.
        assertEquals("http://forum.example/board/viewtopic.php?t=15", PhpbbTopicUrlType.getType(later).getFirstPageUrl(later, ""));

        UnicodeURL post = new UnicodeURL("http://forum.example/board/viewtopic.php?p=301#p301");
        assertFalse(PhpbbTopicUrlType.getType(post).isFirstPage());
        // A post link carries no topic id, so it is read from the page text: the &amp;-escaped
        // relative heading link gives t=15.
        assertEquals("http://forum.example/board/viewtopic.php?t=15", PhpbbTopicUrlType.getType(post)
                .getFirstPageUrl(post, "<h2><a href=\"./viewtopic.php?f=2&amp;t=15\">Topic</a></h2>"));

        // A forum listing is no topic, so getType gives null.
        assertNull(PhpbbTopicUrlType.getType(new UnicodeURL("http://forum.example/board/viewforum.php?f=2")));
    }
}
