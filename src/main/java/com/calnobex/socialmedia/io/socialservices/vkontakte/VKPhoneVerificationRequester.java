/*
 * Turns a PhoneInfo into a phone string; implementations may throw IOException or
 * InterruptedException.
 */
package com.calnobex.socialmedia.io.socialservices.vkontakte;

import java.io.IOException;

public interface VKPhoneVerificationRequester {

	String requestPhone(PhoneInfo phoneInfo) throws IOException, InterruptedException;
}
