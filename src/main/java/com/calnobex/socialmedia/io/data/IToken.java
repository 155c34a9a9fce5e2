/*
 * Exposes an access token, refresh token, expiration date and validity check.
 */
package com.calnobex.socialmedia.io.data;

import java.util.Date;

public interface IToken {
    String getAccessToken();

    String getRefreshToken();

    Date getExpirationDate();

    boolean isValid();
}
