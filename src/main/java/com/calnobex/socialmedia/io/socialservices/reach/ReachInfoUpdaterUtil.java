/*
 * Routes a message to a reach-data updater chosen by its message type and runs it. Updaters are
 * created lazily, one per type, and kept in a shared static cache, so later messages of the same
 * type reuse that instance, including from other threads. Types without a dedicated updater get a
 * no-op that leaves the message unchanged.
 */
package com.calnobex.socialmedia.io.socialservices.reach;

import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.blogs.BlogReachDataUpdater;
import com.calnobex.socialmedia.io.socialservices.forums.ForumReachDataUpdater;
import com.calnobex.socialmedia.io.socialservices.linkedin.LinkedInReachDataUpdater;
import com.calnobex.socialmedia.io.socialservices.vkontakte.VKonktakteReachDataUpdater;
import com.calnobex.socialmedia.io.utils.CaptchaRequester;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReachInfoUpdaterUtil {
    /**
     * ConcurrentHashMap applies computeIfAbsent atomically per key, so concurrent first calls for
     * one type create only one updater.
     */
    private static final Map<MessageType, ReachDataUpdater> updaterCache = new ConcurrentHashMap<>();

    public static void updateReachData(MessageResult message, PageReader pageReader, CaptchaRequester captchaRequester, FactorValueGetter factorValueGetter) throws InterruptedException, IOException {
        ReachDataUpdater updater = getUpdater(message);
        updater.updateReachData(message, pageReader, captchaRequester, factorValueGetter);
    }

    private static ReachDataUpdater getUpdater(MessageResult message) {
        // A null message type throws NullPointerException here, because ConcurrentHashMap rejects
        // null keys.
        return updaterCache.computeIfAbsent(message.getMessageType(), ReachInfoUpdaterUtil::createUpdater);
    }

    private static ReachDataUpdater createUpdater(MessageType messageType) {
        switch (messageType) {
            case VK_MESSAGE:
                return new VKonktakteReachDataUpdater();
            case BLOG_POST:
                return new BlogReachDataUpdater();
            case FORUM_POST:
                return new ForumReachDataUpdater();
            case LINKED_IN_POST:
                return new LinkedInReachDataUpdater();
            default:
                // Every other type falls back to a lambda that does nothing, and that no-op is
                // cached like any real updater.
                return (messageResult, pageReader, requester, factorValueGetter) -> {};
        }
    }
}
