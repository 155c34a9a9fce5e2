/*
 * Contract for turning date text into a Date, with unparseable text signalled by ParseException.
 */
package com.calnobex.socialmedia.io.utils;

import java.text.ParseException;
import java.util.Date;

public interface DateConverter {
    Date convertDate(String dateText) throws ParseException;
}
