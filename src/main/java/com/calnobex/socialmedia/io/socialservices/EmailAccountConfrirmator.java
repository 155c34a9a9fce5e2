/*
 * Declares how to obtain an account's confirmation URL; mail and I/O failures reach the caller as
 * exceptions.
 */
package com.calnobex.socialmedia.io.socialservices;

import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.socialmedia.io.data.IAccount;

import java.io.IOException;

import javax.mail.MessagingException;

public
interface EmailAccountConfrirmator {

    
    UnicodeURL getConfirmationUrl(IAccount account) throws MessagingException, IOException;
}
