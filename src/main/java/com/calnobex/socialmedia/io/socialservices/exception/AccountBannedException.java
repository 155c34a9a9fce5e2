/*
 * Checked IOException for a banned account, built either bare or around an underlying cause.
 */
package com.calnobex.socialmedia.io.socialservices.exception;

import java.io.IOException;

public class AccountBannedException
  extends IOException
{
  public AccountBannedException() {}
  
  public AccountBannedException(Throwable cause)
  {
    super(cause);
  }
}
