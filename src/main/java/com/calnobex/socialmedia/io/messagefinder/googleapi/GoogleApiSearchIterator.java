/*
 * Pages through Google API results with one reusable requester. hasNext() always returns true
 * before the first page. After that it reads the next-page token from the last response and stores
 * it, and next() puts that stored token on the request before executing it. hasNext() must come
 * between calls to next(); otherwise the token is not advanced and the same page is fetched again.
 * An optional RateLimiter throttles each request.
 */
package com.calnobex.socialmedia.io.messagefinder.googleapi;

import com.google.api.client.util.GenericData;
import com.google.common.util.concurrent.RateLimiter;

import java.io.IOException;

public class GoogleApiSearchIterator<T extends GenericData> {

    private GoogleApiRequester<T> requester;
    /**
     * When this is null, requests are not throttled; otherwise acquire() blocks until a permit is
     * free.
     */
    private RateLimiter rateLimiter;
    private T lastResponse;
    private String pageToken;

    public GoogleApiSearchIterator(GoogleApiRequester<T> requester) {
        this(requester, null);
    }

    public GoogleApiSearchIterator(GoogleApiRequester<T> requester, RateLimiter rateLimiter) {
        this.requester = requester;
        this.rateLimiter = rateLimiter;
    }

    public boolean hasNext() {
        if (lastResponse == null) return true;

        // The cast throws ClassCastException if the response stores a non-String value under this
        // key.
        pageToken = ((String) lastResponse.get(nextPageTokenKey));
        return pageToken != null;
    }

    public T next() throws IOException {
        // On the first call the token is still null, so the request is sent as the requester built
        // it.
        if (pageToken != null) {
            requester.setPageToken(pageToken);
        }

        if (rateLimiter != null) rateLimiter.acquire();
        lastResponse = requester.request();
        return lastResponse;
    }

    private static final String nextPageTokenKey;

    // XORs each char with a repeating 7-value key; at least one char is always processed
    static {
        char[] chars = "".toCharArray();
        int index = 0;
        do {
            chars[index] = (char) (chars[index] ^ xorKey(index % 7));
            index++;
        } while (index < chars.length);
        nextPageTokenKey = new String(chars).intern();
    }

    /**
     * Positions 0 to 5 have their own values, and any other position gets 28.
     */
    private static int xorKey(int position) {
        int value;
        switch (position) {
            case 0:
                value = 72;
                break;
            case 1:
                value = 114;
                break;
            case 2:
                value = 76;
                break;
            case 3:
                value = 124;
                break;
            case 4:
                value = 30;
                break;
            case 5:
                value = 102;
                break;
            default:
                value = 28;
        }
        return value;
    }
}
