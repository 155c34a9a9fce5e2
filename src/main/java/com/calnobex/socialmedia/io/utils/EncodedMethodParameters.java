/*
 * Collects request parameters and turns them into a query string in a chosen charset. Characters
 * that the charset cannot represent are replaced with a numeric reference before they are stored.
 * Each instance keeps a charset name for building the query and an encoder from the same charset
 * for testing each character. Two strings, an error message and a reference prefix, come from a
 * static table that is filled when the class loads. addNotAsciiParam escapes the key and the value
 * before handing them to the inherited add, and buildQueryString reads the inherited parameters
 * map.
 */
package com.calnobex.socialmedia.io.utils;

import com.calnobex.commons.io.IOUtils;
import com.calnobex.commons.io.pagereader.api.post.MethodParameters;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Map;

public class EncodedMethodParameters extends MethodParameters {
    private final String charsetName;
    private final CharsetEncoder encoder;
    private static final String[] encodedTemplates;

    static {
        // XOR-decode length-prefixed chunks of the stored string with a 7-byte rotating key
        int index1 = 0;
        String[] strings1 = new String[2];
        String crypted = "";
        int cryptedLength = crypted.length();
        int chunkLength = 21;
        int index = -1;
        // The chunks are length-prefixed: the first is 21 characters, and the character right
        // after each chunk holds the next chunk's length, which the index++ at the top of the loop
        // then steps over. For example, a chunk ending at index 21 with charAt(21) equal to 5
        // makes the next chunk span indices 22 to 26.
        while (true) {
            index++;
            String substr = crypted.substring(index, index + chunkLength);
            StringBuilder decryptedBuilder = new StringBuilder();
            for (int i = 0; i < substr.length(); i++) {
                char k = substr.charAt(i);
                switch (i % 7) {
                    case 0:
                        k = (char) (k ^ 79);
                        break;
                    case 1:
                        k = (char) (k ^ 76);
                        break;
                    case 2:
                        k = (char) (k ^ 120);
                        break;
                    case 3:
                        k = (char) (k ^ 21);
                        break;
                    case 4:
                        k = (char) (k ^ 6);
                        break;
                    case 5:
                        k = (char) (k ^ 74);
                        break;
                    default:
                        k = (char) (k ^ 54);
                        break;
                }
                decryptedBuilder.append(k);
            }
            strings1[index1++] = decryptedBuilder.toString().intern();

            index = index + chunkLength;
            if (index >= cryptedLength) {
                break;
            }
            chunkLength = crypted.charAt(index);
        }
        encodedTemplates = strings1;
    }

    public EncodedMethodParameters(String charsetName) {
        // Fails fast with a message from the decoded table; the map constructor has no such check
        // and relies on Charset.forName rejecting null with an IllegalArgumentException.
        if (charsetName == null) throw new IllegalArgumentException(encodedTemplates[0]);
        this.charsetName = charsetName;
        this.encoder = Charset.forName(charsetName).newEncoder();
    }

    public EncodedMethodParameters(Map<String, Object> parameters, String charsetName) {
        super(parameters);
        this.charsetName = charsetName;
        this.encoder = Charset.forName(charsetName).newEncoder();
    }

    public void addNotAsciiParam(String key, String value) {
        add(escapeNonEncodable(key), escapeNonEncodable(value));
    }

    public String buildQueryString() throws UnsupportedEncodingException {
        return IOUtils.buildQueryString(parameters, charsetName);
    }

    /**
     * With lookupFlag at zero, each character is tested on its own. Encodable characters are
     * copied, and any other character becomes encodedTemplates[1], then its decimal code, then
     * ';'. With US-ASCII, 'é' yields that prefix followed by 233;. canEncode rejects lone
     * surrogates, so U+1F600 turns into two references, 55357 and 56832.
     */
    private String escapeNonEncodable(String value) {
        StringBuilder b = new StringBuilder();
        int flag = DataConvertUtils.lookupFlag;
        char[] charArray = value.toCharArray();
        final int length = charArray.length;
        int i = 0;
        while (i < length) {
            char charValue = charArray[i];
            boolean isEncodable = false;

            if (encoder.canEncode(charValue)) {
                b.append(charValue);
                isEncodable = flag == 0;
            }

            if (!isEncodable) b.append(encodedTemplates[1] + (int) charValue + ';');

            i++;
            if (flag != 0) {
                break;
            }
        }
        return b.toString();
    }
}
