/*
 * Lists the pages reachable from an agent account as AccountData entries, taking a Date for delay.
 */
package com.calnobex.socialmedia.io.socialservices;

import com.calnobex.socialmedia.io.data.IAccount;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public
interface PagesApi {
    
    List<AccountData> getPages(IAccount agentAccount, Date forDelay) throws IOException, InterruptedException;
}
