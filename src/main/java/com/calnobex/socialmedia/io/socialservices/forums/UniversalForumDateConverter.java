package com.calnobex.socialmedia.io.socialservices.forums;

import com.calnobex.commons.util.StringUtil;
import com.calnobex.socialmedia.io.utils.DataConvertUtils;
import com.calnobex.socialmedia.io.utils.DateConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A DateConverter that tries a range of date formats found on forums.
 */
public class UniversalForumDateConverter implements DateConverter {

	private static final String[] formatStrings;
		static {
			// Decodes the string table from two length-prefixed sources.
			String[] decoded = new String[33];
			int count = decodeStrings("", '\u0015', decoded, 0);
			decodeStrings("", '\u000e', decoded, count);
			formatStrings = decoded;
		}
	
	private static final Pattern removeEnglishPrefixPattern 	= Pattern.compile(formatStrings[1], Pattern.CASE_INSENSITIVE);
	private static final Pattern removeOrdinalSuffixPattern 	= Pattern.compile(formatStrings[4], Pattern.CASE_INSENSITIVE);
	private static final Pattern removeWeekdayPattern 			= Pattern.compile(formatStrings[2], Pattern.CASE_INSENSITIVE);
	private static final Pattern replaceMonthPattern 			= Pattern.compile(formatStrings[29], Pattern.CASE_INSENSITIVE);
	private static final Pattern replaceSeparatorPattern 	= Pattern.compile(formatStrings[16], Pattern.CASE_INSENSITIVE);
	private static final Pattern collapseSpacesPattern 		= Pattern.compile(formatStrings[6]);
	private static final Pattern replaceTimeZonePattern 		= Pattern.compile(formatStrings[25]);

	private static final Pattern yesterdayPattern 			= Pattern.compile(formatStrings[28], 
	                                                                                       Pattern.CASE_INSENSITIVE);
	private static final Pattern todayPattern 					= Pattern.compile(formatStrings[19], 
	                                                                                       Pattern.CASE_INSENSITIVE);
	
	private static final Pattern stripNoisePattern				= Pattern.compile(formatStrings[8], 
	                                                                                       Pattern.UNICODE_CASE);

	/**
	 * Primary date-time formats, parsed strictly.
	 */
	private final SimpleDateFormat[] strictFormats;

	/**
	 * Alternate formats, each in the default and the English locale.
	 */
	private final SimpleDateFormat[] localeFormats;
	
	
	
	
	public UniversalForumDateConverter() {
		{
			this.strictFormats = new SimpleDateFormat[] {
					new SimpleDateFormat(formatStrings[10]),

					new SimpleDateFormat(formatStrings[3]),

					new SimpleDateFormat(formatStrings[15]),

					new SimpleDateFormat(formatStrings[31]),

					new SimpleDateFormat(formatStrings[23]),

					new SimpleDateFormat(formatStrings[9]),

					new SimpleDateFormat(formatStrings[20]),

					new SimpleDateFormat(formatStrings[21]),

			};
		}

		{
			for (SimpleDateFormat f : strictFormats) {
				f.setLenient(false);
			}
		}
		

		String[] localePatterns = new String [] {
				formatStrings[11],
				formatStrings[5],
				formatStrings[14],
				formatStrings[0],  
				formatStrings[22],
				formatStrings[12],
				formatStrings[13],
				formatStrings[27],
				formatStrings[30],
				formatStrings[17],
				formatStrings[7],
				formatStrings[24],
		};

		localeFormats = new SimpleDateFormat[localePatterns.length * 2];
		
		for (int i = 0, j = 0; i < localePatterns.length; ++i) {
			final String pattern = localePatterns[i];
			final SimpleDateFormat f0 = new SimpleDateFormat(pattern); 
			f0.setLenient(false);

			final SimpleDateFormat f1 = new SimpleDateFormat(pattern, Locale.ENGLISH);
			f1.setLenient(false);
			
			localeFormats[j++] = f0;
			localeFormats[j++] = f1;
		}
		
	}
	
	@Override
	public Date convertDate(String s) throws ParseException {

		if (StringUtil.isEmpty(s)) {
			return nullDate();
		}
		
		// Cleanup.
		{
			s = normalizeDateText(s);
			for (SimpleDateFormat format : strictFormats) {
				final Date r = DataConvertUtils.parseDate(format, s);
				if (null != r) {
					return r;
				}				
			}
			
			for (SimpleDateFormat format : localeFormats) {
				final Date r = DataConvertUtils.parseDate(format, s);
				if (null != r) {
					return r;
				}				
			}
		}

		// Strip unknown.
		{
			final String stripped = stripNoiseAndNormalize(s);
			for (SimpleDateFormat format : strictFormats) {
				final Date r = DataConvertUtils.parseDate(format, stripped);
				if (null != r) {
					return r;
				}				
			}
		}

		// Try to convert.
		{
			final Date r = DataConvertUtils.convertDate(s);
			if(null != r) {
				return r;
			}
		}

		return nullDate();
	}

	private String normalizeDateText(String s) {
		s = replacePattern(s, replaceSeparatorPattern, " ");
		s = replacePattern(s, removeEnglishPrefixPattern, "");
		s = replacePattern(s, removeOrdinalSuffixPattern, "");
		s = replacePattern(s, removeWeekdayPattern, "");
		s = replacePattern(s, replaceMonthPattern, formatStrings[18]);
		s = replacePattern(s, replaceTimeZonePattern, " ");
		s = replacePattern(s, collapseSpacesPattern, " ").trim();
		s = replaceRelativeDates(s).trim();
		return s;
	}	

	private String replacePattern(String s, final Pattern pattern, final String replacement) {
		final Matcher matcher = pattern.matcher(s);
		s = matcher.replaceAll(replacement);
		return s;
	}

	private Date nullDate() {
		return null;
	}

	private String replaceRelativeDates(String text) {
		if (todayPattern.matcher(text).find()) {
			final Matcher match = todayPattern.matcher(text);
			text = match.replaceFirst(formatToday());
		} else {
			if (yesterdayPattern.matcher(text).find()) {
				final Matcher match = yesterdayPattern.matcher(text);
				text = match.replaceFirst(formatYesterday());
			}
		}
		return text;
	}

	private String formatToday() {
		final SimpleDateFormat simpleDateFormatDateOnly = new SimpleDateFormat(formatStrings[32]);
		final String dateOnly = simpleDateFormatDateOnly.format(new Date());
		return dateOnly;
	}

	private String formatYesterday() {
		final SimpleDateFormat simpleDateFormatDateOnly = new SimpleDateFormat(formatStrings[26]);

		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);

		final String dateOnly = simpleDateFormatDateOnly.format(yesterday.getTime());
		return dateOnly;
	}	

	private String stripNoiseAndNormalize(String s) {
		// Strip by regexp.
		{
			final Matcher rmBraces = stripNoisePattern.matcher(s);
			s = rmBraces.replaceAll("");
		}

		// Normalize
		{
			s = replacePattern(s, collapseSpacesPattern, " ");
		}
		return s;
	}

	public static int loopFlag ;

	private static int decodeStrings(String data, int firstPartLength, String[] target, int count) {
		int dataLength = data.length();
		int partLength = firstPartLength;
		int index = -1;
		while (true) {
			index++;
			char[] chars = data.substring(index, index + partLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ cipherKeyAt(i));
			}
			target[count++] = new String(chars).intern();
			if ((index += partLength) >= dataLength) {
				return count;
			}
			partLength = data.charAt(index);
		}
	}

	private static int cipherKeyAt(int position) {
		switch (position % 7) {
			case 0:
				return 92;
			case 1:
				return 6;
			case 2:
				return 85;
			case 3:
				return 22;
			case 4:
				return 102;
			case 5:
				return 49;
			default:
				return 6;
		}
	}
}
