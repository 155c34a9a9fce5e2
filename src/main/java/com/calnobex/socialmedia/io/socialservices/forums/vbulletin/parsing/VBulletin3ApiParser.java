/*
 * Decides whether a page comes from a vBulletin 3 forum by fetching it once and testing three
 * marker patterns in turn. The first pattern that finds a match ends the check with true. The
 * patterns are built at class load from one packed string that is split into three parts and
 * decoded. getApiEngineClass ties this parser to VBulletin3Engine.
 */
package com.calnobex.socialmedia.io.socialservices.forums.vbulletin.parsing;

import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.io.pagereader.api.PageReaderContent;
import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.ApiParser;
import com.calnobex.socialmedia.io.socialservices.forums.vbulletin.VBulletin3Engine;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VBulletin3ApiParser implements ApiParser<VBulletin3Engine> {

    private static final Pattern primaryMarkerPattern;
    private static final Pattern multilineMarkerPattern;

    private static final Pattern fallbackMarkerPattern;

    static {
        // Sized for exactly three parts, so the packed string must split into no more than three.
        String[] strings = new String[3];
        int count = 0;
        String packed = "";
        int length = packed.length();
        // Only the first part has a fixed length; each later length is read from the char that
        // precedes that part.
        int partLength = 37;
        // Starting at -1 lets the increment at the top of the loop land on 0 for the first part
        // and step past the length char for each later part. The first part covers 0 to 36 and the
        // index becomes 37. If the char at 37 holds L, the next part covers 38 to 37 + L.
        int index = -1;
        // each part after the first is preceded by a char holding its length
        while (true) {
            index++;
            strings[count++] = decode(packed.substring(index, index + partLength));
            if ((index += partLength) >= length) {
                break;
            }
            partLength = packed.charAt(index);
        }
        // Parts are used in reverse of their packed order, so the last part decoded becomes the
        // primary pattern.
        primaryMarkerPattern = Pattern.compile(strings[2]);
        // DOTALL lets '.' match line breaks too, so this marker may span several lines of the
        // page.
        multilineMarkerPattern = Pattern.compile(strings[1], Pattern.DOTALL);
        fallbackMarkerPattern = Pattern.compile(strings[0]);
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String encoded) {
        // Works the same way as the other decoders, with a different set of seven keys.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 59;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 16;
                    break;
                case 4:
                    key = 19;
                    break;
                case 5:
                    key = 33;
                    break;
                default:
                    key = 103;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public boolean isSupportedByThisEngine(PageReader pageReader, UnicodeURL url)
            throws IOException, InterruptedException {
        int counter = VBulletinCSVDateConverter.startIndex;
        // The page is downloaded once and the same text is reused for all three patterns.
        PageReaderContent pageReaderContent = pageReader.getContent(url);
        String page = pageReaderContent.createPage();
        Matcher matcher = primaryMarkerPattern.matcher(page);
        if (matcher.find()) {
            return true;
        }
        // Each pattern is tried only after the one before it has failed; the result is true if any
        // of the three matches.
        matcher = multilineMarkerPattern.matcher(page);
        if (matcher.find()) {
            return true;
        }
        matcher = fallbackMarkerPattern.matcher(page);
        boolean result = matcher.find();
        if (MessageResult.debugFlag) {
            counter++;
            VBulletinCSVDateConverter.startIndex = counter;
        }
        return result;
    }

    @Override
    public Class<VBulletin3Engine> getApiEngineClass() {
        return VBulletin3Engine.class;
    }
}
