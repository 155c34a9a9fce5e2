/*
 * Decides whether a page belongs to the VBulletin4Engine by loading its full content through the
 * PageReader and searching it for any of three regular expressions. The expressions are compiled
 * once at class load from string-table entries. getApiEngineClass reports which engine class this
 * parser serves.
 */
package com.calnobex.socialmedia.io.socialservices.forums.vbulletin.parsing;

import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.socialmedia.io.socialservices.ApiParser;
import com.calnobex.socialmedia.io.socialservices.forums.vbulletin.VBulletin4Engine;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VBulletin4ApiParser implements ApiParser<VBulletin4Engine> {

	private static final Pattern firstDetectionPattern;

	private static final Pattern secondDetectionPattern;

	private static final Pattern thirdDetectionPattern;

	static {
		String[] labels = new String[3];

		labels[0] = StringTable.get(4750);

		labels[1] = StringTable.get(4751);

		labels[2] = StringTable.get(4752);

		firstDetectionPattern = Pattern.compile(labels[0]);
		// Only the second expression is compiled with DOTALL, so its dots also match line breaks
		// and a match may span several lines of the page.
		secondDetectionPattern = Pattern.compile(labels[1], Pattern.DOTALL);
		thirdDetectionPattern = Pattern.compile(labels[2]);
	}

	@Override
	public boolean isSupportedByThisEngine(PageReader pageReader, UnicodeURL url) throws IOException, InterruptedException {
		// The page is turned into one string before any matching; IO and interruption failures
		// from the reader pass straight to the caller.
		String content = pageReader.getContent(url).createPage();

		// find() succeeds on a match anywhere in the content. The expressions are tried in order
		// and the first hit returns true, so later ones run only when earlier ones miss.
		if (firstDetectionPattern.matcher(content).find()) {
			return true;
		} else if (secondDetectionPattern.matcher(content).find()) {
			return true;
		} else if (thirdDetectionPattern.matcher(content).find()) {
			return true;
		}

		return false;
	}

	@Override
	public Class<VBulletin4Engine> getApiEngineClass() {
		return VBulletin4Engine.class;
	}
}
