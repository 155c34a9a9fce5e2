/*
 * Searches VKontakte through its API for posts that match a query and hands each page of parsed
 * results to a caller-supplied callback. findMessages builds a VKontakteApiQuery from names in the
 * decoded table, the quoted query and the first configured source id. It wraps that query in a
 * cursor iterator that parses pages with VKontakteSearchMessageParser, and a
 * LoggerVkMessageExtractor drives the iterator. The extractor logs a numbered progress message
 * before each page, forwards that page's results through AppenderMessageCallBackConsumer, and
 * stops when the iterator reports no further page. Static blocks fill the string table and the
 * reuse message once, at class load, before any method can read them.
 */
package com.calnobex.socialmedia.io.messagefinder.vkontakte;

import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.io.searchengine.ParserBrokenException;
import com.calnobex.commons.io.utils.IOLogger;
import com.calnobex.commons.io.utils.IOUtilMessages;
import com.calnobex.commons.util.StringUtil;
import com.calnobex.commons.util.Util;
import com.calnobex.socialmedia.io.messagefinder.AppendMessagesCallback;
import com.calnobex.socialmedia.io.messagefinder.MessageFinder;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.vkontakte.VKontakteApiQuery;
import com.calnobex.socialmedia.io.socialservices.vkontakte.VKontakteApiRequester;
import com.calnobex.socialmedia.io.socialservices.vkontakte.VKontakteApiResultIterator;
import com.calnobex.socialmedia.io.socialservices.vkontakte.VKontakteCursorResultIterator;
import com.calnobex.socialmedia.io.utils.CaptchaRequester;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONException;

public class VKontakteApiMessageFinder implements MessageFinder {
    public static final String APP_ACCESS_TOKEN;
    /**
     * Read by VKontakteSearchMessageParser. When it is nonzero, the parser accepts an item of any
     * post type and returns after the first accepted item. When it is zero, the parser keeps its
     * post-type filter and collects every matching item. It is a mutable static, so every finder
     * instance shares it.
     */
    public static int singleResultMode = 0;

    /**
     * Passed to each VKontakteApiRequester that findMessages creates.
     */
    private final CaptchaRequester captchaRequester;

    /**
     * Only the first element is sent in the query. An empty list makes the query use a default
     * value from the string table instead.
     */
    private final List<String> sourceIds;

    public VKontakteApiMessageFinder(CaptchaRequester captchaRequester, List<String> sourceIds) {
        this.captchaRequester = captchaRequester;
        this.sourceIds = sourceIds;
    }

    @Override
    public void findMessages(PageReader reader, String query, String timePeriod, Date since, IOLogger logger, AppendMessagesCallback callback) throws IOException, InterruptedException {
        // A new requester is built for each call, so captcha handling goes through the reader of
        // that call.
        VKontakteApiRequester requester = new VKontakteApiRequester(reader, captchaRequester);
        // The method name and parameter names come from the decoded table. The raw query is quoted
        // before it is sent, and one parameter gets an empty value.
        VKontakteApiQuery apiQuery = new VKontakteApiQuery(strings[5])
                .putParam("", StringUtil.quote(query))
                .putParam(strings[3], "")
                .putParam(strings[1], sourceIds.isEmpty() ? strings[0] : sourceIds.get(0));
        // The iterator fetches pages with the requester and turns each response into a list of
        // MessageResult with a fresh parser. The last argument is passed through unchanged.
        VKontakteCursorResultIterator<MessageResult> resultIterator = new VKontakteCursorResultIterator<>(requester,
                apiQuery, new VKontakteSearchMessageParser(), 30);

        try {
            // A fresh extractor and a fresh ReadingKnownPage are made for each call, because the
            // extractor refuses a second extract and the page counter must start from zero.
            new LoggerVkMessageExtractor<MessageResult>(logger, new ReadingKnownPage())
                    .extract(resultIterator, new AppenderMessageCallBackConsumer(callback));
        } catch (RuntimeException rte) {
            // AppenderMessageCallBackConsumer wraps an InterruptedException from the callback in a
            // RuntimeException, because Consumer.accept cannot throw it. Unwrapping it here lets
            // callers see the interruption as the declared exception. Any other runtime failure is
            // rethrown as it is.
            Throwable cause = rte.getCause();
            if (cause instanceof InterruptedException) {
                throw (InterruptedException) cause;
            }
            throw rte;
        } catch (JSONException e) {
            throw new ParserBrokenException(e);
        }
    }

    @Override
    public String getStringKeyName() {
        // The key name is an entry of the decoded string table, so it exists only after the static
        // block has run.
        return strings[4];
    }

    private static final String[] strings;

    // Decodes the packed string table
    static {
        // Each packed source holds chunks, and each chunk is followed by one char that gives the
        // length of the next chunk. Every char of a chunk is XORed with a key picked by its
        // position modulo 7, then the result is interned and stored in order. The length of the
        // first chunk is the constant set below.
        String[] decoded = new String[6];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = 'G';
        int offset = -1;
        outer:
        while (true) {
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
                int currentStage = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                int end = charCount;
                char[] buffer = chars;
                int ready;
                // Both branches lead to the XOR pass. With more than one char, the end check fails
                // first and clears the flag.
                if (charCount <= 1) {
                    ready = 0;
                } else {
                    ready = 1;
                }
                while (true) {
                    if (ready != 0) {
                        if (end <= index) {
                            String value = new String(buffer).intern();
                            // Stage -1 handles the first packed source. When that source runs out,
                            // the code switches to the second source, and stage 0 handles the
                            // rest. Only after that are strings and APP_ACCESS_TOKEN assigned.
                            switch (currentStage) {
                                case 0:
                                    decoded[count++] = value;
                                    // The offset now lands on the length char after this chunk,
                                    // and the later offset++ steps past it to the start of the
                                    // next chunk.
                                    if ((offset += chunkLength) < packedLength) {
                                        chunkLength = packed.charAt(offset);
                                        break;
                                    }
                                    strings = decoded;
                                    APP_ACCESS_TOKEN = strings[2];
                                    break outer;
                                default:
                                    decoded[count++] = value;
                                    if ((offset += chunkLength) < packedLength) {
                                        chunkLength = packed.charAt(offset);
                                        continue outer;
                                    }
                                    packed = "";
                                    packedLength = ""
                                            .length();
                                    chunkLength = '\u0018';
                                    offset = -1;
                                    break;
                            }
                            offset++;
                            chunk = packed.substring(offset, offset + chunkLength);
                            stage = 0;
                            break;
                        }
                        ready = 0;
                        continue;
                    }
                    char[] target = buffer;
                    int position = index;
                    while (true) {
                        char ch = target[position];
                        int key;
                        // The key cycles through seven values, so chars 0 and 7 of a chunk share
                        // one key.
                        switch (index % 7) {
                            case 0:
                                key = 95;
                                break;
                            case 1:
                                key = 40;
                                break;
                            case 2:
                                key = 120;
                                break;
                            case 3:
                                key = 100;
                                break;
                            case 4:
                                key = 78;
                                break;
                            case 5:
                                key = 18;
                                break;
                            default:
                                key = 55;
                                break;
                        }
                        target[position] = (char) (ch ^ key);
                        index++;
                        // One char is XORed per pass. Control then goes back to the end check
                        // before the next char.
                        if (end != 0) {
                            ready = 1;
                            break;
                        }
                        target = buffer;
                        position = end;
                    }
                }
            }
        }
    }

    /**
     * Adapts AppendMessagesCallback to Consumer so the extractor can forward pages. The callback's
     * InterruptedException leaves as the cause of a RuntimeException, which findMessages unwraps.
     */
    public static class AppenderMessageCallBackConsumer implements Consumer<List<MessageResult>> {

        private final AppendMessagesCallback callback;

        public  AppenderMessageCallBackConsumer(final AppendMessagesCallback callback) {
            this.callback = callback;
        }

        @Override
        public void accept(List<MessageResult> messageResults) {
            try {
                this.callback.appendMessages(messageResults);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Adds per-page progress logging to SimpleVkMessageExtractor and can be used only once.
     * extract clears the logger in a finally block whether the run succeeds or fails, so any later
     * call fails at once with IllegalStateException.
     */
    public static class LoggerVkMessageExtractor<T> extends SimpleVkMessageExtractor<T> {

        private static final String notInitializedMessage;

        // Decodes the message used when the extractor is reused
        static {
            // Uses the same per-position XOR over seven keys as the outer table, but with its own
            // keys, and it produces a single string.
            char[] chars = "".toCharArray();
            int length = chars.length;
            int index = 0;
            int end = length;
            char[] buffer = chars;
            int decoded;
            if (length <= 1) {
                decoded = 0;
            } else {
                decoded = 1;
            }
            while (true) {
                if (decoded == 0) {
                    char[] target = buffer;
                    int position = index;
                    while (true) {
                        char ch = target[position];
                        int key;
                        switch (index % 7) {
                            case 0:
                                key = 28;
                                break;
                            case 1:
                                key = 112;
                                break;
                            case 2:
                                key = 83;
                                break;
                            case 3:
                                key = 122;
                                break;
                            case 4:
                                key = 66;
                                break;
                            case 5:
                                key = 32;
                                break;
                            default:
                                key = 119;
                                break;
                        }
                        target[position] = (char) (ch ^ key);
                        index++;
                        if (end != 0) {
                            break;
                        }
                        target = buffer;
                        position = end;
                    }
                    decoded = 1;
                    continue;
                }
                if (end <= index) {
                    notInitializedMessage = new String(buffer).intern();
                    break;
                }
                decoded = 0;
            }
        }

        private MessageProvider messageProvider;
        /**
         * Set to null after the first extract, and that null state is what marks the extractor as
         * used.
         */
        protected IOLogger logger;

        public LoggerVkMessageExtractor(final IOLogger logger, final MessageProvider messageProvider) {
            this.logger = logger;
            this.messageProvider = messageProvider;
        }

        @Override
        public void extract(final VKontakteApiResultIterator<T> iterator, final Consumer<List<T>> resultConsumer) throws IOException, InterruptedException, JSONException {
            if (logger == null) {
                throw new IllegalStateException(notInitializedMessage);
            }
            try {
                super.extract(iterator, resultConsumer);
            }
            finally {
                logger = null;
            }
        }

        @Override
        protected void beforeEachPage() {
            // Runs before every page, the first one included. With ReadingKnownPage, the first
            // page logs count 1, the second logs 2, and so on.
            logger.log(messageProvider.nextMessage());
        }
    }

    /**
     * Fetches pages until the iterator says none remain, calling the hook before each fetch.
     * Subclasses change only beforeEachPage.
     */
    public abstract static class SimpleVkMessageExtractor<T> {

        public void extract(final VKontakteApiResultIterator<T> iterator, final Consumer<List<T>> resultConsumer) throws IOException, InterruptedException, JSONException {
            while (true) {
                beforeEachPage();
                VKontakteApiResultIterator.SearchResults searchResults = iterator.getSearchResults();
                // The results of the last page are delivered too, because hasNext is checked only
                // after the hand-off.
                resultConsumer.accept(searchResults.getResults());
                // Checks for interruption between pages, after the current page has reached the
                // consumer.
                Util.checkInterrupted();
                if (!searchResults.hasNext()) {
                    return;
                }
            }
        }

        /**
         * The default hook does nothing.
         */
        protected void beforeEachPage() {
        }
    }

    /**
     * Returns the same unnumbered message on every call, unlike ReadingKnownPage.
     */
    public static class ReadingPage implements MessageProvider {

        @Override
        public String nextMessage() {
            return IOUtilMessages.READING_PAGE.getString();
        }
    }

    public static class ReadingKnownPage implements MessageProvider {

        /**
         * Starts at zero and is incremented before formatting, so the first message carries 1. An
         * instance keeps counting across calls.
         */
        private int pagesRead;

        @Override
        public String nextMessage() {
            pagesRead++;
            return IOUtilMessages.READING_KNOWN_PAGE.getString(pagesRead);
        }
    }

    /**
     * Supplies the text logged before each page. Implementations may keep state between calls.
     */
    public interface MessageProvider {
        String nextMessage();
    }

}
