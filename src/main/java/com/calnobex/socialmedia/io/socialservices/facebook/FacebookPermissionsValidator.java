/*
 * Decides whether a Facebook account may act on a message type by matching its granted permission
 * names against three names built by the static initializer. An account with no recorded
 * permissions, or a null message type, passes at once; otherwise holding any one of the three
 * names is enough. Beyond the null check, the message type does not change the result.
 */
package com.calnobex.socialmedia.io.socialservices.facebook;

import com.calnobex.socialmedia.io.data.IAccount;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.socialservices.AccountPermissionsValidator;

import java.util.List;

public class FacebookPermissionsValidator
  implements AccountPermissionsValidator
{
  private static final String[] permissionNames;

  @Override
  public boolean hasPermissions(IAccount account, MessageType messageType)
  {
    List myPermissions = account.getPermissions();
    // An empty list is treated as unrestricted rather than as lacking every permission.
    if (myPermissions.isEmpty()) {
      return true;
    }

    if (messageType == null)
    {
      return true;
    }

    // contains compares with equals, so names must match exactly, including case.
    return (myPermissions.contains(permissionNames[2])) || 
      (myPermissions.contains(permissionNames[1])) || 
      (myPermissions.contains(permissionNames[0]));
  }
  // Decodes the obfuscated string constants; each chunk after the first is prefixed by its length.
  static {
    String data = "";
    int length = data.length();
    // First chunk length; the loop then reads each next length from the character before its
    // chunk, skipping it with offset++.
    char ch = '\020';
    int offset = -1;

    String[] strings = new String[3];
    int index = 0;

    while (true) {
      offset++;
      char[] chars = data.substring(offset, offset + ch).toCharArray();

      for (int i = 0; i < chars.length; i++) {
        int key;
        switch (i % 7) {
        case 0:
          key = 36;
          break;
        case 1:
          key = 74;
          break;
        case 2:
          key = 3;
          break;
        case 3:
          key = 39;
          break;
        case 4:
          key = 19;
          break;
        case 5:
          key = 59;
          break;
        default:
          key = 65;
        }
        chars[i] = (char)(chars[i] ^ key);
      }

      strings[index++] = new String(chars).intern();

      offset += ch;
      if (offset >= length) {
        break;
      }
      ch = data.charAt(offset);
    }

    permissionNames = strings;
  }
}
