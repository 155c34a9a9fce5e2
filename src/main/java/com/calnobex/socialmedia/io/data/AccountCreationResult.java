/*
 * Holds the result of creating an account as a list of error property names. An empty list means
 * success.
 */
package com.calnobex.socialmedia.io.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AccountCreationResult {
    public static final AccountCreationResult SUCCESS = new AccountCreationResult();
    /**
     * ERROR has no error properties but still reports itself invalid through this override, so
     * getErrorProperties cannot explain its failure.
     */
    public static final AccountCreationResult ERROR = new AccountCreationResult() {
        @Override
        public boolean isValid() {
            return false;
        }
    };
    private List<String> errorProperties = new ArrayList<String>();

    private AccountCreationResult() {

    }

    public AccountCreationResult(String errorProperty) {
        errorProperties.add(errorProperty);
    }

    public AccountCreationResult(List<String> errorPropertiesList) {
        errorProperties.addAll(errorPropertiesList);
    }

    public boolean isValid() {
        return errorProperties.isEmpty();
    }

    public List<String> getErrorProperties() {
        return Collections.unmodifiableList(errorProperties);
    }
}
