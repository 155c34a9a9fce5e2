/*
 * Declares liking and disliking a message on behalf of an account; each call takes a Date for
 * delay and may throw I/O or interruption errors.
 */
package com.calnobex.socialmedia.io.socialservices;

import com.calnobex.socialmedia.io.data.IAccount;
import com.calnobex.socialmedia.io.data.IMessage;

import java.io.IOException;
import java.util.Date;

public interface LikeApi {
    
    void likeMessage(IAccount account, IMessage message, Date timeForDelay) throws IOException, InterruptedException;
    
    void dislikeMessage(IAccount account, IMessage message, Date timeForDelay) throws IOException, InterruptedException;
}
