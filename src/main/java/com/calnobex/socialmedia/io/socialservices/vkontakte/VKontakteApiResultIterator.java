/*
 * Fetches one page of VK API results at a time. getSearchResults stamps the page size onto the
 * query, sends it, parses the items, and then hands the same query to the strategy. The strategy
 * reports whether a next page exists and may change the query for the following call. Callers
 * repeat getSearchResults while hasNext is true.
 */
package com.calnobex.socialmedia.io.socialservices.vkontakte;

import com.calnobex.socialmedia.io.socialservices.vkontakte.parser.VKontakteApiResultParser;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VKontakteApiResultIterator<T> {
	private static final String maxItemsParamName;
	private VKontakteApiQuery query;
	private VKontakteApiResultParser<T> parser;
	private VKontakteApiRequester requester;
	private ApiIteratorStrategy strategy;
	private int maxItemsPerPage;
	/**
	 * Mutable global, 0 by default; VKonktakteReachDataUpdater reads it to decide whether groups
	 * also get author counts.
	 */
	public static int pageFlag = 0;

	public VKontakteApiResultIterator(ApiIteratorStrategy strategy, VKontakteApiRequester requester, VKontakteApiQuery query, VKontakteApiResultParser<T> parser, int maxItemsPerPage) {
		this.strategy = strategy;
		this.query = query;
		this.parser = parser;
		this.requester = requester;
		this.maxItemsPerPage = maxItemsPerPage;
	}

	public interface ApiIteratorStrategy {
		boolean moveToNextPage(VKontakteApiQuery query, JSONObject result) throws JSONException;
	}

	public static class SearchResults<T> {
		private boolean hasNextPage;
		private List<T> results;

		public SearchResults(boolean hasNextPage, List<T> results) {
			this.hasNextPage = hasNextPage;
			this.results = results;
		}

		public boolean hasNext() {
			return hasNextPage;
		}

		/**
		 * @return the parsed results of this page
		 */
		public List<T> getResults() {
			return results;
		}
	}

	public SearchResults<T> getSearchResults() throws IOException, InterruptedException, JSONException {
		// putParam changes the stored query and replaces any earlier value for this key, so repeat
		// calls keep the same page size.
		JSONObject result = requester.sendRequest(query.putParam(maxItemsParamName, String.valueOf(maxItemsPerPage)));
		List<T> resultList = parser.parse(result);
		// Called after parsing, so the strategy can change the query for the next page without
		// affecting the page just parsed.
		boolean nextPage = strategy.moveToNextPage(query, result);
		return new SearchResults<T>(nextPage, resultList);
	}

	static {
		// Decodes a single name with a position-based key that cycles with period seven, the same
		// scheme as the other string tables.
		char[] chars = "".toCharArray();
		int index = 0;
		do {
			int key;
			switch (index % 7) {
				case 0:
					key = 88;
					break;
				case 1:
					key = 2;
					break;
				case 2:
					key = 50;
					break;
				case 3:
					key = 39;
					break;
				case 4:
					key = 119;
					break;
				case 5:
					key = 102;
					break;
				default:
					key = 10;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		maxItemsParamName = new String(chars).intern();
	}

}
