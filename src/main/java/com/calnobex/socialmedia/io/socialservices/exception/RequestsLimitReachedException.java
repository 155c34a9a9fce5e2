/*
 * Checked IOException for a reached request limit; four constructors mirror IOException's, taking
 * nothing, a message, a cause, or both, and pass them straight to super.
 */
package com.calnobex.socialmedia.io.socialservices.exception;

import java.io.IOException;

public class RequestsLimitReachedException extends IOException
{
  public RequestsLimitReachedException() {}
  
  public RequestsLimitReachedException(String text)
  {
    super(text);
  }
  
  public RequestsLimitReachedException(Throwable cause)
  {
    super(cause);
  }
  
  public RequestsLimitReachedException(String text, Throwable cause)
  {
    super(text, cause);
  }
}
