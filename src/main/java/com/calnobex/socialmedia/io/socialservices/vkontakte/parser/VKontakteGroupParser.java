/*
 * Builds one VKontakteGroup per element of the response array. The id is prefixed with a minus, so
 * "42" becomes "-42". members_count is attached as a reach parameter when present.
 */
package com.calnobex.socialmedia.io.socialservices.vkontakte.parser;

import com.calnobex.commons.util.JSONUtil;
import com.calnobex.socialmedia.io.data.reach.metric.VKontakteRMetric;
import com.calnobex.socialmedia.io.socialservices.vkontakte.VKontakteGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the communities of a groups.getById response; their source ids carry a leading minus.
 */
public class VKontakteGroupParser implements VKontakteApiResultParser<VKontakteGroup> {

	@Override
	public List<VKontakteGroup> parse(JSONObject json) throws JSONException {
		List<VKontakteGroup> groups = new ArrayList<>();
		for (JSONObject rawGroup : JSONUtil.convertJsonArrayToJsonObjectList(json.getJSONArray("response"))) {
			VKontakteGroup group = new VKontakteGroup("-" + rawGroup.getString("id"), rawGroup.getString("name"),
					rawGroup.getString("photo_100"));
			// Without members_count, no parameter is added.
			if (rawGroup.has("members_count")) {
				group.addParameter(VKontakteRMetric.GROUP_MEMBERS.getKey(), rawGroup.getString("members_count"));
			}
			groups.add(group);
		}
		return groups;
	}
}
