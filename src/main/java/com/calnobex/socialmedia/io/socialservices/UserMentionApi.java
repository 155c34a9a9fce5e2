/*
 * Returns an account's friends as MentionPersona entries, taking a Date for delay; I/O and
 * interruption failures go to the caller.
 */
package com.calnobex.socialmedia.io.socialservices;

import com.calnobex.socialmedia.io.data.IAccount;
import com.calnobex.socialmedia.io.utils.MentionPersona;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

public interface UserMentionApi {

    
    Collection<MentionPersona> getUserFriends(IAccount account, Date timeForDelay) throws IOException, InterruptedException;
}
