/*
 * Checks vBulletin thread URLs in both the showthread.php form and the threads/<id>-<title>/pageN
 * form. All of them map to showthread.php?t=<id> as the first page.
 */
package com.calnobex.socialmedia.io.socialservices.forums.vbulletin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnobex.commons.util.UnicodeURL;

import org.junit.jupiter.api.Test;

class VBulletinTopicUrlTypeTest {

    @Test
    void findsFirstPageOfThreadUrls() throws Exception {
        UnicodeURL first = new UnicodeURL("http://forum.example/vb/showthread.php?t=42");
        assertTrue(VBulletinTopicUrlType.getType(first).isFirstPage());
        assertEquals("http://forum.example/vb/showthread.php?t=42", VBulletinTopicUrlType.getType(first).getFirstPageUrl(first, ""));

        // The page3 suffix makes this a later page. Thread id 42 is the number before the title.
        UnicodeURL later = new UnicodeURL("http://forum.example/vb/threads/42-Some-title/page3");
        assertFalse(VBulletinTopicUrlType.getType(later).isFirstPage());
        assertEquals("http://forum.example/vb/showthread.php?t=42", VBulletinTopicUrlType.getType(later).getFirstPageUrl(later, ""));

        UnicodeURL post = new UnicodeURL("http://forum.example/vb/showthread.php?p=900#post900");
        assertFalse(VBulletinTopicUrlType.getType(post).isFirstPage());
        // A post link holds only the post id, so t=42 comes from the printthread link in the page
        // text, with the s parameter left out of the result.
        assertEquals("http://forum.example/vb/showthread.php?t=42", VBulletinTopicUrlType.getType(post)
                .getFirstPageUrl(post, "<a href=\"printthread.php?s=ab&amp;t=42\">Print</a>"));

        // A forum listing matches no type and gives null.
        assertNull(VBulletinTopicUrlType.getType(new UnicodeURL("http://forum.example/vb/forumdisplay.php?f=3")));
    }
}
