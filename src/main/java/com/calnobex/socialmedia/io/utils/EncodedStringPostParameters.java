/*
 * A single text post part whose value is sent in a named charset, with each character the charset
 * cannot hold replaced by entityPrefix, its decimal code and ';'. The prefix is decoded once at
 * class load. Each instance keeps the raw value, the charset name for the final byte conversion,
 * and an encoder from the same charset for the per-character test. writeBytes escapes first and
 * then encodes, so the bytes it writes need no substitution characters.
 */
package com.calnobex.socialmedia.io.utils;

import com.calnobex.commons.io.pagereader.api.post.StringPostParameters;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class EncodedStringPostParameters extends StringPostParameters {
    private static final String entityPrefix;
    static {
        // XOR-decode the stored string with a 7-byte rotating key
        String crypted = "";
        StringBuilder decryptedBuilder = new StringBuilder();
        int size = crypted.length();
        for (int i = 0; i < size; i++) {
            char selectedChar = crypted.charAt(i);
            switch (i % 7) {
                case 0:
                    selectedChar = (char) (selectedChar ^ 21);
                    break;
                case 1:
                    selectedChar = (char) (selectedChar ^ 88);
                    break;
                case 2:
                    selectedChar = (char) (selectedChar ^ 35);
                    break;
                case 3:
                    selectedChar = (char) (selectedChar ^ 24);
                    break;
                case 4:
                    selectedChar = (char) (selectedChar ^ 42);
                    break;
                case 5:
                    selectedChar = (char) (selectedChar ^ 82);
                    break;
                default:
                    selectedChar = (char) (selectedChar ^ 125);
                    break;
            }
            decryptedBuilder.append(selectedChar);
        }
        entityPrefix = decryptedBuilder.toString().intern();
    }

    private final String content;
    private final String charsetName;
    private final CharsetEncoder encoder;

    /**
     * content keeps the unescaped value; escaping is redone on each writeBytes call, not here.
     */
    public EncodedStringPostParameters(String name, String value, String charsetName) {
        super(name, value);
        this.content = value;
        this.charsetName = charsetName;
        this.encoder = Charset.forName(charsetName).newEncoder();
    }

    @Override
    public void writeBytes(DataOutputStream outputStream) throws IOException {
        String encodedStr = escapeNonEncodable(content);
        // After escaping, every character is encodable, so getBytes does not substitute. An
        // unknown charset name would already have failed in the constructor through
        // Charset.forName.
        outputStream.write(encodedStr.getBytes(charsetName));
    }

    /**
     * With ISO-8859-1 as the charset, the input 'aΩ' gives 'a', then entityPrefix, 937 and ';'.
     */
    private String escapeNonEncodable(String value) {
        int flag = DataConvertUtils.lookupFlag;
        StringBuilder b = new StringBuilder();
        char[] charArray = value.toCharArray();
        int length = charArray.length;

        int i = 0;
        while (true) {
            if (i >= length) break;
            char charValue = charArray[i];

            if (!encoder.canEncode(charValue)) {
                b.append(entityPrefix + (int) charValue + ';');
            } else {
                b.append(charValue);
                if (flag != 0) {
                    b.append(entityPrefix + (int) charValue + ';');
                }
            }

            i = i + 1;
            if (flag != 0) break;
        }
        return b.toString();
    }
}
