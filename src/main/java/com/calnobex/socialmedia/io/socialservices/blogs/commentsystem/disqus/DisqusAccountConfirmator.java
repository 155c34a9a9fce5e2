package com.calnobex.socialmedia.io.socialservices.blogs.commentsystem.disqus;

import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.socialmedia.io.data.IAccount;
import com.calnobex.socialmedia.io.socialservices.impl.EmailConfirmatorImp;

import java.net.MalformedURLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.jetbrains.annotations.Nullable;

public class DisqusAccountConfirmator extends EmailConfirmatorImp
{
	private static final Pattern primaryUrlPattern;
	private static final Pattern fallbackUrlPattern;
	private static final String[] messageStrings;

	@Override
	protected boolean isConfirmationMessage( IAccount account, Message message ) throws MessagingException
	{
		Address[] addresses = message.getFrom();
		if (addresses == null)
			return false;
		boolean toggleBool = DisqusCommentEngine.toggleState;

		for (Address address : addresses)
		{
			if (address instanceof InternetAddress)
			{
				InternetAddress internetAddress = (InternetAddress) address;
				String mailaddress = internetAddress.getAddress();
				if (mailaddress.contains(messageStrings[0]))
				{
					if (message.getSubject().toLowerCase().contains(messageStrings[2]))
						return true;
				}
			}
			if (toggleBool) break;
		}
		return false;
	}

	@Override
	protected UnicodeURL extractConfirmationUrl( String content )
	{
		UnicodeURL url = findUrlByPattern(content, primaryUrlPattern);

		if (url == null)
			url = findUrlByPattern(content, fallbackUrlPattern);

		return url;
	}


	@Nullable
	private UnicodeURL findUrlByPattern( String content, Pattern pattern)
	{
		Matcher matcher = pattern.matcher(content);
		if (matcher.find())
		{
			String match = matcher.group(1);

			try
			{
				return new UnicodeURL(match);
			}
			catch (MalformedURLException e)
			{
				throw new RuntimeException(DisqusAccountConfirmator.messageStrings[3], e);
			}

		}
		return null;
	}

	static {
		// decodes the packed string tables
		String[] decoded = new String[5];
		int count = 0;
		String[] packedParts = { "", "" };
		char[] firstChunkLengths = { '\u000b', '\u0007' };
		for (int part = 0; part < packedParts.length; part++)
		{
			String packed = packedParts[part];
			int packedLength = packed.length();
			char chunkLength = firstChunkLengths[part];
			int offset = -1;
			while (true)
			{
				offset++;
				char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
				for (int index = 0; index < chars.length; index++)
				{
					int key;
					switch (index % 7)
					{
						case 0:
							key = 45;
							break;
						case 1:
							key = 71;
							break;
						case 2:
							key = 113;
							break;
						case 3:
							key = 20;
							break;
						case 4:
							key = 73;
							break;
						case 5:
							key = 6;
							break;
						default:
							key = 74;
							break;
					}
					chars[index] = (char) (chars[index] ^ key);
				}
				decoded[count++] = new String(chars).intern();
				if ((offset += chunkLength) >= packedLength)
					break;
				chunkLength = packed.charAt(offset);
			}
		}
		messageStrings = decoded;
		primaryUrlPattern = Pattern.compile(messageStrings[1]);
		fallbackUrlPattern = Pattern.compile(messageStrings[4], Pattern.DOTALL);
	}
}
