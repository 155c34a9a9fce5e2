/*
 * Pulls profile fields out of a loaded profile page's DOM into a string-keyed map. Every key, CSS
 * selector, class name and attribute name comes from a string table built once in the static
 * initializer. parseUserInfo needs three elements (the card, the details block and one more by
 * class) and throws CannotFindElementException if any is missing. The picture, title, nested-text
 * and presence entries are added only when found. Nested lookups go two levels deep: a given
 * class, then one fixed inner class.
 */
package com.calnobex.socialmedia.io.socialservices.linkedin;

import com.calnobex.commons.util.StringUtil;
import com.calnobex.socialmedia.io.socialservices.UserInfoParser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import jxbrowser.util.CannotFindElementException;

import org.jetbrains.annotations.Nullable;

public class LinkedInUserInfoParser implements UserInfoParser<Document> {
   private static final String[] lookupStrings;
   public static final String NO_AVATAR_ICON_URL;
   public static final String LINKEDIN_AVATAR_URL;

   // Decodes the string table: each part is a run of length-prefixed segments, XOR-ed with a 7-value key
   static {
      // Holds 28 entries, and the two public constants and all selectors and keys below index into
      // it, so changing its order or size shifts every one of them.
      String[] decoded = new String[28];
      int count = 0;
      String encoded = "";
      int encodedLength = encoded.length();
      // Only the first segment's length is set here; each later length is the char just after the
      // previous segment, which is why offset is bumped before reading and advanced by the length
      // after.
      char segmentLength = '\u001d';
      int offset = -1;
      boolean secondPart = false;
      while (true) {
         offset++;
         char[] chars = encoded.substring(offset, offset + segmentLength).toCharArray();
         int index = 0;
         do {
            int keyValue;
            switch (index % 7) {
               case 0:
                  keyValue = 116;
                  break;
               case 1:
                  keyValue = 34;
                  break;
               case 2:
                  keyValue = 51;
                  break;
               case 3:
                  keyValue = 63;
                  break;
               case 4:
                  keyValue = 53;
                  break;
               case 5:
                  keyValue = 14;
                  break;
               default:
                  keyValue = 124;
                  break;
            }
            chars[index] = (char) (chars[index] ^ keyValue);
            index++;
         } while (index < chars.length);
         decoded[count++] = new String(chars).intern();
         offset += segmentLength;
         if (offset < encodedLength) {
            segmentLength = encoded.charAt(offset);
            continue;
         }
         // When the first part runs out, the loop switches once to a second part with its own
         // starting length, and the second run-out ends decoding.
         if (secondPart) {
            break;
         }
         secondPart = true;
         encoded = "";
         encodedLength = encoded.length();
         segmentLength = '\u001a';
         offset = -1;
      }
      lookupStrings = decoded;
      LINKEDIN_AVATAR_URL = lookupStrings[23];
      NO_AVATAR_ICON_URL = lookupStrings[21];
   }

   /**
    * May be null, which parseUserInfo handles by storing a different entry.
    */
   private String profileUrl;

   public LinkedInUserInfoParser(String profileUrl) {
      this.profileUrl = profileUrl;
   }

   @Override
   public Map<String, Object> parseUserInfo(Document document) {
      Map<String, Object> map = new HashMap<String, Object>();

      // A missing card throws before anything is returned, so callers never see a partly filled
      // map.
      Element profileCard = document.findElementByCssSelector(lookupStrings[5]).orElseThrow(() -> new CannotFindElementException(lookupStrings[26]));
      map.put(lookupStrings[19], profileUrl);

      String pic = findAttributeValue(profileCard, lookupStrings[17]);
      if (pic != null) {
         // Removes each occurrence of one table string. The picture is stored whenever the
         // attribute exists, even if the removal leaves it empty.
         pic = pic.replace(lookupStrings[8], "");
         map.put(lookupStrings[9], pic);
      }

      String title = findAttributeValue(profileCard, lookupStrings[15]);
      // Unlike the picture, the title is dropped when empty as well as when null.
      if (StringUtil.isNotEmpty(title)) {
         map.put(lookupStrings[27], title);
      }

      findNestedElement(profileCard, lookupStrings[18]).ifPresent(element -> map.put(lookupStrings[13], element.innerText()));

      Optional<Element> profilePresence = document.findElementByClassName(lookupStrings[22]);
      // Exactly one of two entries is added: the presence attribute under one key, or a fixed
      // table value under another.
      if (profilePresence.isPresent()) {
         map.put(lookupStrings[16], profilePresence.get().attributeValue(lookupStrings[14]));
      } else {
         map.put(lookupStrings[10], lookupStrings[4]);
      }

      Element profileDetails = document.findElementByClassName(lookupStrings[20]).orElseThrow(() -> new CannotFindElementException(lookupStrings[6]));

      // The same trimmed inner HTML is stored under two different keys.
      map.put(lookupStrings[11], StringUtil.trim(profileDetails.innerHtml()));
      map.put(lookupStrings[7], StringUtil.trim(profileDetails.innerHtml()));

      // With a URL, one table substring is stripped from it to form the identifier. Without one,
      // the details block's plain text goes under another key instead.
      if (profileUrl != null) {
         String publicId = profileUrl.replace(lookupStrings[12],"");
         map.put(lookupStrings[25], publicId);
      } else {
         map.put(lookupStrings[2], profileDetails.innerText());
      }

      // This third required element is stored as raw inner HTML, without trimming.
      Element element = document.findElementByClassName(lookupStrings[0]).orElseThrow(() -> new CannotFindElementException(lookupStrings[20]));
      map.put(lookupStrings[3], element.innerHtml());

      return map;
   }

   private String findAttributeValue(Element element, String elementClass) {
      // Gives null rather than an empty string when either nested level is missing, which the null
      // checks above rely on.
      return findNestedElement(element, elementClass).map(el -> el.attributeValue(lookupStrings[24])).orElse(null);
   }

   @Nullable
   private Optional<Element> findNestedElement(Element element, String elementClass) {
      // If the outer class is absent, no inner search is made.
      Optional<Element> headlineElement = element.findElementByClassName(elementClass);
      if (headlineElement.isPresent()) {
         return headlineElement.get().findElementByClassName(lookupStrings[1]);
      }

      return Optional.empty();
   }
}
