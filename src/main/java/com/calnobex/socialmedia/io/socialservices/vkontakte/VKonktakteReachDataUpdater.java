/*
 * Adds reach figures for a message's account to the MessageResult, one VK API call per figure.
 * Group accounts get a member count first, and may stop there. Other accounts, and groups when the
 * shared page flag is non-zero, then get subscriber and friend counts. Each count is cached per
 * updater instance by account id, so a repeated account costs no further requests. A JSON failure
 * in a response becomes a ParserBrokenException. The API method and parameter names come from the
 * string table that the static block builds.
 */
package com.calnobex.socialmedia.io.socialservices.vkontakte;

import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.io.searchengine.ParserBrokenException;
import com.calnobex.socialmedia.io.data.reach.metric.VKontakteRMetric;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.reach.FactorValueGetter;
import com.calnobex.socialmedia.io.socialservices.reach.ReachDataUpdater;
import com.calnobex.socialmedia.io.socialservices.vkontakte.parser.VKontakteSourceGetter;
import com.calnobex.socialmedia.io.utils.CaptchaRequester;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VKonktakteReachDataUpdater implements ReachDataUpdater {

	/**
	 * Each map goes from account id to the count string. An entry is stored only after a
	 * successful parse and is never evicted.
	 */
	private Map<String, String> groupMembersCache = new HashMap<String, String>();
	private Map<String, String> subscribersCache = new HashMap<String, String>();
	private Map<String, String> friendsCache = new HashMap<String, String>();
	/**
	 * Built once by the static initializer; the getters pick method and parameter names from it by
	 * fixed index.
	 */
	private static final String[] strings;
	 
	@Override
	public void updateReachData(MessageResult messageResult, PageReader pageReader, CaptchaRequester captchaRequester, FactorValueGetter factorValueGetter) throws IOException, InterruptedException {
		// Read once per call from the public static field; when it is 0, group accounts stop after
		// the member count.
		int flag = VKontakteApiResultIterator.pageFlag;
		// A new requester per call still shares the class-wide RateLimiter, so calls across all
		// updaters are throttled to one per second.
		VKontakteApiRequester apiRequester = new VKontakteApiRequester(pageReader, captchaRequester);
        
		if (VKontakteSourceGetter.isGroup(messageResult.getAccountId())) {
			String membersCount = getGroupMembers(apiRequester, messageResult.getAccountId());
            messageResult.putAdditionalParameter(VKontakteRMetric.GROUP_MEMBERS.getKey(), membersCount);
			// With flag 0 a group gets only GROUP_MEMBERS; any other value lets the group fall
			// through and also receive subscriber and friend counts.
			if (flag == 0) {
				return;
			}
        }

		String subscribersCount = getSubscribers(apiRequester, messageResult.getAccountId());
        messageResult.putAdditionalParameter(VKontakteRMetric.AUTHOR_SUBSCRIBERS.getKey(), subscribersCount);

		String friendsCount = getFriends(apiRequester, messageResult.getAccountId());
        messageResult.putAdditionalParameter(VKontakteRMetric.AUTHOR_FRIENDS.getKey(), friendsCount);
	}

	private String getGroupMembers(VKontakteApiRequester apiRequester, String accountId) throws InterruptedException, IOException {
		String groupMembers = groupMembersCache.get(accountId);
		if (groupMembers == null) {
			try {
				// substring(1) drops the id's first character, so a five-character id sends its
				// last four; an empty id throws StringIndexOutOfBoundsException before any
				// request.
				VKontakteApiQuery query = new VKontakteApiQuery(strings[13]).putParam(strings[2], accountId.substring(1)).putParam(strings[11], strings[6]);
				JSONObject result = apiRequester.sendRequest(query);
				// getJSONObject and getString throw JSONException when a key is absent, which
				// lands in the catch below and leaves the cache untouched.
				groupMembers = result.getJSONObject(strings[12]).getString(strings[9]);
				groupMembersCache.put(accountId, groupMembers);
			} catch (JSONException e) {
				// IOException and InterruptedException from the request pass through unchanged;
				// only JSON errors are rewrapped.
				throw new ParserBrokenException(e);
			}
		}
		return groupMembers;
	}
	
	private String getSubscribers(VKontakteApiRequester apiRequester, String accountId) throws InterruptedException, IOException {
		String subscribers = subscribersCache.get(accountId);
		if (subscribers == null) {
			try {
				// Unlike the group lookup, the full account id is sent here without trimming.
				VKontakteApiQuery query = new VKontakteApiQuery(strings[4]).putParam(strings[7], accountId).putParam(strings[5], strings[3]);
				JSONObject result = apiRequester.sendRequest(query);
				subscribers = result.getJSONObject(strings[0]).getString(strings[10]);
				subscribersCache.put(accountId, subscribers);
			} catch (JSONException e) {
				throw new ParserBrokenException(e);
			}
		}
		return subscribers;
	}

	private String getFriends(VKontakteApiRequester apiRequester, String accountId) throws InterruptedException, IOException  {
		String friends = friendsCache.get(accountId);
		if (friends == null) {
			try {
				// Reads the same response keys as the group lookup and sends the same extra
				// parameter pair, with only the method and id parameter differing.
				VKontakteApiQuery query = new VKontakteApiQuery(strings[8]).putParam(strings[1], accountId).putParam(strings[11], strings[6]);
				JSONObject result = apiRequester.sendRequest(query);
				friends = result.getJSONObject(strings[12]).getString(strings[9]);
				friendsCache.put(accountId, friends);
			} catch (JSONException e) {
				throw new ParserBrokenException(e);
			}
		}
		return friends;
	}

	static {
		// Holds fourteen slots, filled in order across both blobs.
		String[] decoded = new String[14];
		int count = 0;
		// two encoded blobs; every entry after the first of a blob is prefixed by its length
		String[] blobs = {"", ""};
		char[] firstLengths = {'\b', '\b'};
		for (int blob = 0; blob < blobs.length; blob++) {
			String data = blobs[blob];
			int length = firstLengths[blob];
			int pos = 0;
			// Each pass decodes one entry of the current length, stores it, then reads the next
			// entry's length from the following character.
			while (true) {
				char[] chars = data.substring(pos, pos + length).toCharArray();
				int index = 0;
				do {
					int key;
					// The key depends only on the position within the entry, cycling with period
					// seven; for example, position 8 gives 8 % 7 = 1 and key 39.
					switch (index % 7) {
						case 0:
							key = 109;
							break;
						case 1:
							key = 39;
							break;
						case 2:
							key = 14;
							break;
						case 3:
							key = 1;
							break;
						case 4:
							key = 6;
							break;
						case 5:
							key = 22;
							break;
						default:
							key = 93;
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
				// Here pos points at the length character; the increment below moves past it to
				// the entry's first character.
				length = data.charAt(pos);
				pos++;
			}
		}
		strings = decoded;
	}
}
