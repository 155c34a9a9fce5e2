/*
 * Builds MessageResult objects for VKontakte through MessageResult.fakeMessageResult, stamping
 * each one with ServiceType.VKONTAKTE and the current time. createMessage passes through the
 * caller's message type and stream. Direct messages are fixed to DIRECT_MESSAGE in the
 * DIRECT_MESSAGES stream, and comments to VK_COMMENT in MY_MESSAGES. The text is passed twice, for
 * both text arguments of the factory.
 */
package com.calnobex.socialmedia.io.socialservices.vkontakte;

import com.calnobex.socialmedia.io.data.IAccount;
import com.calnobex.socialmedia.io.data.IMessage;
import com.calnobex.socialmedia.io.data.enums.Emotion;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.ServiceType;
import com.calnobex.socialmedia.io.data.enums.StreamType;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.MessageCreator;

import java.util.Date;

public class VKontakteMessageCreator implements MessageCreator {
    @Override
    public MessageResult createMessage(IAccount account, String id, Emotion emotion, String text, MessageType type, StreamType streamType) {
        // The Date is created at call time, so the result records when it was built rather than
        // any time from the service.
        return MessageResult.fakeMessageResult(account, id, emotion, text, type, text, ServiceType.VKONTAKTE, streamType, new Date());
    }

    @Override
    public MessageResult createDirectMessage(IAccount account, IMessage directMessage, String id, Emotion emotion, String text) {
        return MessageResult.fakeMessageResult(account, id, emotion, text, MessageType.DIRECT_MESSAGE, text, ServiceType.VKONTAKTE, StreamType.DIRECT_MESSAGES, new Date());
    }

    @Override
    public MessageResult createComment(IAccount account, IMessage message, String id, Emotion emotion, String text) {
        return MessageResult.fakeMessageResult(account, id, emotion, text, MessageType.VK_COMMENT, text, ServiceType.VKONTAKTE, StreamType.MY_MESSAGES, new Date());
    }
}
