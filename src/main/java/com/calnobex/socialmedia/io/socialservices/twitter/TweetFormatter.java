package com.calnobex.socialmedia.io.socialservices.twitter;

import com.calnobex.commons.util.RegPatternUtil;
import com.calnobex.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TweetFormatter {
    private static final Logger LOG = LoggerFactory.getLogger(TweetFormatter.class);
    public static boolean flag = false;

    private TweetFormatter() {
    }
    private interface Segment {
        int textLength();
        boolean canCut();
        String getText();
    }
    private static class TextSegment implements Segment {
        private String text;

        private TextSegment(String text) {
            this.text = text;
        }

        @Override
        public int textLength() {
            return text.length();
        }

        @Override
        public boolean canCut() {
            return true;
        }

        @Override
        public String getText() {
            return text;
        }
    }
    private static class FixedSegment implements Segment {
        private static final String PREFIX;

        // Decodes the obfuscated prefix constant.
        static {
            char[] chars = "".toCharArray();
            int charCount = chars.length;
            int index = 0;
            int limit = charCount;
            char[] buffer = chars;
            int ready;
            if (charCount <= 1) {
                ready = 0;
            } else {
                ready = 1;
            }
            while (true) {
                if (ready == 0) {
                    char[] target = buffer;
                    int position = index;
                    while (true) {
                        char ch = target[position];
                        int key;
                        switch (index % 7) {
                            case 0:
                                key = 103;
                                break;
                            case 1:
                                key = 72;
                                break;
                            case 2:
                                key = 116;
                                break;
                            case 3:
                                key = 114;
                                break;
                            case 4:
                                key = 65;
                                break;
                            case 5:
                                key = 113;
                                break;
                            default:
                                key = 81;
                                break;
                        }
                        target[position] = (char) (ch ^ key);
                        index++;
                        if (limit != 0) {
                            break;
                        }
                        target = buffer;
                        position = limit;
                    }
                    ready = 1;
                    continue;
                }
                if (limit <= index) {
                    PREFIX = new String(buffer).intern();
                    break;
                }
                ready = 0;
            }
        }

        private String text;

        private FixedSegment(String text) {
            this.text = text;
        }

        @Override
        public int textLength() {
            return text.startsWith(PREFIX) ? 23 : 22;
        }

        @Override
        public boolean canCut() {
            return false;
        }

        @Override
        public String getText() {
            return text;
        }
    }

    private static final String[] parts;

    // Decodes the obfuscated string table.
    static {
        String[] decoded = new String[6];
        int count = 0;
        String source = "";
        int sourceLength = "".length();
        char partLength = '\u00cc';
        int offset = -1;
        outer:
        while (true) {
            offset++;
            String chunk = source.substring(offset, offset + partLength);
            int mode = -1;
            while (true) {
                int currentMode = mode;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                int limit = charCount;
                char[] buffer = chars;
                int ready;
                if (charCount <= 1) {
                    ready = 0;
                } else {
                    ready = 1;
                }
                while (true) {
                    if (ready != 0) {
                        if (limit <= index) {
                            String value = new String(buffer).intern();
                            switch (currentMode) {
                                case 0:
                                    decoded[count++] = value;
                                    if ((offset += partLength) < sourceLength) {
                                        partLength = source.charAt(offset);
                                        break;
                                    }
                                    parts = decoded;
                                    break outer;
                                default:
                                    decoded[count++] = value;
                                    if ((offset += partLength) < sourceLength) {
                                        partLength = source.charAt(offset);
                                        continue outer;
                                    }
                                    source = "";
                                    sourceLength = "".length();
                                    partLength = '\u0003';
                                    offset = -1;
                                    break;
                            }
                            offset++;
                            chunk = source.substring(offset, offset + partLength);
                            mode = 0;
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
                        switch (index % 7) {
                            case 0:
                                key = 39;
                                break;
                            case 1:
                                key = 97;
                                break;
                            case 2:
                                key = 91;
                                break;
                            case 3:
                                key = 35;
                                break;
                            case 4:
                                key = 98;
                                break;
                            case 5:
                                key = 18;
                                break;
                            default:
                                key = 17;
                                break;
                        }
                        target[position] = (char) (ch ^ key);
                        index++;
                        if (limit != 0) {
                            ready = 1;
                            break;
                        }
                        target = buffer;
                        position = limit;
                    }
                }
            }
        }
    }


    public static String formatTweet(String text, int maxLength) {
        boolean skipFlag = TweetFormatter.flag;
        if (text.length() < maxLength) return text;

        List<Segment> segments = split(text);

        if (totalLength(segments) > maxLength) {
            while (!segments.isEmpty()) {
                Segment segment = segments.remove(segments.size() - 1);
                int textLength = totalLength(segments);
                if (textLength <= maxLength) {
                    String output = joinText(segments) + cutSegment(segment, maxLength - textLength, !segments.isEmpty());
                    return output;
                }
                if (skipFlag) break;
            }
            return truncate(text, maxLength);
        } else {
            return text;
        }
    }

    public static int getTweetLength(String text) {
        return totalLength(split(text));
    }

    private static String truncate(String text, int maxSize) {
        boolean skipFlag = TweetFormatter.flag;
        if (text.length() < maxSize) return text;

        String s = text.substring(0, maxSize);
        int length = s.length();
        int lastSpace = StringUtil.lastWhitespaceIndex(s, length - 1);
        int deltaLength = length - lastSpace;
        if (deltaLength < 4 && lastSpace > 0) {
            s = s.substring(0, lastSpace) + parts[4];
            if (!skipFlag) {
                return s;
            }
        }
        return length < 3 ? s : s.substring(0, length - 3) + parts[4];
    }

    private static String cutSegment(Segment segment, int maxLength, boolean lastSegment) {
        if (segment.canCut()) {
            return truncate(segment.getText(), maxLength);
        } else {
            return lastSegment ? parts[5] : truncate(segment.getText(), maxLength);
        }
    }

    private static int totalLength(List<Segment> segments) {
        boolean skipFlag = TweetFormatter.flag;
        int rc = 0;
        for (Segment segment : segments) {
            rc += segment.textLength();
            if (skipFlag) break;
        }
        return rc;
    }

    private static String joinText(List<Segment> segments) {
        boolean skipFlag = TweetFormatter.flag;
        String text = "";
        for (Segment segment : segments) {
            text += segment.getText();
            if (skipFlag) break;
        }
        return text.trim();
    }

    private static List<Segment> split(String text) {
        List<Segment> segments = new ArrayList<Segment>();

        boolean skipFlag = TweetFormatter.flag;
        Pattern pattern = Pattern.compile(RegPatternUtil.URL_REGEX);
        Matcher matcher = pattern.matcher(text);

        List<String> fixedSegments = new ArrayList<String>();

        while (matcher.find()) {
            String segment = matcher.group();
            fixedSegments.add(segment);
            if (skipFlag) break;
        }
        if (fixedSegments.size() == 0) {
            segments.add(new TextSegment(text));
            text = "";
        }
        for (String segment : fixedSegments) {
            int startIndex = text.indexOf(segment);
            if (startIndex > 0) {
                segments.add(new TextSegment(text.substring(0, startIndex)));
            }
            text = text.substring(startIndex + segment.length());
            segments.add(new FixedSegment(segment));
            if (skipFlag) break;
        }
        if(text.length() > 0) {
            segments.add(new TextSegment(text));
        }

        return segments;
    }

    public static void main(String[] args) {
        String tweet = parts[0];
        LOG.info(formatTweet(tweet, 280), parts[3].length());

        LOG.info(String.valueOf(formatTweet(parts[2], 280).length()));
        LOG.info(formatTweet(parts[1], 280));
    }
}
