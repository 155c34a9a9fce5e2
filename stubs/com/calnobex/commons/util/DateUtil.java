/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.util;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

public class DateUtil {

    private DateUtil() {
    }

    /** @return a calendar (default time zone) at the start of the day of the date */
    public static Calendar getStartCalendar(Date date) {
        return DateUtils.truncate(DateUtils.toCalendar(date), Calendar.DATE);
    }
}
