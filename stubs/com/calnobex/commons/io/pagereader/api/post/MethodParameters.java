/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.io.pagereader.api.post;

import com.calnobex.commons.io.IOUtils;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

/** Named form parameters, in the order they were added, for a url-encoded POST. */
public class MethodParameters {

    protected final Map<String, Object> parameters = new LinkedHashMap<>();

    public MethodParameters() {
    }

    public MethodParameters(Map<String, ?> parameters) {
        this.parameters.putAll(parameters);
    }

    public void add(String name, String value) {
        parameters.put(name, value);
    }

    public void add(String name, int value) {
        parameters.put(name, value);
    }

    public void setParam(String name, String value) {
        parameters.put(name, value);
    }

    public void deleteParameter(String name) {
        parameters.remove(name);
    }

    /** @return the body of a url-encoded POST, in UTF-8 */
    public String buildQueryString() throws UnsupportedEncodingException {
        return IOUtils.buildQueryString(parameters, "UTF-8");
    }
}
