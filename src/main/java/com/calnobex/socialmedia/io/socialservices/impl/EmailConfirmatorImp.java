/*
 * Opens the account's mailbox through JavaMail, configured by the system properties. It walks the
 * inbox from newest to oldest and hands the text of the first message that the subclass accepts to
 * the subclass's url extractor. getMessageText flattens a multipart message into one string for
 * that extractor. Each call opens and closes its own store and folder.
 */
package com.calnobex.socialmedia.io.socialservices.impl;

import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.socialmedia.io.data.IAccount;
import com.calnobex.socialmedia.io.socialservices.EmailAccountConfrirmator;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Finds the confirmation url in the mailbox of an account (its email and password). The mail server is taken from
 * the javax.mail properties of the system (mail.store.protocol, mail.host or mail.&lt;protocol&gt;.host, ...).
 */
public abstract class EmailConfirmatorImp implements EmailAccountConfrirmator {

    /**
     * Asked about each message, newest first, until one returns true.
     */
    protected abstract boolean isConfirmationMessage(IAccount account, Message message) throws MessagingException, IOException;

    /**
     * Receives the text parts of the message concatenated. A MalformedURLException leaves
     * getConfirmationUrl only after the folder and the store are closed.
     */
    protected abstract UnicodeURL extractConfirmationUrl(String content) throws MalformedURLException;

    /**
     * @return the confirmation url of the newest confirmation message in the inbox, null when there is none
     */
    @Override
    public UnicodeURL getConfirmationUrl(IAccount account) throws MessagingException, IOException {
        // getStore() without arguments uses the protocol named by mail.store.protocol.
        Store store = Session.getInstance(System.getProperties()).getStore();
        store.connect(account.getEmail(), account.getPassword());
        try {
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            try {
                // Message numbers run from 1 to the count, and the highest is the newest. An empty
                // inbox skips the loop and returns null.
                for (int i = inbox.getMessageCount(); i > 0; i--) {
                    Message message = inbox.getMessage(i);
                    if (isConfirmationMessage(account, message)) {
                        return extractConfirmationUrl(getMessageText(message));
                    }
                }
                return null;
            } finally {
                // false means that nothing is expunged on close.
                inbox.close(false);
            }
        } finally {
            // The nested finally closes the store even when opening the inbox fails.
            store.close();
        }
    }

    /**
     * @return the text of the message: its text parts one after another
     */
    protected String getMessageText(Part part) throws MessagingException, IOException {
        Object content = part.getContent();
        // Recurses, so nested multiparts are flattened depth-first in part order.
        if (content instanceof Multipart) {
            Multipart multipart = (Multipart) content;
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < multipart.getCount(); i++) {
                text.append(getMessageText(multipart.getBodyPart(i)));
            }
            return text.toString();
        }
        // String content of every type, html included, is kept. Any other content contributes
        // nothing.
        return content instanceof String ? (String) content : "";
    }
}
