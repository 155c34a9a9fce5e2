/*
 * Builds content for an account and returns a MessageResult with no delay argument or checked
 * exceptions. It can make a new post of a given message and stream type, a direct message derived
 * from an existing message, or a comment replying to one.
 */
package com.calnobex.socialmedia.io.socialservices;

import com.calnobex.socialmedia.io.data.IAccount;
import com.calnobex.socialmedia.io.data.IMessage;
import com.calnobex.socialmedia.io.data.enums.Emotion;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.StreamType;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;

public interface MessageCreator {
    
    MessageResult createMessage(IAccount account, String text, Emotion emotion, String sourceUrl, MessageType messageType, StreamType streamType);

    MessageResult createDirectMessage(IAccount account,IMessage msgFromWhichNeedToCreate, String text, Emotion emotion, String sourceUrl);

    MessageResult createComment(IAccount account, IMessage messageToReply, String text, Emotion emotion, String  sourceUrl);
}
