/*
 * Checked IOException for an account that cannot be found, created with or without a message text.
 */
package com.calnobex.socialmedia.io.socialservices.exception;

import java.io.IOException;

public class AccountNotFoundException
  extends IOException
{
  public AccountNotFoundException() {}
  
  public AccountNotFoundException(String text)
  {
    super(text);
  }
}
