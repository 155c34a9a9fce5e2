/*
 * Checks hasSendCommentFormAndNotProtected on three small Jsoup documents: one with an open
 * comment form, one with closed comments, and one whose post asks for a password.
 */
package com.calnobex.socialmedia.io.socialservices.blogs.commentsystem.wordpress;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.Test;

class WordpressCommentEngineTest {

    @Test
    void commentFormCountsOnlyWhenPresentAndPostNotProtected() {
        assertTrue(WordpressCommentEngine.hasSendCommentFormAndNotProtected(Jsoup.parse(
                "<article><p>Post</p></article><div id=\"respond\" class=\"comment-respond\">"
                        + "<form id=\"commentform\" class=\"comment-form\"><textarea name=\"comment\"></textarea></form></div>")));
        // There is no form here at all, so the closed-comments notice alone gives false.
        assertFalse(WordpressCommentEngine.hasSendCommentFormAndNotProtected(Jsoup.parse(
                "<article><p>Post</p></article><p class=\"no-comments\">Comments are closed.</p>")));
        // A comment form is present, yet the post password form makes the result false, so
        // protection outweighs the form.
        assertFalse(WordpressCommentEngine.hasSendCommentFormAndNotProtected(Jsoup.parse(
                "<article><form class=\"post-password-form\"><input type=\"password\" name=\"post_password\"></form></article>"
                        + "<div id=\"respond\"><form id=\"commentform\"></form></div>")));
    }
}
