/*
 * Checks that digits are read as milliseconds since the epoch, the last three being the
 * millisecond part. A word must give ParseException, not NumberFormatException.
 */
package com.calnobex.socialmedia.io.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import java.util.Date;

import org.junit.jupiter.api.Test;

class UnixTimeDateConverterTest {

    @Test
    void convertsUnixTimeInMilliseconds() throws ParseException {
        assertEquals(new Date(1500000000123L), new UnixTimeDateConverter().convertDate("1500000000123"));
    }

    @Test
    void rejectsTextThatIsNoNumber() {
        assertThrows(ParseException.class, () -> new UnixTimeDateConverter().convertDate("yesterday"));
    }
}
