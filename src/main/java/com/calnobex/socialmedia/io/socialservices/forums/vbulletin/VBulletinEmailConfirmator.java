/*
 * Recognizes a forum's account-confirmation email and pulls the confirmation link out of its text,
 * filling in the two hooks that EmailConfirmatorImp calls. isConfirmationMessage first accepts any
 * message whose sender address contains the account's service host. Otherwise it requires both the
 * user name and the host to appear in the message text. extractConfirmationUrl runs one pattern,
 * compiled at class load, over the text and builds a UnicodeURL from its first capturing group.
 */
package com.calnobex.socialmedia.io.socialservices.forums.vbulletin;

import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.socialmedia.io.data.IAccount;
import com.calnobex.socialmedia.io.socialservices.impl.EmailConfirmatorImp;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

public class VBulletinEmailConfirmator extends EmailConfirmatorImp {

    /**
     * Compiled once in the static block below and shared by every instance; each call makes its
     * own Matcher from it.
     */
    private static final Pattern linkPattern;

    static {
        linkPattern = Pattern.compile(decode(""));
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String encoded) {
        // Each char is XORed with one of seven keys, chosen by its index modulo 7, so the keys
        // repeat every seven chars (index 8 uses the case 1 key). XOR undoes itself, so applying
        // the same key sequence twice gives back the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 99;
                    break;
                case 4:
                    key = 89;
                    break;
                case 5:
                    key = 34;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the canonical instance for equal strings.
        return new String(chars).intern();
    }

    @Override
    protected boolean isConfirmationMessage(IAccount account, Message message)
            throws MessagingException, IOException {
        String userName = account.getUserName();
        // The Unicode form of the host is used for plain substring tests against both the sender
        // address and the message body.
        String host = account.getServiceUrl().getUnicodeHost();

        Address[] from = message.getFrom();
        boolean stop = AbstractVBulletinEngine.stopFlag;
        for (Address address : from) {
            // Only InternetAddress exposes a plain address string; other Address kinds are passed
            // over.
            if (address instanceof InternetAddress) {
                InternetAddress ia = (InternetAddress) address;
                String emailAddress = ia.getAddress();
                // This is a substring test, so an address that contains the host anywhere, such as
                // one at a subdomain of it, also counts.
                if (emailAddress.contains(host)) {
                    return true;
                }
            }
            if (stop) {
                break;
            }
        }

        //Check content
        String content = getMessageText(message);
        // Both content checks are case-sensitive substring tests; text that names the user but not
        // the host is rejected.
        if (!content.contains(userName)) {
            return false;
        }

        if (!content.contains(host)) {
            return false;
        }

        return true;
    }

    @Override
    protected UnicodeURL extractConfirmationUrl(String content)
            throws MalformedURLException {
        // find scans for the first match anywhere in the text, and only that first link is used.
        Matcher matcher = linkPattern.matcher(content);
        if (matcher.find()) {
            // Group 1 is read, so the pattern must define at least one capturing group.
            String url = matcher.group(1);
            return new UnicodeURL(url);
        }
        // Null means no link was found, and the caller has to handle it.
        return null;
    }
}
