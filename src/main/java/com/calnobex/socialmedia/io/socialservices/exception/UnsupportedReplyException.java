/*
 * Checked IOException carrying the ReplyStatus given at construction, so a catcher can read it
 * back through getReplyStatus; no message text is set.
 */
package com.calnobex.socialmedia.io.socialservices.exception;

import com.calnobex.socialmedia.io.data.enums.ReplyStatus;

import java.io.IOException;

public class UnsupportedReplyException
  extends IOException
{
  private ReplyStatus replyStatus;
  
  public UnsupportedReplyException(ReplyStatus status)
  {
    this.replyStatus = status;
  }
  
  public ReplyStatus getReplyStatus()
  {
    return this.replyStatus;
  }
}
