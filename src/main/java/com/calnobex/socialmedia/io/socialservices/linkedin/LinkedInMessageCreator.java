/*
 * Builds MessageResult objects for LinkedIn by wrapping fakeMessageResult, which is stamped with
 * the current time and ServiceType.LINKED_IN. The same string is passed in both text positions.
 * Each method fixes the message type and stream for its kind of content.
 */
package com.calnobex.socialmedia.io.socialservices.linkedin;

import com.calnobex.socialmedia.io.data.IAccount;
import com.calnobex.socialmedia.io.data.IMessage;
import com.calnobex.socialmedia.io.data.enums.Emotion;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.ServiceType;
import com.calnobex.socialmedia.io.data.enums.StreamType;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.MessageCreator;

import java.util.Date;

public class LinkedInMessageCreator implements MessageCreator {
    /**
     * The caller chooses the type and stream. This is the only method that flags the result as the
     * first message of its container.
     */
    @Override
    public MessageResult createMessage(IAccount account, String name, Emotion emotion, String text, MessageType type, StreamType streamType) {
        MessageResult messageResult = MessageResult.fakeMessageResult(account, name, emotion, text, type, text, ServiceType.LINKED_IN, streamType, new Date());
        messageResult.setFirstMessageOfContainer(true);
        return messageResult;
    }


    @Override
    public MessageResult createDirectMessage(IAccount account, IMessage message, String from, Emotion emotion, String messageText) {
        // Always uses the DIRECT_MESSAGE type and the DIRECT_MESSAGES stream. The message argument
        // is not used.
        return MessageResult.fakeMessageResult(account, from, emotion, messageText, MessageType.DIRECT_MESSAGE, messageText, ServiceType.LINKED_IN, StreamType.DIRECT_MESSAGES, new Date());
    }

    @Override
    public MessageResult createComment(IAccount account, IMessage message, String from, Emotion emotion, String comment) {
        // Comments are typed LINKED_IN_COMMENT and placed in the MY_MESSAGES stream.
        return MessageResult.fakeMessageResult(account, from, emotion, comment, MessageType.LINKED_IN_COMMENT, comment, ServiceType.LINKED_IN, StreamType.MY_MESSAGES, new Date());
    }
}
