/*
 * Checked exception, not an IOException, signalling that an extra email confirmation is required.
 */
package com.calnobex.socialmedia.io.socialservices.exception;

public class AdditionalEmailConfirmationRequiredException extends Exception {}
