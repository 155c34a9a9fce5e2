/*
 * Supplies shared default behaviour for social network integrations: account confirmation and
 * creation always throw, direct-message reading does nothing, and comment reading returns no
 * results. Subclasses turn scraped text into MessageResult objects through the protected helpers,
 * which hand off to the injected MessageCreator. The static getContent reads a page through a
 * PageReader and passes it to the knowledge-base check before returning it. The PageReader is
 * protected so that subclasses can fetch pages with it directly.
 */
package com.calnobex.socialmedia.io.socialservices.impl;

import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.io.pagereader.api.PageReaderContent;
import com.calnobex.commons.io.pagereader.api.ReadURLSettings;
import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.socialmedia.io.data.AccountCreationResult;
import com.calnobex.socialmedia.io.data.IAccount;
import com.calnobex.socialmedia.io.data.IMessage;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.ServiceType;
import com.calnobex.socialmedia.io.data.enums.StreamType;
import com.calnobex.socialmedia.io.messagefinder.AppendMessagesCallback;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.MessageCreator;
import com.calnobex.socialmedia.io.socialservices.SocialNetworkApi;
import com.calnobex.socialmedia.io.utils.SocialServiceKnowledgeBaseDataModel;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.mail.MessagingException;

public abstract class SocialNetworkApiImp implements SocialNetworkApi {

    protected final PageReader pageReader;
    private final ServiceType serviceType;
    private final MessageCreator messageCreator;

    protected SocialNetworkApiImp(ServiceType serviceType, PageReader pageReader, MessageCreator messageCreator) {
        this.serviceType = serviceType;
        this.pageReader = pageReader;
        this.messageCreator = messageCreator;
    }

    /**
     * Final and always throwing, so no subclass can bring back account confirmation through this
     * base class.
     */
    @Override
    @Deprecated
    public final boolean confirmAccount(IAccount currentAccount, Date lastCheckingDate) throws MessagingException, IOException, InterruptedException {
        throw new UnsupportedOperationException();
    }

    /**
     * Also final, so every subclass rejects account creation with UnsupportedOperationException.
     */
    @Override
    @Deprecated
    public final AccountCreationResult createAccount(IAccount account, Date lastCheckingDate) throws InterruptedException, IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * The default is a no-op: the callback is never invoked, so callers see no direct messages
     * unless a subclass overrides this.
     */
    @Override
    public void readDirectMessages(IAccount account, Date lastCheckingDate, AppendMessagesCallback callback) throws IOException, InterruptedException {

    }

    /**
     * The default yields an immutable empty list, so callers must not add to the result.
     */
    @Override
    public List<MessageResult> readNewComment(String messageURL, Date lastDateCheck) throws IOException, InterruptedException {
        return Collections.emptyList();
    }

    /**
     * Passes null for the creator's emotion argument, so messages built through these helpers
     * carry no emotion.
     */
    protected final MessageResult createMessage(IAccount account, String text, String url, MessageType type, StreamType streamType) {
        return messageCreator.createMessage(account, text, null, url, type, streamType);
    }

    /**
     * Like createMessage, this passes a null emotion and forwards the remaining arguments in
     * order.
     */
    protected final MessageResult createDirectMessage(IAccount account, IMessage message, String text, String url) {
        return messageCreator.createDirectMessage(account, message, text, null, url);
    }

    protected final MessageResult createComment(IAccount account, IMessage message, String text, String url) {
        return messageCreator.createComment(account, message, text, null, url);
    }

    /**
     * The page is read first and then checked against the knowledge base for this service and
     * checking date. The content is returned only after that check has run, and it is returned as
     * read.
     */
    public static PageReaderContent getContent(ServiceType serviceType, PageReader pageReader, UnicodeURL url, ReadURLSettings settings, Date lastCheckingDate) throws IOException, InterruptedException {
        PageReaderContent pageContent = pageReader.getContent(url, settings);
        SocialServiceKnowledgeBaseDataModel.checkIfSocialServiceBroken(serviceType, lastCheckingDate, pageContent);
        return pageContent;
    }
}
