/*
 * Contract for turning fetched page content into MessageResult objects, failing with
 * ParserBrokenException.
 */
package com.calnobex.socialmedia.io.messagefinder;

import com.calnobex.commons.io.searchengine.ParserBrokenException;

import java.util.List;

public interface PageContentParser {

    List<MessageResult> parsePage(String pageContent) throws ParserBrokenException;
}
