/*
 * Each item of response.items becomes one page account; its id gets a leading minus, the form
 * VKontakteSourceGetter.isGroup takes for a community. A missing response or items throws
 * JSONException, and empty items give an empty list.
 */
package com.calnobex.socialmedia.io.socialservices.vkontakte.parser;

import com.calnobex.commons.util.JSONUtil;
import com.calnobex.socialmedia.io.socialservices.AccountData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a page of the communities of an extended groups.get response into page accounts.
 */
public class VKontaktePagesParser implements VKontakteApiResultParser<AccountData> {

	@Override
	public List<AccountData> parse(JSONObject json) throws JSONException {
		List<AccountData> pages = new ArrayList<>();
		for (JSONObject group : JSONUtil.convertJsonArrayToJsonObjectList(json.getJSONObject("response").getJSONArray("items"))) {
			// The test shows id 42 coming out as "-42". The third argument marks the account as a
			// page.
			pages.add(new AccountData("-" + group.getString("id"), group.getString("name"), true));
		}
		return pages;
	}
}
