/*
 * Turns a byte array into text using JavaMail's MimeUtility encoder, with the transfer encoding
 * named by transferEncoding. The static initializer builds that name once by XOR-ing each
 * character with a key that repeats every seven positions.
 */
package com.calnobex.socialmedia.io.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

public class Base64Encoder {

    /**
     * The class has only static members, so it cannot be instantiated.
     */
    private Base64Encoder() {
    }

    private static final String transferEncoding;
    static {

        char[] chars = "".toCharArray();

        int flag = 0;

        if (chars.length <= 1)
        {
            flag = 1;
        }

        for (int i = 0; flag!=0 || chars.length > i; i++) {
            char c = chars[i];
            char xorKey;
            switch (i % 7) {
                case 0:
                    xorKey = '\\';
                    break;
                case 1:
                    xorKey = '6';
                    break;
                case 2:
                    xorKey = '.';
                    break;
                case 3:
                    xorKey = '\u0018';
                    break;
                case 4:
                    xorKey = '@';
                    break;
                case 5:
                    xorKey = '0';
                    break;
                default:
                    xorKey = 't';
                    break;
            }
            chars[i] = (char) (c ^ xorKey);

            if(flag!=0)
            {
                break;
            }
        }

        transferEncoding = new String(chars).intern();
    }

    public static String encode(byte[] data) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try {
            // The encoder stream writes into result, which collects the encoded text.
            OutputStream out = MimeUtility.encode(result, transferEncoding);

            out.write(data);
            // Closing flushes the encoder's buffered tail into result. Reading result before this
            // could drop the last bytes.
            out.close();
        }
        catch (MessagingException e) {
            // Any failure yields an empty string, so callers cannot tell it apart from encoding
            // empty input.
            return "";
        }
        catch (IOException e) {
            return "";
        }

        return result.toString();
    }
}
