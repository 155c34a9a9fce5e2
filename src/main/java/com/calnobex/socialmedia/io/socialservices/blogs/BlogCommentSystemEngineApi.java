package com.calnobex.socialmedia.io.socialservices.blogs;

import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.socialmedia.io.data.AccountCreationResult;
import com.calnobex.socialmedia.io.data.IAccount;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.SynchronizationApi;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.mail.MessagingException;

public interface BlogCommentSystemEngineApi extends SynchronizationApi
{
	UnicodeURL getServiceUrl();

	AccountCreationResult createAccount( IAccount account, Date registrationDate ) throws IOException, InterruptedException;

	boolean confirmAccount( IAccount account, Date confirmationDate ) throws IOException, MessagingException, InterruptedException;

	void updateProfile( IAccount account, Date updateDate ) throws InterruptedException, IOException;

	boolean isThisEngine( UnicodeURL url ) throws IOException, InterruptedException;

	MessageResult addComment( IAccount account, String messageBody, UnicodeURL blogPostUrl, String parentId, Date sendDate )
			throws IOException, InterruptedException;

	List<MessageResult> readComments(UnicodeURL blogPostUrl, Date sendDate)
			throws IOException, InterruptedException;

	List<MessageResult> readNewComments(UnicodeURL blogPostUrl, Date startDate, Date sendDate)
			throws IOException, InterruptedException;

	boolean canAddComments(UnicodeURL blogPostUrl, Date sendDate)
			throws IOException, InterruptedException;

	boolean canAddAnonymousComments(UnicodeURL blogPostUrl)
			throws IOException, InterruptedException;
}
