/*
 * Checked IOException pairing a numeric API error code with the message, both fixed at
 * construction; getErrorCode returns the code.
 */
package com.calnobex.socialmedia.io.socialservices.exception;

import java.io.IOException;

public class VKontakteApiException extends IOException
{
  private int errorCode;
  
  public VKontakteApiException(int errorCode, String message)
  {
    super(message);
    this.errorCode = errorCode;
  }
  
  public int getErrorCode()
  {
    return this.errorCode;
  }
}
