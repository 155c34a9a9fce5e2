/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.util;

import java.io.ByteArrayOutputStream;
import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

/** A URL that may hold a non-ASCII host and path, with its Unicode and ASCII (punycode, %XX) forms. */
public class UnicodeURL {

    private final URL url;
    private final URL asciiUrl;
    private final String unicodeHost;

    public UnicodeURL(String spec) throws MalformedURLException {
        this(new URL(spec));
    }

    public UnicodeURL(URL url) throws MalformedURLException {
        this.url = url;
        try {
            this.unicodeHost = IDN.toUnicode(url.getHost(), IDN.ALLOW_UNASSIGNED);
            String asciiHost = IDN.toASCII(url.getHost(), IDN.ALLOW_UNASSIGNED);
            this.asciiUrl = new URL(url.getProtocol(), asciiHost, url.getPort(), encodeNonAscii(tail(url)));
        } catch (IllegalArgumentException e) {
            throw new MalformedURLException(e.getMessage());
        }
    }

    public String getProtocol() {
        return url.getProtocol();
    }

    /** @return the host in ASCII (punycode) form */
    public String getHost() {
        return asciiUrl.getHost();
    }

    public String getUnicodeHost() {
        return unicodeHost;
    }

    /** @return the port, -1 when the URL names none */
    public int getPort() {
        return url.getPort();
    }

    /** @return the path in Unicode form */
    public String getPath() {
        return decodeNonAscii(url.getPath());
    }

    /** @return the URL in ASCII form */
    public URL getURL() {
        return asciiUrl;
    }

    public String toAsciiString() {
        return asciiUrl.toString();
    }

    public String toUnicodeString() {
        String port = url.getPort() == -1 ? "" : ":" + url.getPort();
        return url.getProtocol() + "://" + unicodeHost + port + decodeNonAscii(tail(url));
    }

    private static String tail(URL url) {
        return url.getFile() + (url.getRef() == null ? "" : "#" + url.getRef());
    }

    /** Percent-encodes (UTF-8) the characters that are not printable ASCII. */
    private static String encodeNonAscii(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            if (b > ' ' && b < 127) {
                sb.append((char) b);
            } else {
                sb.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    /** Decodes the %XX runs that form non-ASCII UTF-8 characters; the rest stays as it is. */
    private static String decodeNonAscii(String s) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int j = i;
            while (j + 2 < s.length() && s.charAt(j) == '%' && isHighByte(s, j)) {
                bytes.write(Integer.parseInt(s.substring(j + 1, j + 3), 16));
                j += 3;
            }
            if (j == i) {
                sb.append(s.charAt(i++));
                continue;
            }
            try {
                sb.append(StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes.toByteArray())));
            } catch (CharacterCodingException e) {
                sb.append(s, i, j);
            }
            i = j;
        }
        return sb.toString();
    }

    private static boolean isHighByte(String s, int percent) {
        try {
            return Integer.parseInt(s.substring(percent + 1, percent + 3), 16) >= 0x80;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
