/*
 * Turns LinkedIn's relative age labels into an absolute date by subtracting the age from the
 * current local time. pageLanguage is not read.
 */
package com.calnobex.socialmedia.io.socialservices.linkedin;

import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.teamdev.jxbrowser.dom.Element;

import java.util.Calendar;
import java.util.Date;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The date of a post or comment from the age LinkedIn shows for it ("5m", "3h", "3d", "1w", "2mo", "1yr"). */
class LinkedInLocalDateParser {
    static boolean controlFlag;

    /**
     * \b requires the unit to end the token, so "5m" matches but "5min" does not match at that
     * spot.
     */
    private static final Pattern AGE_PATTERN = Pattern.compile("\\b(\\d+)(mo|yr|[mhdw])\\b");

    private LinkedInLocalDateParser() {
    }

    // pageLanguage: the language of the page (an attribute of its root element); the ages read are LinkedIn's English ones
    static Date parseDate(Optional<Element> elementOptional, String pageLanguage) {
        // A missing element reads as "", finds no match and returns UNKNOWN_CREATED_DATE.
        Matcher matcher = AGE_PATTERN.matcher(elementOptional.map(Element::innerText).orElse(""));
        if (!matcher.find()) {
            return MessageResult.UNKNOWN_CREATED_DATE;
        }
        int field = switch (matcher.group(2)) {
            case "yr" -> Calendar.YEAR;
            case "mo" -> Calendar.MONTH;
            case "w" -> Calendar.WEEK_OF_YEAR;
            case "d" -> Calendar.DATE;
            case "h" -> Calendar.HOUR;
            // The default case covers "m", which means minutes.
            default -> Calendar.MINUTE;
        };
        Calendar calendar = Calendar.getInstance();
        // "3d" gives the current time minus 3 days, with the time of day kept.
        calendar.add(field, -Integer.parseInt(matcher.group(1)));
        return calendar.getTime();
    }
}
