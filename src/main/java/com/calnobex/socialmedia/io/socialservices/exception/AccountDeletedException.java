/*
 * Checked IOException signalling that the account has been deleted; it carries no extra data.
 */
package com.calnobex.socialmedia.io.socialservices.exception;

import java.io.IOException;

public class AccountDeletedException extends IOException {}
