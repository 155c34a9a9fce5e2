/*
 * Parses with Long.parseLong, so a sign is accepted but spaces or fractions are not.
 */
package com.calnobex.socialmedia.io.utils;

import java.text.ParseException;
import java.util.Date;

/**
 * Converts a unix time in milliseconds, as LinkedIn gives its times.
 */
public class UnixTimeDateConverter implements DateConverter {
    @Override
    public Date convertDate(String dateText) throws ParseException {
        try {
            return new Date(Long.parseLong(dateText));
        } catch (NumberFormatException e) {
            // Null text also ends here, because Long.parseLong(null) throws NumberFormatException.
            // The error offset is always 0.
            throw new ParseException(dateText, 0);
        }
    }
}
