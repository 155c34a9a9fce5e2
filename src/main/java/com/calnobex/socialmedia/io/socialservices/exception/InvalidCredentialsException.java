/*
 * Checked IOException for invalid credentials that also holds a class-wide public static int
 * counter other classes can change.
 */
package com.calnobex.socialmedia.io.socialservices.exception;

import java.io.IOException;

public class InvalidCredentialsException extends IOException
{
  public static int instanceCount;
}
