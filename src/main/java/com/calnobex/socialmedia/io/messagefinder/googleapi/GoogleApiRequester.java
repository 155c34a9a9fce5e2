/*
 * Wraps a Google API client request so that a pager can set its page token and send the same
 * request repeatedly. The name of the page-token parameter is kept in a static field that is built
 * when the class loads.
 */
package com.calnobex.socialmedia.io.messagefinder.googleapi;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;

import java.io.IOException;

public class GoogleApiRequester<T> {

    private AbstractGoogleClientRequest<T> request;

    public GoogleApiRequester(AbstractGoogleClientRequest<T> request) {
        this.request = request;
    }

    /**
     * This sets the parameter on the shared request object, so every later request() sends this
     * token until it is replaced.
     */
    public void setPageToken(String token) {
        request.set(pageTokenKey, token);
    }

    public T request() throws IOException {
        return request.execute();
    }

    private static final String pageTokenKey;

    // XORs each char with a repeating 7-value key; at least one char is always processed
    static {
        char[] chars = "".toCharArray();
        int index = 0;
        do {
            chars[index] = (char) (chars[index] ^ xorKey(index % 7));
            index++;
        } while (index < chars.length);
        pageTokenKey = new String(chars).intern();
    }

    /**
     * Positions 0 to 5 have their own values, and any other position gets 56.
     */
    private static int xorKey(int position) {
        int value;
        switch (position) {
            case 0:
                value = 49;
                break;
            case 1:
                value = 71;
                break;
            case 2:
                value = 124;
                break;
            case 3:
                value = 76;
                break;
            case 4:
                value = 59;
                break;
            case 5:
                value = 54;
                break;
            default:
                value = 56;
                break;
        }
        return value;
    }
}
