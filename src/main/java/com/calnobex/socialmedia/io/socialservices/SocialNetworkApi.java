/*
 * Adds to SynchronizationApi's credential and profile calls the full set of actions on one
 * network. These cover creating and confirming accounts, posting, commenting, direct messaging,
 * reading direct and stream messages, and removing messages. Most reads deliver results through an
 * AppendMessagesCallback; readNewComment returns a list instead.
 */
package com.calnobex.socialmedia.io.socialservices;

import com.calnobex.commons.util.BinaryFile;
import com.calnobex.socialmedia.io.data.AccountCreationResult;
import com.calnobex.socialmedia.io.data.IAccount;
import com.calnobex.socialmedia.io.data.IMessage;
import com.calnobex.socialmedia.io.data.enums.StreamType;
import com.calnobex.socialmedia.io.messagefinder.AppendMessagesCallback;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.mail.MessagingException;

public interface SocialNetworkApi extends SynchronizationApi {
    
    MessageResult sendMessage(IAccount account, String message, String  sourceUrl, BinaryFile imageId, Date timeForDelay) throws IOException, InterruptedException;


     AccountCreationResult createAccount(IAccount account, Date timeForDelay) throws InterruptedException, IOException;

    boolean confirmAccount(IAccount account, Date timeForDelay) throws MessagingException, IOException, InterruptedException;
    
    MessageResult sendDirectMessage(IAccount account, IMessage msgFromWhichNeedToCreate, String text, Date timeForDelay) throws IOException, InterruptedException;
    
    MessageResult addComment(IAccount account, IMessage originalMessage, String text, BinaryFile imageId, Date timeForDelay) throws IOException, InterruptedException;

    
    void readDirectMessages(IAccount account, Date timeForDelay, AppendMessagesCallback callback) throws IOException, InterruptedException;

    /**
     * Takes a from/to date window rather than a single Date for delay, unlike the other calls
     * here.
     */
    void readSocialMessages(IAccount account, StreamType streamType, Date fromDateTime, Date toDateTime, AppendMessagesCallback callback) throws IOException, InterruptedException;


    
    /**
     * Keyed by a result id rather than an account.
     */
    List<MessageResult> readNewComment(String resultId, Date timeForDelay) throws IOException, InterruptedException;

    
    void removeMessage(IAccount account, IMessage message, Date timeForDelay) throws IOException, InterruptedException;
}
