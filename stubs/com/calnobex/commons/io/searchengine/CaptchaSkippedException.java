/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.io.searchengine;

import java.io.IOException;

/** The captcha got no answer. */
public class CaptchaSkippedException extends IOException {

    public CaptchaSkippedException() {
    }
}
