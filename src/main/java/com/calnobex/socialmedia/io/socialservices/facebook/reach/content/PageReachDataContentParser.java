/*
 * Reads a page's fan count by loading its HTML through a PageReader, following at most one meta
 * redirect, and taking group 1 of a regular expression match as the number. Results, including the
 * -2 failure value, are cached per input URL in a concurrent map, so each URL is loaded once per
 * instance. Any exception during loading is logged and turned into -2.
 */
package com.calnobex.socialmedia.io.socialservices.facebook.reach.content;

import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.io.pagereader.api.PageReaderContent;
import com.calnobex.commons.util.HtmlUtils;
import com.calnobex.commons.util.RegPatternUtil;
import com.calnobex.commons.util.StringUtil;
import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.commons.util.UrlUtils;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.facebook.FacebookUtil;
import com.calnobex.socialmedia.io.socialservices.facebook.reach.PageReachData;
import com.calnobex.socialmedia.io.socialservices.facebook.reach.PageReachDataParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageReachDataContentParser implements PageReachDataParser {

	private static final Logger log;

	private static final Pattern fanCountPattern;

	static {
		String reg = "".intern();
		log = LoggerFactory.getLogger(PageReachDataContentParser.class);
		fanCountPattern = Pattern.compile(reg, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	}

	private final Map<String, PageReachData> reachCache;
	private final PageReader pageReader;

	public PageReachDataContentParser(PageReader pageReader) {
		int count = PersonReachDataContentParser.contentInstanceCount;

		this.reachCache = new ConcurrentHashMap<String, PageReachData>();
		this.pageReader = pageReader;

		if (count != 0)
			MessageResult.flowFlag = !MessageResult.flowFlag;
	}

	@Override
	public PageReachData getReachData(String fbPageUrl) {

		if (MessageResult.flowFlag)
			PersonReachDataContentParser.contentInstanceCount++;

		// loadReachData runs inside computeIfAbsent, so concurrent callers asking for the same URL
		// wait for a single load instead of fetching the page twice.
		return reachCache.computeIfAbsent(fbPageUrl, this::loadReachData);
	}

	@NotNull
	private PageReachData loadReachData(String fbPageUrl) {
		try {
			String pageUrl = FacebookUtil.getPageUrl(fbPageUrl);
			PageReaderContent content = pageReader.getContent(new UnicodeURL(pageUrl));
			String metaRedirectUrl = HtmlUtils.getMetaRedirectUrl(content.createPage());
			// Only one redirect is followed, and its target is resolved against the URL of the
			// request that was sent, so relative targets also work.
			if (metaRedirectUrl != null) {
				String resolveUrl = UrlUtils.resolveUrl(content.getRequestUrl().getURL(), metaRedirectUrl);
				content = pageReader.getContent(new UnicodeURL(resolveUrl));
			}
			// The pattern is matched against the redirected page when there was a redirect,
			// otherwise against the first page.
			String amount = RegPatternUtil.getMatch(content.createPage(), fanCountPattern, 1);
			if (amount != null) {
				// The match goes through StringUtil.removeNotDigit before parsing; if parseInt
				// then fails, for example on a value too large for an int, the exception is caught
				// below and gives -2.
				int parsedAmount = Integer.parseInt(StringUtil.removeNotDigit(amount));
				return new PageReachData(parsedAmount);
			} else {
				// No match on the page counts as a failure and gives -2, the same value used for
				// exceptions.
				return new PageReachData(-2);
			}
		} catch (Exception e) {
			log.error("", e);
			return new PageReachData(-2);
		}
	}

}
