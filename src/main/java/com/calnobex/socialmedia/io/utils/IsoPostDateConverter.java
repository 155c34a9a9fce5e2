/*
 * Parses date strings from posts into Date objects using a fixed pattern that is decoded once when
 * the class loads. Each converter builds its own SimpleDateFormat from that pattern. convertDate
 * maps null input to null, lets ParseException reach the caller, and logs an
 * IllegalArgumentException and returns null instead.
 */
package com.calnobex.socialmedia.io.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IsoPostDateConverter implements DateConverter {
    private static final String datePattern ;

    static {
        // XOR-decode the stored string with a 7-byte rotating key
        String crypted = "";
        StringBuilder decryptedBuilder = new StringBuilder();
        int size = crypted.length();
        for (int i = 0; i < size; i++) {
            char selectedChar = crypted.charAt(i);
            switch (i % 7) {
                case 0:
                    selectedChar = (char) (selectedChar ^ 69);
                    break;
                case 1:
                    selectedChar = (char) (selectedChar ^ 91);
                    break;
                case 2:
                    selectedChar = (char) (selectedChar ^ 110);
                    break;
                case 3:
                    selectedChar = (char) (selectedChar ^ 35);
                    break;
                case 4:
                    selectedChar = (char) (selectedChar ^ 48);
                    break;
                case 5:
                    selectedChar = (char) (selectedChar ^ 75);
                    break;
                default:
                    selectedChar = (char) (selectedChar ^ 97);
                    break;
            }
            decryptedBuilder.append(selectedChar);
        }
        datePattern= decryptedBuilder.toString().intern();
    }

    private static final Logger logger = LoggerFactory.getLogger(IsoPostDateConverter.class);

    /**
     * SimpleDateFormat is not synchronized, so parse calls made on one converter from several
     * threads at once need outside coordination.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);

    @Override
    public Date convertDate(String isoDate) throws ParseException {
        if (isoDate == null) return null;
        try {
            // DateFormat.parse reads from the start of the text and may stop before the end, so
            // trailing text after a matched date is ignored; text that does not begin with a match
            // throws ParseException.
            return dateFormat.parse(isoDate);
        } catch (IllegalArgumentException e) {
            logger.error("", e);
            return null;
        }
    }
}
