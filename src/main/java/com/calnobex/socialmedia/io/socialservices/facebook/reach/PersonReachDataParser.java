package com.calnobex.socialmedia.io.socialservices.facebook.reach;

/**
 * Interface for person reach statistics parsers
 */
public interface PersonReachDataParser {
	
	/**
	 * Return statistics data which contains person friends count
	 * @param personFbUrl public facebook persona to get friends count 
	 * @return persona statistics data
	 */
	PersonaReachData getReachData(String personFbUrl);

}
