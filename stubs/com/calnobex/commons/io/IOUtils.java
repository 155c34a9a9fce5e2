/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.io;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class IOUtils {

    private IOUtils() {
    }

    /** @return "n1=v1&n2=v2", names and values URL-encoded in the charset; a null value is sent empty */
    public static String buildQueryString(Map<String, ?> parameters, String charsetName) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, ?> parameter : parameters.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            Object value = parameter.getValue();
            query.append(URLEncoder.encode(parameter.getKey(), charsetName)).append('=')
                    .append(URLEncoder.encode(value == null ? "" : value.toString(), charsetName));
        }
        return query.toString();
    }
}
