/*
 * Drives a per-account embedded browser to work with LinkedIn: publishing a post, reading the
 * personal stream or the feed, deleting posts and comments, liking, reading profile info and
 * checking credentials. Each of these public operations first takes the account's browser from the
 * context manager and calls authenticate, which logs in through the context's tryAuth. It then
 * opens a page and clicks elements found by selectors held in the static string table. Reading
 * scrolls the page over and over, gathers article elements by id, and hands each new batch,
 * together with a second tab, to LinkedInMessageParser before passing the results to the callback.
 * Commenting, direct messages and sharing throw UnsupportedOperationException.
 */
package com.calnobex.socialmedia.io.socialservices.linkedin;

import com.calnobex.commons.io.browser.AuthBrowserContext;
import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.io.searchengine.AccountVerificationRequiredException;
import com.calnobex.commons.io.searchengine.ParserBrokenException;
import com.calnobex.commons.util.BinaryFile;
import com.calnobex.commons.util.StringUtil;
import com.calnobex.commons.util.Util;
import com.calnobex.socialmedia.io.data.IAccount;
import com.calnobex.socialmedia.io.data.IMessage;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.ServiceType;
import com.calnobex.socialmedia.io.data.enums.StreamType;
import com.calnobex.socialmedia.io.messagefinder.AppendMessagesCallback;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.AccountCredential;
import com.calnobex.socialmedia.io.socialservices.LikeApi;
import com.calnobex.socialmedia.io.socialservices.ShareApi;
import com.calnobex.socialmedia.io.socialservices.SocialApiAuthBrowserContextManager;
import com.calnobex.socialmedia.io.socialservices.exception.InsecurePasswordException;
import com.calnobex.socialmedia.io.socialservices.exception.InvalidCredentialsException;
import com.calnobex.socialmedia.io.socialservices.impl.SocialNetworkApiImp;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.InputElement;
import com.teamdev.jxbrowser.dom.Node;
import com.teamdev.jxbrowser.frame.EditorCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import jxbrowser.impl.JxBrowser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkedInApiBrowser extends SocialNetworkApiImp implements LikeApi, ShareApi {

    public static final int MAX_COMMENT_MESSAGE_LENGTH = 700;
    /**
     * Longest post text sendMessage keeps; longer text is cut on a word boundary before it is
     * typed into the page.
     */
    public static final int MAX_MESSAGE_LENGTH = 9000;

    private static final Logger logger;
    private final SocialApiAuthBrowserContextManager contextManager;
    /**
     * Selector, URL, attribute and log-text table filled by the static initializer; every use
     * indexes it by a fixed position, so the entries must stay in the order the decoder produces
     * them.
     */
    private static final String[] strings;

    // Decodes the string table: length-prefixed parts, each char XOR-ed with a 7-step key
    static {
        // Holds 54 entries; the highest index this class reads is 53.
        String[] decoded = new String[54];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        // Only the first part's length comes from this initial value; each later length is read
        // from the char that directly follows the previous part.
        char partLength = '\t';
        // Starting at -1 and incrementing first makes the first part begin at index 0; after each
        // part, offset lands on its length char, and the next increment steps past it.
        int offset = -1;
        boolean lastPart = false;
        while (true) {
            offset++;
            char[] chars = data.substring(offset, offset + partLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                // The key repeats every 7 positions, and the position is counted from the start of
                // each part, so every part restarts at key 103.
                switch (index % 7) {
                    case 0:
                        key = 103;
                        break;
                    case 1:
                        key = 80;
                        break;
                    case 2:
                        key = 81;
                        break;
                    case 3:
                        key = 39;
                        break;
                    case 4:
                        key = 81;
                        break;
                    case 5:
                        key = 20;
                        break;
                    default:
                        key = 89;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
            }
            // Interned, so equal decoded values share one instance.
            decoded[count++] = new String(chars).intern();
            offset += partLength;
            if (offset < dataLength) {
                partLength = data.charAt(offset);
                continue;
            }
            // The first time the data runs out, the loop switches to a second run with its own
            // starting length and restarts offset at -1; lastPart makes the second run's end stop
            // the loop.
            if (lastPart) {
                break;
            }
            data = "";
            dataLength = ""
                    .length();
            partLength = '*';
            offset = -1;
            lastPart = true;
        }
        strings = decoded;
        // The logger is set only after the table is complete.
        logger = LoggerFactory.getLogger(LinkedInApiBrowser.class);
    }

    /**
     * Registers as the LinkedIn service with a LinkedInMessageCreator; contextManager supplies the
     * per-account browser contexts used by every operation.
     */
    public LinkedInApiBrowser(SocialApiAuthBrowserContextManager contextManager, PageReader reader) {
        super(ServiceType.LINKED_IN, reader, new LinkedInMessageCreator());
        this.contextManager = contextManager;
    }

    @Override
    public MessageResult sendMessage(IAccount account, String text, String link, BinaryFile image, Date time) throws IOException, InterruptedException {
        // Posting uses the context's main browser, not a named tab.
        JxBrowser browser = contextManager.getContext(account).getBrowser();
        authenticate(browser, account);

        openUrl(browser, strings[49]);

        text = StringUtil.CutUtil.cutRightByWord(text, MAX_MESSAGE_LENGTH, true);

        // Copied into an effectively final variable so the lambdas below can capture the cut text.
        String finalText = text;
        // Clicks the second child of the matched section.
        browser.findElementByCssSelector(strings[53], section ->
                section.children().get(1).click());

        browser.findElementByClassName(strings[35], element -> element.innerText(finalText));

        // The three helper clicks must finish before the final click by class that submits.
        waitForLinkedInPostButton(browser);

        browser.findElementByClassName(strings[3], Node::click);

        // A fixed one-second pause, then up to 2000 ms of polling for the element whose attribute
        // carries the new post's id.
        Thread.sleep(1000);

        Element element = Util.waitForAndReturn(2000, () -> browser.getDocument().get().findElementByCssSelector(strings[12])
                .orElse(null));
        // Null means the wait ran out without a match, so the page is treated as not parseable.
        if(element == null) {
            throw new ParserBrokenException();
        }

        String postId = element.attributeValue(strings[27]);

        // The returned URL is the table prefix followed by the post id; the result is typed as a
        // post in the MY_MESSAGES stream.
        return createMessage(account, finalText, strings[15] + postId, MessageType.LINKED_IN_POST, StreamType.MY_MESSAGES);
    }

    /**
     * Clicks three elements in a fixed order, two found by class and one by CSS selector;
     * sendMessage relies on this order before its own submit click.
     */
    private void waitForLinkedInPostButton(JxBrowser browser) throws InterruptedException {
        browser.findElementByClassName(strings[32], Node::click);
        browser.findElementByCssSelector(strings[40], Node::click);
        browser.findElementByClassName(strings[33], Node::click);
    }

    /**
     * This and the next two overrides accept no work and throw UnsupportedOperationException to
     * every caller.
     */
    @Override
    public MessageResult addComment(IAccount account, IMessage message, String comment, BinaryFile attachedImage, Date date) throws IOException, InterruptedException {
        throw new UnsupportedOperationException();
    }

    @Override
    public MessageResult sendDirectMessage(IAccount account, IMessage message, String text, Date time) throws IOException, InterruptedException {
        throw new UnsupportedOperationException();
    }

    @Override
    public MessageResult shareMessage(IAccount account, IMessage message, String comment, Date time) throws IOException, InterruptedException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void readSocialMessages(IAccount account, StreamType type, Date startTime, Date endTime, AppendMessagesCallback messagesCallback) throws IOException, InterruptedException {

        // Each stream type reads in a tab named after the type, so the personal stream and the
        // feed keep separate pages.
        JxBrowser browser = contextManager.getContext(account).getTab(type.name());
        authenticate(browser, account);

        // Locks on the tab object, so callers holding the same tab instance read one at a time;
        // stream types other than the two cases read nothing.
        synchronized (browser) {
            switch (type) {
                case LINKED_IN_ME:
                    readStream(browser, type, messagesCallback, account);
                    break;
                case LINKED_IN_FEED:
                    readFeed(browser, type, messagesCallback, account);
                    break;
            }
        }
    }

    /**
     * Opens the base page and clicks two elements to switch the view, then reads with a helper tab
     * named from a prefix and the type; finally closes that tab even when reading throws.
     */
    private void readStream(JxBrowser browser, StreamType type, AppendMessagesCallback messagesCallback, IAccount account) throws InterruptedException, IOException {
        openUrl(browser, strings[49]);
        browser.findElementById(strings[36], Node::click);
        browser.findElementByCssSelector(strings[42], Node::click);
        AuthBrowserContext context = contextManager.getContext(account);

        JxBrowser tab = context.getTab(strings[50] + type);

        try {
            readMessages(browser, tab, account, type, strings[43], strings[46], messagesCallback);
        } finally {
            context.closeTab(strings[50] + type);
        }
    }

    /**
     * Same flow as readStream without the extra clicks, using a different tab prefix and different
     * article and loader selectors.
     */
    private void readFeed(JxBrowser browser, StreamType type, AppendMessagesCallback messagesCallback, IAccount account) throws InterruptedException, IOException {
        openUrl(browser, strings[49]);
        AuthBrowserContext context = contextManager.getContext(account);
        JxBrowser tab = context.getTab(strings[24] + type);
        try {

            readMessages(browser, tab, account, type, strings[47], strings[31], messagesCallback);

        } finally {
            context.closeTab(strings[24] + type);
        }
    }

    private void readMessages(JxBrowser browser, JxBrowser tab, IAccount account, StreamType type, String selector, String loaderSelector, AppendMessagesCallback messagesCallback) throws InterruptedException, IOException {
        // The page language is read from an attribute of the root element and passed on to the
        // parser.
        String pageLanguage = browser.getReadyDocument().documentElement().get().attributeValue(strings[8]);

        // Ids seen across all passes; this set both removes duplicates between passes and caps the
        // collection at 200.
        Set<String> idsSet = new HashSet<>();

        // Counts consecutive passes that added no new id.
        int readCount = 0;
        while (true) {
            scrollAndWait(browser, loaderSelector);

            List<Element> articles = findElements(browser, selector);

            Map<String, Element> insertMap = new HashMap<>();
            // Starts true and turns false as soon as any article adds a new id in this pass.
            boolean isDuplicatesReadDetected = true;
            for (Element article : articles) {
                // Articles without the required inner element are skipped, and so is every article
                // once 200 ids are stored.
                if (article.findElementByCssSelector(strings[52]).isPresent() && idsSet.size() < 200) {
                    String id = article.attributeValue(strings[5]);
                    if (idsSet.add(id)) {
                        insertMap.put(id, article);
                        isDuplicatesReadDetected = false;
                    }
                }
            }
            if (isDuplicatesReadDetected) {
                logger.debug(strings[9]);
                readCount++;
                Thread.sleep(200);
            } else {
                // Only the articles new in this pass are parsed, keyed by id, with the separate
                // tab passed to the parser.
                List<MessageResult> messages = LinkedInMessageParser.findMessages(tab, insertMap, pageLanguage);
                logger.debug(strings[44] + messages.size() + strings[1] + idsSet.size());
                for (MessageResult message : messages) {
                    // Each result is stamped with the reading account and the stream type before
                    // it reaches the callback.
                    message.setRecipientAccountId(account.getAccountId());
                    message.setStreamType(type);
                }
                messagesCallback.appendMessages(messages);
                // Any pass with new ids resets the idle count.
                readCount = 0;
            }
            // On exactly the third idle pass in a row, the view scrolls back one page and waits a
            // second, so the next scrollAndWait scrolls down from further up; example: passes 1 to
            // 3 are idle, the backward scroll runs once, and pass 4 scrolls to the end again.
            if (readCount == 3) {
                browser.executeCommand(EditorCommand.scrollPageBackward());
                Thread.sleep(1000);
            }


            // stop after 200 collected ids or more than 10 consecutive passes without new ones
            if (idsSet.size() >= 200 || readCount > 10) {
                return;
            }
        }
    }

    /**
     * Collects matches from the current document inside Util.waitForAndReturn with a 4000 ms
     * limit; with no document the lambda yields an empty list, and an empty final result is logged
     * at info and returned rather than thrown.
     */
    private List<Element> findElements(JxBrowser browser, String selector) throws IOException, InterruptedException {
        List<Element> elements = Util.waitForAndReturn(4000, () -> {
            List<Element> result = new ArrayList<>();

            browser.getDocument().ifPresent(document -> result.addAll(document.findElementsByCssSelector(selector)));

            return result;
        });

        if (elements.size() == 0) {
            logger.info(strings[38]);
        }
        return elements;
    }

    /**
     * Scrolls to the bottom, then waits while the loader element is present, checking at most 5
     * times 500 ms apart, so it stays under about 2.5 seconds plus the first 20 ms; the elapsed
     * time is logged at debug.
     */
    private void scrollAndWait(JxBrowser browser, String elementExistsSelector) throws InterruptedException {
        browser.scrollToEnd();
        Thread.sleep(20);
        int waitRetryCount = 0;
        logger.debug(strings[17]);
        long start = System.currentTimeMillis();
        while (waitRetryCount < 5 && browser.getDocument().get().findElementByCssSelector(elementExistsSelector).isPresent()) {
            {
                logger.debug(strings[13]);
                waitRetryCount++;
                Thread.sleep(500);
            }
        }

        long elapsedTime = System.currentTimeMillis() - start;
        logger.debug(strings[37] + elapsedTime);
    }

    @Override
    public void removeMessage(IAccount account, IMessage message, Date time) throws IOException, InterruptedException {
        // Navigates to the message URL only when the browser is not already there, then removes
        // posts and comments by different click sequences; other message types do nothing.
        JxBrowser browser = contextManager.getContext(account).getBrowser();
        authenticate(browser, account);

        openUrl(browser, message.getUrl());

        switch (message.getMessageType()) {
            case LINKED_IN_POST:
                deletePost(browser);
                return;
            case LINKED_IN_COMMENT:
                deleteComment(browser, message.getId());
        }
    }

    private void deleteComment(JxBrowser browser, String id) throws InterruptedException {
        // The table entry is a format string whose placeholder takes the comment id, scoping the
        // next two selectors to that comment.
        String commentSelector = String.format(strings[4], id);
        browser.findElementByCssSelector(commentSelector + strings[51], Node::click);

        browser.findElementByCssSelector(commentSelector + strings[30], Node::click);

        // The last click is found by class name alone, without the comment scope.
        browser.findElementByClassName(strings[2], Node::click);

    }

    /**
     * Three clicks by CSS selector in a fixed order on the currently open post page.
     */
    private void deletePost(JxBrowser browser) throws InterruptedException {
        browser.findElementByCssSelector(strings[7], Node::click);

        browser.findElementByCssSelector(strings[14], Node::click);

        browser.findElementByCssSelector(strings[16], Node::click);
    }

    @Override
    public AccountCredential checkCredentials(IAccount account, Date time) throws InterruptedException, IOException {
        JxBrowser browser = contextManager.getContext(account).getBrowser();
        authenticate(browser, account);
        return new AccountCredential(true);
    }

    @Override
    public Map<String, Object> getMyInfo(IAccount account, Date time) throws IOException, InterruptedException {
        JxBrowser browser = contextManager.getContext(account).getBrowser();
        authenticate(browser, account);
        openUrl(browser, strings[45]);

        browser.findElementById(strings[23], Node::click);

        // Clicks the first element that has the class.
        browser.findElementsByClassName(strings[28]).get(0).click();

        browser.findElementByClassName(strings[26]);

        // A fixed three-second wait before the profile document is parsed; the parser also
        // receives the current location.
        Thread.sleep(3000);

        LinkedInUserInfoParser infoParser = new LinkedInUserInfoParser(browser.getCurrentLocation());

        return infoParser.parseUserInfo(browser.getDocument().get());
    }

    @Override
    public void likeMessage(IAccount account, IMessage message, Date time) throws IOException, InterruptedException {
        JxBrowser browser = contextManager.getContext(account).getBrowser();
        authenticate(browser, account);
        // Unlike openUrl, this always reloads the message URL; a missing button after the
        // three-second wait means nothing is clicked and no error is raised.
        browser.loadBlocked(message.getUrl());

        Thread.sleep(3000);

        findLikeButton(browser).ifPresent(Node::click);
    }

    @Override
    public void dislikeMessage(IAccount account, IMessage message, Date time) throws IOException, InterruptedException {
        JxBrowser browser = contextManager.getContext(account).getBrowser();
        authenticate(browser, account);
        browser.loadBlocked(message.getUrl());

        Thread.sleep(3000);

        findDislikeButton(browser).ifPresent(Node::click);

    }

    /**
     * Tries the primary selector on the document element and falls back to a second selector only
     * when the first finds nothing.
     */
    private Optional<Element> findLikeButton(JxBrowser browser) {
        Optional<Element> likeButton = browser.getDocumentElement().get().findElementByCssSelector(strings[25]);
        if (!likeButton.isPresent()) {
            likeButton = browser.getDocumentElement().get().findElementByCssSelector(strings[22]);
        }
        return likeButton;
    }

    /**
     * Same primary-then-fallback lookup as findLikeButton, with the two dislike selectors.
     */
    private Optional<Element> findDislikeButton(JxBrowser browser) {
        Optional<Element> dislikeButton = browser.getDocumentElement().get().findElementByCssSelector(strings[41]);
        if (!dislikeButton.isPresent()) {
            dislikeButton = browser.getDocumentElement().get().findElementByCssSelector(strings[29]);
        }
        return dislikeButton;
    }

    private void authenticate(JxBrowser browser, IAccount account) throws InterruptedException, IOException {
        SocialApiAuthBrowserContextManager.SocialApiBrowserContext context =
                (SocialApiAuthBrowserContextManager.SocialApiBrowserContext) contextManager.getContext(account);
        // The login attempt runs under the context's tryAuth with a 10000 ms limit.
        context.tryAuth(10000, () -> {
            try {
                browser.loadBlocked(strings[6]);
                InputElement input = (InputElement) browser.findElementById(strings[19]);

                // When the field already holds the account's email and the navigation element has
                // a matching child, the session counts as logged in and nothing is submitted.
                if (input.value().equals(account.getEmail())) {
                    List<Element> nav = browser.findElementById(strings[20]).findElementsById(strings[34]);
                    if (!nav.isEmpty()) {
                        return true;
                    }
                }
                input.value(account.getLogin());
                ((InputElement) browser.findElementById(strings[18])).value(account.getPassword());
                browser.findElementById(strings[39]).click();
                // Fills the login and password fields, clicks submit, then lets checkLoginResult
                // turn any error page into an exception.
                checkLoginResult(browser);
                return true;
            } catch (Throwable thrown) {
                // Rethrows any Throwable, checked ones included, from inside the lambda unchanged.
                throw sneakyThrow(thrown);
            }
        });
    }

    /**
     * Runs three checks in order, each waiting up to 3000 ms, and the first match decides the
     * exception: verification required, then insecure password, then invalid credentials with the
     * page's error text logged; if no check matches, it returns normally.
     */
    private void checkLoginResult(JxBrowser browser) throws IOException, InterruptedException {
        Optional<Element> error = Util.waitForAndReturn(3000, () -> browser.getReadyDocument().findElementByClassName(strings[21]));
        if (error.isPresent()) {
            throw new AccountVerificationRequiredException();
        }

        error = Util.waitForAndReturn(3000, () -> browser.getDocument().get().findElementById(strings[48]));
        if (error.isPresent()) {
            throw new InsecurePasswordException();
        }

        error = Util.waitForAndReturn(3000, () -> browser.getDocument().get().findElementByCssSelector(strings[10]));
        if (error.isPresent()) {
            logger.error(strings[11] + error.get().innerText());
            throw new InvalidCredentialsException();
        }
    }

    /**
     * Compares by prefix, so a current location that starts with url followed by a path or query
     * skips the reload.
     */
    private void openUrl(JxBrowser browser, String url) throws InterruptedException {
        if (!browser.getCurrentLocation().startsWith(url)) {
            browser.loadBlocked(url);
        }
    }

    // Rethrows a checked exception from inside a lambda without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
