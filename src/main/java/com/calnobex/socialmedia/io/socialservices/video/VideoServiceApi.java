/*
 * Contract of a video service beyond synchronization and likes: reading an account's stream within
 * a date range, uploading a video, and commenting on a message.
 */
package com.calnobex.socialmedia.io.socialservices.video;

import com.calnobex.socialmedia.io.data.IAccount;
import com.calnobex.socialmedia.io.data.IMessage;
import com.calnobex.socialmedia.io.data.enums.StreamType;
import com.calnobex.socialmedia.io.messagefinder.AppendMessagesCallback;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.LikeApi;
import com.calnobex.socialmedia.io.socialservices.SynchronizationApi;

import java.io.IOException;
import java.util.Date;

/**
 * P lets each service require its own type of upload parameters.
 */
public interface VideoServiceApi<P extends AddVideoParameters> extends SynchronizationApi, LikeApi {

    /**
     * Messages go to the callback as they are read, not in a return value.
     */
    void readStream(IAccount account, StreamType streamType, Date fromDateTime, Date toDateTime, AppendMessagesCallback callback) throws IOException, InterruptedException;

    MessageResult uploadVideo(IAccount account, P videoParameters) throws IOException;

    MessageResult addComment(IAccount account, IMessage message, String text, Date timeForDelay) throws IOException;
}
