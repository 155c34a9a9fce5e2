package com.calnobex.socialmedia.io.utils;

import com.calnobex.commons.io.searchengine.captcha.CaptchaResponse;

import java.awt.Image;
import java.io.IOException;

/**
 * Captcha requester
 */
public interface CaptchaRequester {
    /**
     * Ask captcha answer for captcha image
     * @param captchaImage Captcha image to request any answer
     * @return Captcha response
     */
    CaptchaResponse requestCaptcha(Image captchaImage) throws IOException, InterruptedException;
}
