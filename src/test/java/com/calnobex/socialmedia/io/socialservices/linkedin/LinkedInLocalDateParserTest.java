/*
 * Checks that LinkedIn's shown ages in minutes, hours, days, weeks, months and years are counted
 * back from the current time. Trailing bullets and edit notes after the first token must not
 * disturb the result.
 */
package com.calnobex.socialmedia.io.socialservices.linkedin;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;

import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Optional;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.Test;

class LinkedInLocalDateParserTest {

    /**
     * Wraps the text in a span.age element, parses it with language "en", and accepts a result
     * within 60 seconds of the expected time either way.
     */
    private static void assertAge(String shown, ZonedDateTime expected) {
        Optional<Element> element = new Document(Jsoup.parse("<span class=\"age\">" + shown + "</span>"))
                .findElementByCssSelector("span.age");
        Date date = LinkedInLocalDateParser.parseDate(element, "en");
        assertTrue(Math.abs(date.getTime() - expected.toInstant().toEpochMilli()) < 60_000, shown + " -> " + date);
    }

    @Test
    void ageShownIsCountedBackFromNow() {
        // One now serves all six cases, so the minute of slack also covers the time the parses
        // take.
        ZonedDateTime now = ZonedDateTime.now();
        assertAll(
                () -> assertAge("5m", now.minusMinutes(5)),
                () -> assertAge("3h •", now.minusHours(3)),
                () -> assertAge("3d • Edited • 3 days ago", now.minusDays(3)),
                () -> assertAge("1w", now.minusWeeks(1)),
                () -> assertAge("2mo", now.minusMonths(2)),
                () -> assertAge("1yr", now.minusYears(1)));
    }
}
