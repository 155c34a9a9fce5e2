/*
 * Turns WordPress date text into a java.util.Date by trying a fixed, ordered list of non-lenient
 * SimpleDateFormat patterns against two differently cleaned forms of the input. The static
 * initializer fills the lookup table first, then builds the single shared instance, whose
 * constructor fills the static format list. parseDate rejects null and hands off to
 * parseWithFormats, which tries substring-stripped text, then regex-cleaned text, and finally
 * falls back to DataConvertUtils.convertDate. The public singleAttempt flag cuts each loop short
 * after its first step.
 */
package com.calnobex.socialmedia.io.socialservices.blogs.wordpress;

import com.calnobex.socialmedia.io.utils.DataConvertUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Singleton class for parsing wordpress dates.
 */
public class WordpressDateParser {

    /**
     * Formats are tried first to last and the first that parses wins, so patterns placed earlier
     * take precedence; only the constructor fills this list.
     */
    private final static List<SimpleDateFormat> formats;

    private static final WordpressDateParser instance;

    private static final Pattern stripPattern;
    private static final Pattern separatorPattern;

    /**
     * When true, each replacement loop and each format loop stops after its first step, so only
     * the first replacement string and the first format are tried in each pass; it is read on
     * every parse call, not only at construction.
     */
    public static boolean singleAttempt;

    /**
     * Strings used as date patterns, regexes, replacement targets and the null-argument message,
     * addressed by fixed index, so reordering entries changes behaviour.
     */
    private static final String[] lookupStrings;

    // Decodes the lookup strings from their packed form
    static {
        String[] decoded = new String[22];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 2;
        int offset = -1;
        boolean lastPart = false;
        // Each pass reads one chunk, XORs its characters with a key that cycles every seven
        // positions, and stores the interned result; the character after a chunk gives the next
        // chunk's length. When the first source is used up, a second one is processed with
        // lastPart set, after which the loop ends.
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
                int key;
                switch (pos % 7) {
                    case 0:
                        key = 106;
                        break;
                    case 1:
                        key = 14;
                        break;
                    case 2:
                        key = 92;
                        break;
                    case 3:
                        key = 49;
                        break;
                    case 4:
                        key = 103;
                        break;
                    case 5:
                        key = 68;
                        break;
                    default:
                        key = 120;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            } while (pos < chars.length);
            decoded[count++] = new String(chars).intern();

            offset += chunkLength;
            if (offset < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = 3;
            offset = -1;
            lastPart = true;
        }
        lookupStrings = decoded;
        // formats must exist before the constructor runs on the next line because the constructor
        // adds to it, and lookupStrings is assigned first because the constructor reads it.
        formats = new ArrayList<>();
        instance = new WordpressDateParser();
        stripPattern = Pattern.compile(lookupStrings[15]);
        separatorPattern = Pattern.compile(lookupStrings[10]);
    }

    private WordpressDateParser() {


        // Seven base patterns; each contributes seven formats in the loop below: itself alone,
        // then joined to each of the three weekday patterns by lookupStrings[4], then by a space,
        // giving 49 formats.
        String[] patterns = new String[]{lookupStrings[3], lookupStrings[2],
                lookupStrings[5], lookupStrings[7],
                lookupStrings[18], lookupStrings[12],
                lookupStrings[8],};
        String[] weekdayPatterns = new String[]{lookupStrings[14], lookupStrings[11], lookupStrings[6]};

        for (String pattern : patterns) {
            formats.add(new SimpleDateFormat(pattern));
            for (String weekdayPattern : weekdayPatterns) {
                formats.add(new SimpleDateFormat(pattern + lookupStrings[4] + weekdayPattern));
            }
            for (String weekdayPattern : weekdayPatterns) {
                formats.add(new SimpleDateFormat(pattern + " " + weekdayPattern));
            }
        }
        // Nine more formats follow the loop: weekday-first in the default locale, English-locale
        // variants of the first base pattern, and the three weekday patterns alone, for 58 in
        // total.
        formats.add(new SimpleDateFormat(weekdayPatterns[0] + " " + patterns[0]));

        formats.add(new SimpleDateFormat(patterns[0], Locale.ENGLISH));
        formats.add(new SimpleDateFormat(weekdayPatterns[0] + " " + patterns[0], Locale.ENGLISH));
        for (String weekdayPattern : weekdayPatterns) {
            formats.add(new SimpleDateFormat(patterns[0] + " " + weekdayPattern, Locale.ENGLISH));
            formats.add(new SimpleDateFormat(weekdayPattern));
        }

        // Non-lenient parsing rejects out-of-range fields, such as a month of 13, instead of
        // rolling them over, so a wrongly matched pattern fails and the next one is tried.
        for (SimpleDateFormat format : formats) {
            format.setLenient(false);
        }
    }


    public static WordpressDateParser getInstance() {
        return instance;
    }


    /**
     * Empty text is not rejected here; it goes through every pass and then the fallback.
     */
    public Date parseDate(String wordpressDate) {

        if (wordpressDate == null) {
            throw new IllegalArgumentException(lookupStrings[9]);
        }


        return parseWithFormats(wordpressDate);
    }

    private Date parseWithFormats(String wordpressDate) {

        String dateStr;

        // First pass: each of these seven fixed substrings is removed in turn, then every match of
        // the lookupStrings[17] regex is deleted.
        String[] forReplacing = new String[]{lookupStrings[16], lookupStrings[20],
                lookupStrings[13], lookupStrings[21], lookupStrings[19],
                lookupStrings[1], lookupStrings[0]};

        dateStr = wordpressDate;
        for (String s : forReplacing) {
            dateStr = dateStr.replace(s, "");
            if (singleAttempt) {
                break;
            }
        }
        dateStr = dateStr.replaceAll(lookupStrings[17], "");

        // A null from DataConvertUtils.parseDate is treated as no match, so the next format is
        // tried.
        for (SimpleDateFormat format : formats) {
            Date date = DataConvertUtils.parseDate(format, dateStr);
            if (date != null) {
                return date;
            }
            if (singleAttempt) {
                break;
            }
        }


        // The second pass starts from the original input, not the first-pass result, applying the
        // strip and separator regexes instead.
        String dateString = cleanDateString(wordpressDate);

        for (SimpleDateFormat format : formats) {
            Date date = DataConvertUtils.parseDate(format, dateString);
            if (date != null) {
                return date;
            }
            if (singleAttempt) {
                break;
            }
        }

        // Last resort works on the first-pass text, and its result is returned to the caller as
        // is.
        return DataConvertUtils.convertDate(dateStr);
    }


    /**
     * Removes unnecessary data from the argument text using the strip and separator patterns.
     *
     * @param dateString text to clean
     * @return the cleaned text
     */
    private String cleanDateString(String dateString) {
        Matcher matchString = stripPattern.matcher(dateString);
        // Strip matches are deleted before separators become spaces, so the separator regex sees
        // the already-stripped text.
        dateString = matchString.replaceAll("");

        dateString = replacePattern(dateString, separatorPattern, " ");

        return dateString;
    }


    /**
     * Replaced match substring of pattern in argument string with argument replacement
     *
     * @param string      string that search and replaced match substring
     * @param pattern     match substring will be replaced for
     * @param replacement value will be set instead match substrings
     * @return the string with replaced substrings
     */
    private String replacePattern(String string, Pattern pattern, String replacement) {
        Matcher matchString = pattern.matcher(string);
        return matchString.replaceAll(replacement);
    }
}
