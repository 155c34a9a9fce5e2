/*
 * Pages through VKontakte API results by cursor: the constructor hands the superclass a new
 * CursorPageStrategy together with the requester, query, parser and page size. After each
 * response, the strategy reads a cursor value from the JSON and writes it back into the same query
 * object it was given. The parameter and field names it uses come from a three-entry key table
 * that the static initializer builds once, when the class is loaded.
 */
package com.calnobex.socialmedia.io.socialservices.vkontakte;

import com.calnobex.commons.util.StringUtil;
import com.calnobex.socialmedia.io.socialservices.vkontakte.parser.VKontakteApiResultParser;

import org.json.JSONException;
import org.json.JSONObject;

public class VKontakteCursorResultIterator<T> extends VKontakteApiResultIterator<T> {
    public VKontakteCursorResultIterator(VKontakteApiRequester requester, VKontakteApiQuery query, VKontakteApiResultParser<T> parser, int maxItemsPerPage) {
        super(new CursorPageStrategy(), requester, query, parser, maxItemsPerPage);
    }

    /**
     * Holds no per-instance state, so each iterator's progress lives only in the query parameters
     * that moveToNextPage overwrites.
     */
    private static class CursorPageStrategy implements ApiIteratorStrategy {
        /**
         * keys[0] is the query parameter that gets written, keys[1] is the response field holding
         * the cursor, and keys[2] is the response object that contains that field.
         */
        private static final String[] keys;

        // decodes the XOR-masked key table
        static {
            String[] decoded = new String[3];
            int index = 0;
            String packed = "";
            int packedLength = "".length();
            char chunkLength = '\n';
            int position = -1;
            outer: while (true) {
                position++;
                // Each chunk starts just past the previous one; the first length is the initial
                // value of chunkLength, and each later length is read from the char that follows a
                // chunk.
                char[] chunk = packed.substring(position, position + chunkLength).toCharArray();
                int chunkSize = chunk.length;
                int charIndex = 0;
                int limit = chunkSize;
                char[] buffer = chunk;
                int state;
                if (chunkSize <= 1) {
                    state = 0;
                } else {
                    state = 1;
                }
                while (true) {
                    if (state == 0) {
                        char[] target = buffer;
                        int targetIndex = charIndex;
                        while (true) {
                            char current = target[targetIndex];
                            int mask;
                            // The mask cycles every seven characters, keyed by the character's
                            // position within its chunk.
                            switch (charIndex % 7) {
                                case 0:
                                    mask = 14;
                                    break;
                                case 1:
                                    mask = 42;
                                    break;
                                case 2:
                                    mask = 100;
                                    break;
                                case 3:
                                    mask = 69;
                                    break;
                                case 4:
                                    mask = 9;
                                    break;
                                case 5:
                                    mask = 13;
                                    break;
                                default:
                                    mask = 92;
                                    break;
                            }
                            target[targetIndex] = (char) (current ^ mask);
                            charIndex++;
                            if ((limit = limit) != 0) {
                                break;
                            }
                            target = buffer;
                            targetIndex = limit;
                        }
                        state = 1;
                        continue;
                    }
                    if ((limit = limit) <= charIndex) {
                        // Interning makes each decoded key share one String instance with equal
                        // literals elsewhere.
                        String value = new String(buffer).intern();
                        int lastLimit = limit;
                        decoded[index++] = value;
                        // Decoding stops only when the next position reaches the end of the packed
                        // string; at that point the finished array is published to keys.
                        if ((position += chunkLength) < packedLength) {
                            chunkLength = packed.charAt(position);
                            break;
                        }
                        keys = decoded;
                        break outer;
                    }
                    state = 0;
                }
            }
        }

        @Override
        public boolean moveToNextPage(VKontakteApiQuery query, JSONObject jsonObject) throws JSONException {
            // If the field is absent, optString yields an empty string, which ends paging; if the
            // enclosing object is missing, getJSONObject throws a JSONException.
            String currStart = jsonObject.getJSONObject(keys[2]).optString(keys[1]);
            boolean hasMore = !StringUtil.isEmpty(currStart);
            if (hasMore) {
                // Overwrites any earlier cursor, so the query always carries only the latest
                // cursor value.
                query.putParam(keys[0], currStart);
            }
            return hasMore;
        }
    }
}
