/*
 * Searches tweets for a query through a Twitter API client, borrowing a token from a shared pool
 * for each attempt. findMessages loops: it checks for interruption, takes a token, runs the search
 * (which hands results to the callback) and releases the token. An IOException hands the token
 * back to the pool together with the exception, then tries again with another token. Interruption
 * and runtime errors release the token and propagate. An empty pool ends the search with a
 * TokenAccountException. Message and key strings come from a table built once in the static
 * initializer.
 */
package com.calnobex.socialmedia.io.messagefinder.twitter;

import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.io.utils.IOLogger;
import com.calnobex.commons.util.IStoredCredential;
import com.calnobex.commons.util.Util;
import com.calnobex.socialmedia.io.messagefinder.AppendMessagesCallback;
import com.calnobex.socialmedia.io.messagefinder.MessageFinder;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.exception.TokenAccountException;
import com.calnobex.socialmedia.io.socialservices.twitter.TwitterApi;
import com.calnobex.socialmedia.io.utils.ITokenPool;

import java.io.IOException;
import java.util.Date;

public class TwitterApiMessageFinder implements MessageFinder {

    /**
     * Each getToken must be paired with one release call; the success path and both catch branches
     * below each make one.
     */
    private final ITokenPool tokenPool;
    private final IStoredCredential credential;
    public static boolean stopped;

    public TwitterApiMessageFinder(ITokenPool tokens, IStoredCredential credential) {
        this.tokenPool = tokens;
        this.credential = credential;
    }

    @Override
    public void findMessages(PageReader pageReader, String query, String lang, Date startDate, IOLogger logger, AppendMessagesCallback callback) throws InterruptedException, IOException {
        boolean skipFlag = stopped;
        // A single client serves every retry of this call.
        TwitterApi twitterApi = new TwitterApi(pageReader, credential);

        while (true) {
            // Checked before each attempt, so an interrupt stops the loop before another token is
            // taken.
            Util.checkInterrupted();
            String token = tokenPool.getToken();
            // A null token means the pool has none to give; the loop ends with an exception
            // instead of waiting.
            if (token == null) {
                throw new TokenAccountException(stringTable[1]);
            }
            try {
                twitterApi.searchTweets(token, query, lang, callback);
                tokenPool.releaseToken(token);
                if (MessageResult.debugFlag) {
                    stopped = !skipFlag;
                }
                return;
            } catch (InterruptedException | RuntimeException exception){
                // The token is released before rethrowing so it is not held after the exception
                // leaves this method.
                tokenPool.releaseToken(token);
                throw exception;
            } catch (IOException exception) {
                // The pool receives the failure with the token; control then falls out of the try
                // and retries with a new token.
                tokenPool.releaseTokenWithException(token, exception);
            }

            if (skipFlag) {
                throw new TokenAccountException(stringTable[1]);
            }
        }
    }

    @Override
    public String getStringKeyName() {
        // The key name is entry 0 of the decoded table.
        return stringTable[0];
    }

    /**
     * Filled only by the static initializer: entry 0 is the key name, entry 1 the
     * TokenAccountException message.
     */
    private static final String[] stringTable;

    // Decodes the packed string table.
    static {
        // Splits the packed text into chunks, each preceded by a character giving its length. It
        // XORs each character with a key picked by its index, then interns and stores the results
        // in order.
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        // Length of the first chunk; each later length is read from the character that follows the
        // previous chunk.
        char chunkLength = '\u001a';
        int offset = -1;
        outer: while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int charCount = chars.length;
            int index = 0;
            int limit = charCount;
            char[] buffer = chars;
            int decodedFlag;
            if (charCount <= 1) {
                decodedFlag = 0;
            } else {
                decodedFlag = 1;
            }
            while (true) {
                if (decodedFlag == 0) {
                    char[] target = buffer;
                    int position = index;
                    while (true) {
                        char original = target[position];
                        int key;
                        // Keys repeat every seven characters; the character at index 8 uses the
                        // case 1 key, since 8 mod 7 is 1.
                        switch (index % 7) {
                            case 0:
                                key = 102;
                                break;
                            case 1:
                                key = 115;
                                break;
                            case 2:
                                key = 113;
                                break;
                            case 3:
                                key = 39;
                                break;
                            case 4:
                                key = 25;
                                break;
                            case 5:
                                key = 74;
                                break;
                            default:
                                key = 49;
                                break;
                        }
                        target[position] = (char) (original ^ key);
                        index++;
                        // One character is decoded per pass; the loop then checks whether index
                        // has reached the chunk length.
                        if ((limit = limit) != 0) {
                            break;
                        }
                        target = buffer;
                        position = limit;
                    }
                    decodedFlag = 1;
                    continue;
                }
                if ((limit = limit) <= index) {
                    String value = new String(buffer).intern();
                    int remaining = limit;
                    decoded[count++] = value;
                    if ((offset += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(offset);
                        break;
                    }
                    // The field is assigned only once no packed text remains, so it never holds a
                    // partly filled array.
                    stringTable = decoded;
                    break outer;
                }
                decodedFlag = 0;
            }
        }
    }
}
