/*
 * Recognizes a forum's confirmation email for an account and extracts the confirmation link from
 * its text. isConfirmationMessage accepts a message whose sender address contains the account's
 * service host, and otherwise one whose body mentions both the user name and the host.
 * extractConfirmationUrl runs a pattern over the content and returns its first capture group as a
 * URL.
 */
package com.calnobex.socialmedia.io.socialservices.forums.phpbb;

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

/**
 * Search for website link in received email.
 */
public class PhpbbEmailConfirmator extends EmailConfirmatorImp {

	/**
	 * The pattern is compiled once, at class load, from an encoded constant, and its group 1 must
	 * hold the URL.
	 */
	private static final Pattern confirmationPattern = Pattern.compile(decode(""));

	@Override
	protected boolean isConfirmationMessage(IAccount account, Message message) throws MessagingException, IOException {
		int counter = PhpbbParser.counter;
		String userName = account.getUserName();
		String host = account.getServiceUrl().getUnicodeHost();

		// Senders that are not InternetAddress are skipped; while PhpbbParser.counter is nonzero,
		// only the first sender is examined.
		for(Address add: message.getFrom()) {
			if(add instanceof InternetAddress) {
				String address = ((InternetAddress) add).getAddress();
				if(address.contains(host)) {
					return true;
				}
			}
			if(counter != 0) {
				break;
			}
		}

		// This is the fallback when no sender matched: a body containing the host but not the user
		// name gives false.
		String content = getMessageText(message);

		if(!content.contains(userName)) {
			return false;
		}
		if(!content.contains(host)) {
			return false;
		}

		return true;
	}

	@Override
	protected UnicodeURL extractConfirmationUrl(String content) throws MalformedURLException {
		Matcher matcher = confirmationPattern.matcher(content);
		// Only the first match is used; with no match the result is null, and a malformed capture
		// throws MalformedURLException.
		if(matcher.find()) {
			String url = matcher.group(1);
			return new UnicodeURL(url);
		}
		return null;
	}

	// XOR-decodes an encoded string constant
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for(int i = 0; i < chars.length; i++) {
			int key;
			switch(i % 7) {
				case 0: key = 22; break;
				case 1: key = 85; break;
				case 2: key = 60; break;
				case 3: key = 117; break;
				case 4: key = 39; break;
				case 5: key = 9; break;
				default: key = 93; break;
			}
			// XOR with the same key undoes itself, so decoding twice returns the input.
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
