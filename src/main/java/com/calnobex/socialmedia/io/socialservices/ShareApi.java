/*
 * Shares an existing message from an account with an added comment text, taking a Date for delay
 * and returning a MessageResult.
 */
package com.calnobex.socialmedia.io.socialservices;

import com.calnobex.socialmedia.io.data.IAccount;
import com.calnobex.socialmedia.io.data.IMessage;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;

import java.io.IOException;
import java.util.Date;

public
interface ShareApi {
    
    MessageResult shareMessage(IAccount account, IMessage mesToShare, String reprintComment, Date timeForDelay) throws IOException, InterruptedException;

}
