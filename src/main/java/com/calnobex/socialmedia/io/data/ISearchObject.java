/*
 * Describes one search: its name, terms, language, target websites and keywords, an enable switch,
 * and a check date stored per service type.
 */
package com.calnobex.socialmedia.io.data;

import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.socialmedia.io.data.enums.ServiceType;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public interface ISearchObject {
    String getName();

    List<String> getSearchTerms();

    String getLanguage();

    boolean isEnableSearch();

    void setEnableSearch(boolean enableSearch);

    Iterable<UnicodeURL> getSearchWebsites();

    Iterable<String> getSearchKeywords();

    void setCheckDate(ServiceType serviceType, Date date);

    /**
     * May return null, so callers must handle a missing date.
     */
    @Nullable
    Date getCheckDate(ServiceType serviceType);
}
