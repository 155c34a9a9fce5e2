package com.calnobex.socialmedia.io.socialservices.vkontakte;

import com.calnobex.socialmedia.io.socialservices.vkontakte.parser.VKontakteApiResultParser;

import org.json.JSONException;
import org.json.JSONObject;

public class VKontakteOffsetResultIterator<T> extends VKontakteApiResultIterator<T> {
    public VKontakteOffsetResultIterator(VKontakteApiRequester requester, VKontakteApiQuery query, VKontakteApiResultParser<T> parser, int maxItemsPerPage) {
        super(new OffsetPageStrategy(maxItemsPerPage), requester, query, parser, maxItemsPerPage);
    }

    private static class OffsetPageStrategy implements ApiIteratorStrategy {
        private int offset;
        private int step;
        private static final String[] keys;

        // decodes the XOR-masked key table
        static {
            String[] decoded = new String[3];
            int index = 0;
            String packed = "";
            int packedLength = "".length();
            char chunkLength = '\u0006';
            int position = -1;
            outer: while (true) {
                position++;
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
                            switch (charIndex % 7) {
                                case 0:
                                    mask = 31;
                                    break;
                                case 1:
                                    mask = 27;
                                    break;
                                case 2:
                                    mask = 94;
                                    break;
                                case 3:
                                    mask = 42;
                                    break;
                                case 4:
                                    mask = 120;
                                    break;
                                case 5:
                                    mask = 96;
                                    break;
                                default:
                                    mask = 120;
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
                        String value = new String(buffer).intern();
                        int lastLimit = limit;
                        decoded[index++] = value;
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

        public OffsetPageStrategy(int step) {
            this.step = step;
        }

        @Override
        public boolean moveToNextPage(VKontakteApiQuery query, JSONObject jsonObject) throws JSONException {
            int totalCount = jsonObject.getJSONObject(keys[1]).getInt(keys[2]);
            boolean hasMore = totalCount > offset;
            if (hasMore) {
                offset += step;
                query.putParam(keys[0], String.valueOf(offset));
            }
            return hasMore;
        }
    }
}
