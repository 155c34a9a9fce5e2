/*
 * Declares checking an account's credentials and fetching its profile as a string-keyed map, each
 * taking a Date for delay.
 */
package com.calnobex.socialmedia.io.socialservices;

import com.calnobex.socialmedia.io.data.IAccount;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

public interface SynchronizationApi {

    
    AccountCredential checkCredentials(IAccount account, Date timeForDelay) throws InterruptedException, IOException;

    
    Map<String, Object> getMyInfo(IAccount account, Date timeForDelay) throws IOException, InterruptedException;
}
