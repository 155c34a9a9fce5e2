/*
 * Unchecked RuntimeException for a missing linked YouTube account, so callers need not declare it.
 */
package com.calnobex.socialmedia.io.socialservices.exception;

public class NoLinkedYoutubeAccountException extends RuntimeException {}
