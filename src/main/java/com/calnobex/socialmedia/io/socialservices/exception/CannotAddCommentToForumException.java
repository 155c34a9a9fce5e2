/*
 * Checked IOException raised when a comment cannot be added to a forum.
 */
package com.calnobex.socialmedia.io.socialservices.exception;

import java.io.IOException;

public class CannotAddCommentToForumException extends IOException {}
