package com.calnobex.socialmedia.io.socialservices.facebook.reach;

/**
 * Interface for page reach statistics parsers
 */
public interface PageReachDataParser {

	/**
	 * Return statistics data which contains page likes count
	 * @param pageFbUrl public facebook page to get likes count 
	 * @return page statistics data
	 */
	PageReachData getReachData(String pageFbUrl);

}
