/*
 * Checked IOException whose only constructor requires a message text passed straight to super.
 */
package com.calnobex.socialmedia.io.socialservices.exception;

import java.io.IOException;

public class CannotPerformActionException extends IOException {
  public CannotPerformActionException(String text) { super(text); }
}
