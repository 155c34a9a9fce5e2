package com.calnobex.socialmedia.io.messagefinder;

import com.calnobex.commons.util.RegPatternUtil;
import com.calnobex.commons.util.StringUtil;
import com.calnobex.socialmedia.io.utils.DateConverter;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BingDateConverter implements DateConverter {
    private static final String[] STRINGS = decodeStrings();

    private final Pattern datePattern = Pattern.compile(STRINGS[14]);

    // decodes the obfuscated string table
    private static String[] decodeStrings() {
        String[] strings = new String[15];
        int count = decodeInto(strings, 0, "", '$');
        decodeInto(strings, count, "", '\u0006');
        return strings;
    }

    // data is a sequence of length-prefixed chunks, the first chunk's length is given separately
    private static int decodeInto(String[] target, int index, String data, int firstLength) {
        int position = 0;
        int length = firstLength;
        while (true) {
            char[] chars = data.substring(position, position + length).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ keyAt(k));
            }
            target[index++] = new String(chars).intern();
            position += length;
            if (position >= data.length()) {
                return index;
            }
            length = data.charAt(position++);
        }
    }

    private static int keyAt(int position) {
        switch (position % 7) {
            case 0:
                return 39;
            case 1:
                return 78;
            case 2:
                return 66;
            case 3:
                return 12;
            case 4:
                return 99;
            case 5:
                return 70;
            default:
                return 59;
        }
    }

    @Override
    public Date convertDate(String date) throws ParseException {
        if (StringUtil.isEmpty(date)) {
            return null;
        }

        Calendar calendar = Calendar.getInstance();
        int step = parseOffset(date);
        calendar.add(getCalendarField(date), -step);

        return calendar.getTime();
    }

    private int parseOffset(String dateString) {
        Matcher matcher = datePattern.matcher(dateString);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        } else {
            throw new IllegalArgumentException(STRINGS[4] + dateString);
        }

    }

    private int getCalendarField(String date) {
        if (date.contains(STRINGS[11]) || RegPatternUtil.getMatch(date, STRINGS[1]) != null) {
            return Calendar.YEAR;
        } else if (date.contains(STRINGS[7]) || RegPatternUtil.getMatch(date, STRINGS[2]) != null) {
            return Calendar.MONTH;
        } else if (date.contains(STRINGS[9]) || RegPatternUtil.getMatch(date, STRINGS[10]) != null) {
            return Calendar.DATE;
        } else if (date.contains(STRINGS[12]) || RegPatternUtil.getMatch(date, STRINGS[8]) != null) {
            return Calendar.HOUR;
        } else if (date.contains(STRINGS[6]) || RegPatternUtil.getMatch(date, STRINGS[3]) != null) {
            return Calendar.MINUTE;
        } else if (date.contains(STRINGS[5]) || RegPatternUtil.getMatch(date, STRINGS[13]) != null) {
            return Calendar.SECOND;
        } else {
            throw new IllegalArgumentException(STRINGS[0] + date);
        }

    }

}
