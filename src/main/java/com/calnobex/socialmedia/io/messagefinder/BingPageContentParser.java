package com.calnobex.socialmedia.io.messagefinder;

import com.calnobex.commons.io.searchengine.ParserBrokenException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.filters.AndFilter;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.tags.BulletList;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public abstract class BingPageContentParser implements PageContentParser {
    private static final String[] STRINGS = decodeStrings();

    private static final Pattern contentPattern = Pattern.compile(STRINGS[3],
            Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    private static final Pattern altContentPattern = Pattern.compile(STRINGS[4]);
    private static final Pattern excludePattern = Pattern.compile(STRINGS[1]);

    // decodes the obfuscated string table
    private static String[] decodeStrings() {
        String[] strings = new String[5];
        int count = decodeInto(strings, 0, "", '\u0006');
        decodeInto(strings, count, "", '3');
        return strings;
    }

    // data is a sequence of length-prefixed chunks, the first chunk's length is given separately
    private static int decodeInto(String[] target, int index, String data, int firstLength) {
        int position = 0;
        int length = firstLength;
        while (true) {
            char[] chars = data.substring(position, position + length).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ keyAt(k));
            }
            target[index++] = new String(chars).intern();
            position += length;
            if (position >= data.length()) {
                return index;
            }
            length = data.charAt(position++);
        }
    }

    private static int keyAt(int position) {
        switch (position % 7) {
            case 0:
                return 74;
            case 1:
                return 80;
            case 2:
                return 127;
            case 3:
                return 109;
            case 4:
                return 104;
            case 5:
                return 66;
            default:
                return 84;
        }
    }

    @Override
    public List<MessageResult> parsePage(String page) throws ParserBrokenException {
        List<MessageResult> result = new ArrayList<MessageResult>();
        String pageContent = extractContent(page);
        if (pageContent == null) {
            return result;
        }

        Parser parser = new Parser(new Lexer(pageContent));
        NodeList firstList = null;
        try {
            firstList =
                    parser.extractAllNodesThatMatch(new AndFilter(new NodeClassFilter(BulletList.class), new HasAttributeFilter(STRINGS[2], STRINGS[0])));
        } catch (ParserException e) {
            throw new ParserBrokenException(e);
        }

        if (firstList != null) {
            for (int i = 0; i < firstList.size(); i++) {
                NodeList messageList = ((Tag) firstList.elementAt(i)).getChildren();
                if (messageList.size() > 0) {
                    for (int j = 0; j < messageList.size(); j++) {
                        MessageResult messageResult = parseMessage((Tag) messageList.elementAt(j));

                        result.add(messageResult);

                    }
                }
            }

        }
        return result;
    }

    private String extractContent(String webPage) {
        if (excludePattern.matcher(webPage).find()) {
            return null;
        }

        Matcher foundContent = contentPattern.matcher(webPage);

        if (foundContent.find()) {
            return foundContent.group(1);
        } else {
            Matcher altMatcher = altContentPattern.matcher(webPage);
            if (altMatcher.find()) {
                return altMatcher.group(1);
            }

            return null;
        }
    }

    protected abstract MessageResult parseMessage(Tag messageTag);
}
