/*
 * Contract for filling reach data into a message result, given a page reader, a captcha requester
 * and a factor lookup.
 */
package com.calnobex.socialmedia.io.socialservices.reach;

import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.utils.CaptchaRequester;

import java.io.IOException;

public interface ReachDataUpdater {
    /**
     * Holds the text "-2".
     */
    String NA_VALUE = String.valueOf(-2);

    void updateReachData(MessageResult messageResult, PageReader pageReader, CaptchaRequester captchaRequester, FactorValueGetter factorValueGetter) throws IOException, InterruptedException;
}
