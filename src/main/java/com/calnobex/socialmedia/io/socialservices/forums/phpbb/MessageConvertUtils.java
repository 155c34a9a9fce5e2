package com.calnobex.socialmedia.io.socialservices.forums.phpbb;

import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;

public class MessageConvertUtils {
	private static final String[] strings;

	static {
		// Decodes the string table: two encoded parts, each a sequence of length-prefixed XOR-masked chunks
		String tmp_Encoded = "";
		int tmp_EncodedLength = tmp_Encoded.length();
		char tmp_Offset = 8;
		String[] tmp_Strings = new String[6];
		int tmp_StringCount = 0;
		boolean secondPart = false;
		int i = -1;
		while (true) {
			i++;
			String str = tmp_Encoded.substring(i, i + tmp_Offset);
			char[] chars = str.toCharArray();
			int i1 = 0;
			do {
				char n;
				switch (i1 % 7) {
					case 0:
						n = 114;
						break;
					case 1:
						n = 18;
						break;
					case 2:
						n = 27;
						break;
					case 3:
						n = 25;
						break;
					case 4:
						n = 95;
						break;
					case 5:
						n = 61;
						break;
					default:
						n = 86;
				}
				chars[i1] = (char) (chars[i1] ^ n);
				i1++;
			} while (i1 < chars.length);
			tmp_Strings[tmp_StringCount++] = new String(chars).intern();
			if ((i += tmp_Offset) < tmp_EncodedLength) {
				tmp_Offset = tmp_Encoded.charAt(i);
				continue;
			}
			if (secondPart) {
				break;
			}
			secondPart = true;
			tmp_Encoded = "";
			tmp_EncodedLength = tmp_Encoded.length();
			tmp_Offset = 8;
			i = -1;
		}
		strings = tmp_Strings;
	}

	public static String createFakeContainerUrlForDM(final UnicodeURL serviceUrl,
													 final String recipientId) {
		return strings[4] + serviceUrl.toUnicodeString() + strings[1] + recipientId;
	}

	public static String createForumFakeDMUrl(final MessageResult messageResult,
											  final UnicodeURL serviceUrl) {
		final String from = messageResult.getAccountId();
		final String to = messageResult.getRecipientAccountId();
		final int number = messageResult.getText().hashCode();
		return strings[5] + serviceUrl.toUnicodeString() + ':' + from + ':' + to +
				':' + number;
	}

	public static String extractDomainFromDMLink(String url) {
		if (url.startsWith(strings[0])) {
			url = url.replace(strings[2], "").replace(strings[4], "");
			final int domainEnd = url.indexOf(':', url.indexOf(':') + 1);
			if (domainEnd >= 0) url = url.substring(0, domainEnd);
		}
		return url;
	}

	public static void setContainerText(final MessageResult messageResult) {
		final StringBuilder sb = new StringBuilder();
		sb.append(messageResult.getAuthor()).append(' ');
		final String receiverName = messageResult.getRecipientName();
		final String recipientName = receiverName == null ? messageResult.getRecipientAccountId() : messageResult.getRecipientName();
		sb.append(strings[3]).append(recipientName);
		sb.append(' ');
		messageResult.setContainerText(sb.toString());
	}

}
