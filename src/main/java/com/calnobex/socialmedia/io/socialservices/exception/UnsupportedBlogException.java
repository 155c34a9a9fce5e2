/*
 * Checked IOException signalling that the blog type is not supported.
 */
package com.calnobex.socialmedia.io.socialservices.exception;

import java.io.IOException;

public class UnsupportedBlogException extends IOException {}
