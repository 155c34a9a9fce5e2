/*
 * Holds one account or page: an id, name, page flag, optional access token and permission list.
 * Each constructor delegates to the five-argument one, which sets every field once.
 */
package com.calnobex.socialmedia.io.socialservices;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public
class AccountData {
    private final String id;
    private final String name;
    private final boolean page;
    @Nullable
    private final String accessToken;
    private final List<String> accountPermissions;

    public AccountData(String id, String name, boolean page) {
        // With no permission list given, starts from a fresh empty mutable list and no access
        // token.
        this(id, name, null, page, new ArrayList<>());
    }

    public AccountData(String id, String name, boolean page, List<String> accountPermissions) {
        this(id, name, null, page, accountPermissions);
    }

    
    /**
     * Keeps the given permission list reference as is, so later changes by the caller show through
     * getAccountPermissions. No argument is checked for null.
     */
    public AccountData(String id, String name, @Nullable String accessToken, boolean page,
                       List<String> accountPermissions){
        super();
        this.id              = id;
        this.name = name;
        this.accessToken     = accessToken;
        this.page = page;
        this.accountPermissions = accountPermissions;
    }

    /**
     * Null whenever the object was built through either shorter constructor.
     */
    @Nullable
    
    public
    String getAccessToken() {
        return accessToken;
    }

    public
    String getId() {
        return id;
    }

    public
    String getName() {
        return name;
    }

    public
    boolean isPage() {
        return page;
    }

    public
    List<String> getAccountPermissions() {
        return accountPermissions;
    }
}
