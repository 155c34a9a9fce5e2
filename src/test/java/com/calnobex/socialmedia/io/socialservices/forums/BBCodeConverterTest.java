/*
 * Checks one BBCode string: tag case kept, newline to <br />, url to a link, and quote to a
 * blockquote without its author. Converting the resulting HTML again must change nothing.
 */
package com.calnobex.socialmedia.io.socialservices.forums;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BBCodeConverterTest {

    @Test
    void convertsTagsAndLineBreaks() {
        String html = BBCodeConverter.convertBBCodeToHtml(
                "[B]Hi[/B] [i]all[/i]\n[url=http://a.example/x]link[/url] [quote=bob]q[/quote]");
        assertEquals("<B>Hi</B> <i>all</i><br /><a href=\"http://a.example/x\">link</a> <blockquote>q</blockquote>", html);
        assertEquals(html, BBCodeConverter.convertBBCodeToHtml(html));
    }
}
