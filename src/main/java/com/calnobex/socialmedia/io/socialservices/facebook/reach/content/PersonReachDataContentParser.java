/*
 * Person reach lookup for the content approach; it fetches nothing and returns a friends count of
 * -1 for every link, with no caching.
 */
package com.calnobex.socialmedia.io.socialservices.facebook.reach.content;

import com.calnobex.socialmedia.io.socialservices.facebook.reach.PersonReachDataParser;
import com.calnobex.socialmedia.io.socialservices.facebook.reach.PersonaReachData;

public class PersonReachDataContentParser implements PersonReachDataParser {

	public static int contentInstanceCount;

	@Override
	public PersonaReachData getReachData(String personFbLink) {
		return new PersonaReachData(-1);
	}

}
