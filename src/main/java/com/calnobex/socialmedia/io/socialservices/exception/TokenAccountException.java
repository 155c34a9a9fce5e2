/*
 * Checked IOException for a token account problem, built from a cause, a message, or both; there
 * is no no-argument constructor.
 */
package com.calnobex.socialmedia.io.socialservices.exception;

import java.io.IOException;

public class TokenAccountException extends IOException
{
  public TokenAccountException(Throwable cause)
  {
    super(cause);
  }
  
  public TokenAccountException(String text, Throwable cause)
  {
    super(text, cause);
  }
  
  public TokenAccountException(String text)
  {
    super(text);
  }
}
