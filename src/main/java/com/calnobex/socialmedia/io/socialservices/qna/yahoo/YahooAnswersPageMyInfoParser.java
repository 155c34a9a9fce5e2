/*
 * Builds a map of profile fields from an HTML page by parsing it with Jsoup and reading values
 * through CSS selectors and attribute names held in a static key table. The table is unpacked once
 * when the class loads. parseUserInfo reads table entries by fixed index, both for what it queries
 * and for the map keys it writes, so the indexes and the unpacking order must stay in step.
 */
package com.calnobex.socialmedia.io.socialservices.qna.yahoo;

import com.calnobex.commons.util.StringUtil;
import com.calnobex.socialmedia.io.socialservices.UserInfoParser;

import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class YahooAnswersPageMyInfoParser implements UserInfoParser<String> {

    /**
     * Nine strings addressed only by position: indexes 1, 2, 3 and 5 are queried as selectors, 6
     * as an attribute name, and 0, 4, 7 and 8 as result keys.
     */
    private final static String[] fieldKeys;

    static {
        // The keys are stored packed and XOR-scrambled: each part starts with a chunk of 4 chars,
        // every following chunk is preceded by a char holding its length.
        String[] packedParts = {"", ""};
        int[] xorKey = {33, 77, 117, 31, 98, 2, 27};
        String[] keys = new String[9];
        int count = 0;
        for (String packed : packedParts) {
            int chunkLength = 4;
            int offset = 0;
            while (true) {
                char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    // The key index restarts at zero for each chunk, so a chunk's first char is
                    // always XORed with 33.
                    chars[i] = (char) (chars[i] ^ xorKey[i % 7]);
                }
                keys[count++] = new String(chars).intern();
                offset += chunkLength;
                if (offset >= packed.length()) {
                    break;
                }
                // The length char is taken by its numeric code, so chunks after the first may have
                // any length.
                chunkLength = packed.charAt(offset);
                offset++;
            }
        }
        fieldKeys = keys;
    }

    @Override
    public Map<String, Object> parseUserInfo(String htmlContent) {
        Map<String, Object> userInfo = new HashMap<String, Object>();
        Document document = Jsoup.parse(htmlContent);

        userInfo.put(fieldKeys[8], document.select(fieldKeys[3]).attr(fieldKeys[6]));
        userInfo.put(fieldKeys[4], document.select(fieldKeys[5]).text());

        // Prefer both name parts together, otherwise whichever one is present
        String firstName = document.select(fieldKeys[1]).val();
        String lastName = document.select(fieldKeys[2]).val();
        // A lone name part goes under a different key than the joined pair, and nothing is stored
        // when both are empty.
        if (!StringUtil.isEmpty(firstName) && !StringUtil.isEmpty(lastName)) {
            userInfo.put(fieldKeys[7], firstName + " " + lastName);
        } else if (!StringUtil.isEmpty(firstName)) {
            userInfo.put(fieldKeys[0], firstName);
        } else if (!StringUtil.isEmpty(lastName)) {
            userInfo.put(fieldKeys[0], lastName);
        }

        return userInfo;
    }
}
