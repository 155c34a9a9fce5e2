/*
 * VKontakteApiException subtype that also keeps the validation URL given at construction.
 * getMessage returns the parent message followed by a class-wide separator string and that URL,
 * and the separator is built once by the static initializer when the class loads.
 */
package com.calnobex.socialmedia.io.socialservices.exception;

import com.calnobex.socialmedia.io.messagefinder.MessageResult;

public class VKontakteApiValidationReqiredException extends VKontakteApiException
{
  private String validationUrl;
  /**
   * Set only in the static initializer; being static final, it stays fixed for the life of the
   * class.
   */
  private static final String separator;

  public VKontakteApiValidationReqiredException(int errorCode, String message, String validationUrl)
  {
    super(errorCode, message);
    this.validationUrl = validationUrl;
    if (MessageResult.debugFlag) {
      InvalidCredentialsException.instanceCount += 1;
    }
  }

  public String getValidationUrl()
  {
    return this.validationUrl;
  }

  @Override
  public String getMessage()
  {
    int count = InvalidCredentialsException.instanceCount;

    String message = super.getMessage();

    // Example: message "Validation required", separator S and URL u give "Validation required" + S
    // + u; a null message or URL appears as the text "null" through string concatenation.
    String result = message + separator + this.validationUrl;

    if (count != 0) {
      MessageResult.debugFlag = (!MessageResult.debugFlag);
    }

    return result;
  }
  // Decodes the obfuscated string constant.
  static {
    char[] chars = "".toCharArray();

    // Each char is XORed with a key picked by its position modulo 7, so the seven keys repeat
    // every seven characters.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 7) {
      case 0:
        key = 20;
        break;
      case 1:
        key = 85;
        break;
      case 2:
        key = 79;
        break;
      case 3:
        key = 25;
        break;
      case 4:
        key = 90;
        break;
      case 5:
        key = 24;
        break;
      default:
        key = 58;
      }
      chars[i] = (char)(chars[i] ^ key);
    }

    // intern() returns the canonical pooled instance of the resulting string.
    separator = new String(chars).intern();
  }
}
