/*
 * Hands out string tokens and takes them back, optionally with the error that occurred.
 */
package com.calnobex.socialmedia.io.utils;

public interface ITokenPool {
    String getToken();

    void releaseToken(String token);

    void releaseTokenWithException(String token, Throwable e);
}
