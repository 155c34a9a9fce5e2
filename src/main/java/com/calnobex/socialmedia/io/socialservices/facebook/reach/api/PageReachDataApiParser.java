/*
 * Reads a page's fan count through the facebook4j client and keeps one PageReachData per page URL
 * in a concurrent map, so each URL is requested once per parser instance. A missing fan count
 * becomes 0 and a FacebookException becomes -2.
 */
package com.calnobex.socialmedia.io.socialservices.facebook.reach.api;

import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.facebook.reach.PageReachData;
import com.calnobex.socialmedia.io.socialservices.facebook.reach.PageReachDataParser;

import facebook4j.Facebook;
import facebook4j.FacebookException;
import facebook4j.Reading;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Parser of page reach statistics based on facebook API
 */
public class PageReachDataApiParser implements PageReachDataParser {

	private static final String fieldsToRead;

	static {
		fieldsToRead = "".intern();
	}

	private final Map<String, PageReachData> pageReachCache;

	private final Facebook facebook;
	
	public PageReachDataApiParser(Facebook facebook) {
		if(MessageResult.flowFlag)
			PersonReachDataApiParser.instanceCount++;
		
		this.pageReachCache = new ConcurrentHashMap<String, PageReachData>();
		this.facebook = facebook;
	}

	@Override
	public PageReachData getReachData(final String pageFbUrl) {
		// computeIfAbsent keeps the first result for each URL, including the -2 failure value, so
		// a failed lookup is not retried by this instance.
		return pageReachCache.computeIfAbsent(pageFbUrl, t -> {
			try {
				  Reading reading = new Reading();
				  reading.fields(fieldsToRead);
				  Integer pageFansCount = facebook.getPage(pageFbUrl, reading).getFanCount();
				  // A null fan count is reported as 0 rather than as a failure.
				  return new PageReachData(pageFansCount != null ? pageFansCount.intValue() : 0);
			} catch(FacebookException e) {
				return new PageReachData(-2);
			}
		
		});
	}

}
