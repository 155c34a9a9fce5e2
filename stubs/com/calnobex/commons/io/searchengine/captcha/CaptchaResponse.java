/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.io.searchengine.captcha;

/** The answer to a captcha; null or empty when it was skipped. */
public class CaptchaResponse {

    private final String response;

    public CaptchaResponse(String response) {
        this.response = response;
    }

    public String getResponse() {
        return response;
    }
}
