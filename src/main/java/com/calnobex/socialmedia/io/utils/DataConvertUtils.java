package com.calnobex.socialmedia.io.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Utils for date conversions
 */
public class DataConvertUtils {
    private static final Map<Pattern, DateFormat> formatsByPattern;
    static
    {
        String[] parts = new String[46];

        String str = "";
        int strLen =str.length();

        // the parts are stored in two strings of length-prefixed chunks, each masked with a 7-character XOR key
        char estimateLen = 8;
        int encodedLen = -1;

        int partIndex = 0;

        boolean secondString = false;

        while (true) {

                String subString = str.substring(++encodedLen, encodedLen + estimateLen);

                char[] chars = subString.toCharArray();

                boolean flag = false;

                if (chars.length <= 1)
                {
                    flag = true;
                }

                for (int i = 0; flag || chars.length > i; i++) {
                        char c = chars[i];
                        char xorKey;
                        switch (i % 7) {
                                case 0:
                                        xorKey = 's';
                                        break;
                                case 1:
                                        xorKey = '\u0001';
                                        break;
                                case 2:
                                        xorKey = '\u0006';
                                        break;
                                case 3:
                                        xorKey = 'o';
                                        break;
                                case 4:
                                        xorKey = '\f';
                                        break;
                                case 5:
                                        xorKey = '\u001d';
                                        break;
                                default:
                                        xorKey = '2';
                                        break;
                        }
                        chars[i] = (char) (c ^ xorKey);

                        if(flag)
                        {
                                break;
                        }
                }

                parts[partIndex++] = new String(chars).intern();

                encodedLen += estimateLen;

                if (encodedLen < strLen) {
                    estimateLen = str.charAt(encodedLen);
                } else if (!secondString) {
                    str = "";
                    strLen = str.length();

                    secondString = true;
                    estimateLen = 12;
                    encodedLen = -1;
                } else {
                    break;
                }
        }

        String[] stringArray = parts;

        formatsByPattern = new HashMap<Pattern, DateFormat>()
        {
            {
                put(Pattern.compile(stringArray[28], Pattern.CASE_INSENSITIVE), new SimpleDateFormat(stringArray[0]));
                put(Pattern.compile(stringArray[23], Pattern.CASE_INSENSITIVE), new SimpleDateFormat(stringArray[45]));
                put(Pattern.compile(stringArray[24], Pattern.CASE_INSENSITIVE), new SimpleDateFormat(stringArray[30]));
                put(Pattern.compile(stringArray[36], Pattern.CASE_INSENSITIVE), new SimpleDateFormat(stringArray[38]));
                put(Pattern.compile(stringArray[8], Pattern.CASE_INSENSITIVE), new SimpleDateFormat(stringArray[18]));
                put(Pattern.compile(stringArray[40], Pattern.CASE_INSENSITIVE), new SimpleDateFormat(stringArray[20]));
                put(Pattern.compile(stringArray[6], Pattern.CASE_INSENSITIVE), new SimpleDateFormat(stringArray[44]));
                put(Pattern.compile(stringArray[13], Pattern.CASE_INSENSITIVE), new SimpleDateFormat(stringArray[11]));
                put(Pattern.compile(stringArray[41], Pattern.CASE_INSENSITIVE), new SimpleDateFormat(stringArray[29]));
                put(Pattern.compile(stringArray[7], Pattern.CASE_INSENSITIVE), new SimpleDateFormat(stringArray[34]));
                put(Pattern.compile(stringArray[27], Pattern.CASE_INSENSITIVE), new SimpleDateFormat(stringArray[9]));
                put(Pattern.compile(stringArray[43], Pattern.CASE_INSENSITIVE), new SimpleDateFormat(stringArray[21]));
                put(Pattern.compile(stringArray[16], Pattern.CASE_INSENSITIVE), new SimpleDateFormat(stringArray[12]));
                put(Pattern.compile(stringArray[42], Pattern.CASE_INSENSITIVE), new SimpleDateFormat(stringArray[25]));
                put(Pattern.compile(stringArray[35], Pattern.CASE_INSENSITIVE), new SimpleDateFormat(stringArray[39]));
                put(Pattern.compile(stringArray[26], Pattern.CASE_INSENSITIVE), new SimpleDateFormat(stringArray[5]));
                put(Pattern.compile(stringArray[32], Pattern.CASE_INSENSITIVE), new SimpleDateFormat(stringArray[14]));
                put(Pattern.compile(stringArray[22], Pattern.CASE_INSENSITIVE), new SimpleDateFormat(stringArray[10]));
                put(Pattern.compile(stringArray[3], Pattern.CASE_INSENSITIVE), new SimpleDateFormat(stringArray[15]));
                put(Pattern.compile(stringArray[2], Pattern.CASE_INSENSITIVE), new SimpleDateFormat(stringArray[4]));
                put(Pattern.compile(stringArray[17], Pattern.CASE_INSENSITIVE), new SimpleDateFormat(stringArray[31]));
                put(Pattern.compile(stringArray[33], Pattern.CASE_INSENSITIVE), new SimpleDateFormat(stringArray[1]));
                put(Pattern.compile(stringArray[37], Pattern.CASE_INSENSITIVE), new SimpleDateFormat(stringArray[19]));
            }
        };
    }

    public static Date parseDate(DateFormat dateFormat, String date)
    {
        synchronized (dateFormat)
        {
            try
            {
                return checkDate(dateFormat.parse(date));
            }
            catch (ParseException e)
            {
                return null;
            }
        }        
    }
    
    public static synchronized Date convertDate(String date)
    {
        DateFormat dateFormat = findDateFormat(date);
        if (dateFormat != null)
        {
            return parseDate(dateFormat, date);
        }

        return null;
    }

    public static Date checkDate(Date date)
    {
        if (date != null)
        {
            long curtimestamp = System.currentTimeMillis();

            if (date.getTime() > curtimestamp || date.getTime() < curtimestamp - 20L * 365L * 24L * 3600L * 1000L)
                date = null;
        }

        return date;
    }

    public static int lookupFlag = 0;

    private static DateFormat findDateFormat(String date)
    {

        for (Map.Entry<Pattern, DateFormat> entry : formatsByPattern.entrySet())
        {
            if (entry.getKey().matcher(date).matches())
            {
                return entry.getValue();
            }

            if(lookupFlag!=0)
                break;
        }
        return null;
    }
}
