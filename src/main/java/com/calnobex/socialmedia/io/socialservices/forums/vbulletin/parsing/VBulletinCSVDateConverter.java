/*
 * Converts forum date text into a Date using a SimpleDateFormat built from a string-table pattern.
 * Empty or unparseable text yields null rather than an exception.
 */
package com.calnobex.socialmedia.io.socialservices.forums.vbulletin.parsing;

import com.calnobex.commons.util.StringUtil;
import com.calnobex.socialmedia.io.utils.DataConvertUtils;
import com.calnobex.socialmedia.io.utils.DateConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VBulletinCSVDateConverter implements DateConverter {

	private static final String datePattern;

	/**
	 * SimpleDateFormat holds mutable state and is not thread-safe. Each converter owns its own
	 * instance, so a single converter should not be shared across threads.
	 */
	private final SimpleDateFormat dateFormat;

	public static int startIndex;

	static {
		String pattern = StringTable.get(4743);
		datePattern = pattern;
	}

	public VBulletinCSVDateConverter() {
		this.dateFormat = new SimpleDateFormat(datePattern);
	}

	@Override
	public Date convertDate(String dateText) throws ParseException {
		if(StringUtil.isEmpty(dateText)) {
			return null;
		}

		try {
			// The parsed date goes through DataConvertUtils.checkDate, and whatever that returns
			// is the result.
			return DataConvertUtils.checkDate(dateFormat.parse(dateText));
		}
		catch(ParseException ex) {
			return null;
		}
	}
}
