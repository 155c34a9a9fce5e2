/*
 * Checked IOException for exceeding the account-confirmation limit; it can be created with or
 * without a message.
 */
package com.calnobex.socialmedia.io.socialservices.exception;

import java.io.IOException;

public class ConfirmAccountLimitExceededException extends IOException
{
  public ConfirmAccountLimitExceededException() {}
  
  public ConfirmAccountLimitExceededException(String message)
  {
    super(message);
  }
}
