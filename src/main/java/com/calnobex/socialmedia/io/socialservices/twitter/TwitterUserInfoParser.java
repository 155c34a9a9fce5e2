package com.calnobex.socialmedia.io.socialservices.twitter;

import com.calnobex.socialmedia.io.socialservices.UserInfoParser;

import java.util.HashMap;
import java.util.Map;

import twitter4j.User;

public class TwitterUserInfoParser implements UserInfoParser<User> {
	
	private static final String[] STRINGS;
	
	static {
		String[] decoded = new String[16];
		int count = 0;
		String[] packed = {"", ""};
		char[] firstChunkLengths = {'\u0014', '\u0003'};
		// each packed string holds encoded chunks, every chunk after the first is prefixed by its length
		for (int part = 0; part < packed.length; part++) {
			String source = packed[part];
			int chunkLength = firstChunkLengths[part];
			int pos = 0;
			while (true) {
				decoded[count++] = decode(source.substring(pos, pos + chunkLength));
				pos += chunkLength;
				if (pos >= source.length()) {
					break;
				}
				chunkLength = source.charAt(pos);
				pos++;
			}
		}
		STRINGS = decoded;
	}
	
	private static String decode(String chunk) {
		char[] chars = chunk.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 7) {
				case 0:
					mask = 114;
					break;
				case 1:
					mask = 90;
					break;
				case 2:
					mask = 59;
					break;
				case 3:
					mask = 61;
					break;
				case 4:
					mask = 41;
					break;
				case 5:
					mask = 25;
					break;
				default:
					mask = 124;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, Object> parseUserInfo(User user) {
		Map<String, Object> representation = new HashMap<String, Object>();
		String serviceId = user.getScreenName();
		
		representation.put(STRINGS[2], serviceId);
		representation.put(STRINGS[11], user.getEmail());
		representation.put(STRINGS[10], serviceId);
		representation.put(STRINGS[8], STRINGS[0] + serviceId);
		representation.put(STRINGS[12], user.getName());
		representation.put(STRINGS[6], user.getBiggerProfileImageURL());
		representation.put(STRINGS[15], user.getFollowersCount());
		representation.put(STRINGS[5], user.getFriendsCount());
		representation.put(STRINGS[13], user.getStatusesCount());
		representation.put(STRINGS[3], user.isVerified());
		representation.put(STRINGS[7], user.getLocation());
		representation.put(STRINGS[9], user.getDescription());
		representation.put(STRINGS[14], user.getURL());
		representation.put(STRINGS[4], user.getCreatedAt());
		representation.put(STRINGS[1], user.getURLEntity().getExpandedURL());
		
		return representation;
	}
}
