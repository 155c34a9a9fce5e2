/*
 * Gets a person's total friends count from the summary of facebook4j's friends call and caches one
 * PersonaReachData per link in a concurrent map; API errors yield -2.
 */
package com.calnobex.socialmedia.io.socialservices.facebook.reach.api;

import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.facebook.reach.PersonReachDataParser;
import com.calnobex.socialmedia.io.socialservices.facebook.reach.PersonaReachData;

import facebook4j.Facebook;
import facebook4j.FacebookException;
import facebook4j.Summary;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PersonReachDataApiParser implements PersonReachDataParser {

	public static int instanceCount;
	private final Map<String, PersonaReachData> friendsCache;

	private final Facebook facebook;

	public PersonReachDataApiParser(Facebook facebook) {
		int count = instanceCount;
		
		this.friendsCache = new ConcurrentHashMap<String, PersonaReachData>();
		this.facebook = facebook;
		if (count != 0)
			MessageResult.flowFlag = !MessageResult.flowFlag;
	}

	@Override
	public PersonaReachData getReachData(final String personFbLink) {
		
		// Errors are cached just like successes, so a link that failed once keeps returning -2
		// from this instance.
		return friendsCache.computeIfAbsent(personFbLink, u -> {
			try {
				Summary summary = facebook.getFriends(personFbLink).getSummary();
				// A missing summary and a missing total both end up as 0, which keeps them apart
				// from the -2 error value.
				Integer totalCount = summary != null ? summary.getTotalCount() : null;
				return new PersonaReachData(totalCount != null ? totalCount.intValue() : 0);
			}
			catch (FacebookException e) {
				return new PersonaReachData(-2);
			}
		});
	
	}

}
