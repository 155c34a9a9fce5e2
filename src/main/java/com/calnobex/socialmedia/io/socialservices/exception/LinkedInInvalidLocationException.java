/*
 * Checked IOException for an invalid LinkedIn location; its only constructor takes a message.
 */
package com.calnobex.socialmedia.io.socialservices.exception;

import java.io.IOException;

public class LinkedInInvalidLocationException extends IOException
{
  public LinkedInInvalidLocationException(String text)
  {
    super(text);
  }
}
