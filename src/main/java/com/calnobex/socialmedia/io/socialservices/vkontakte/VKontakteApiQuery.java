package com.calnobex.socialmedia.io.socialservices.vkontakte;

import com.calnobex.commons.util.UnicodeURL;

import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class VKontakteApiQuery {
	public static final String VERSION;
	private String method;
	private Map<String, Object> params;
	private static final String[] strings;
	
	public VKontakteApiQuery(String method) {
		this.method = method;
		params = new HashMap<String, Object>();
	}
	
	public VKontakteApiQuery putParam(String key, String value) {
		params.put(key, value);
		return this;
	}
	
	Map<String, Object> getParams() {
		return params;
	}
	
	UnicodeURL toUrl() throws MalformedURLException {
		return new UnicodeURL(new MessageFormat(strings[2]).format(new String[]{method, strings[0]}));
	}

	static {
		String[] decoded = new String[3];
		int count = 0;
		// every entry after the first is prefixed by its length
		String data = "";
		int length = '\u0004';
		int pos = 0;
		while (true) {
			char[] chars = data.substring(pos, pos + length).toCharArray();
			int index = 0;
			do {
				int key;
				switch (index % 7) {
					case 0:
						key = 31;
						break;
					case 1:
						key = 127;
						break;
					case 2:
						key = 34;
						break;
					case 3:
						key = 116;
						break;
					case 4:
						key = 3;
						break;
					case 5:
						key = 116;
						break;
					default:
						key = 90;
						break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			pos += length;
			if (pos >= data.length()) {
				break;
			}
			length = data.charAt(pos);
			pos++;
		}
		strings = decoded;
		VERSION = strings[1];
	}

}
