/*
 * Cleans HTML-like markup out of message snippets, using a 36-slot table of regex fragments and
 * tag names that is decoded once when the class loads. Both public entry points first run
 * normalizeWhitespace, which turns separators and one tag into spaces, strips anything matching
 * markupPattern and collapses spacing. removeNotLineBrakeTags then drops a long list of formatting
 * elements without leaving gaps. removeLineBreakTags instead replaces three elements with spaces
 * so that the text on either side stays apart, and it raises the shared
 * DataConvertUtils.lookupFlag when MessageResult.debugFlag is set.
 */
package com.calnobex.socialmedia.io.utils;

import com.calnobex.socialmedia.io.messagefinder.MessageResult;

import java.util.regex.Pattern;

public class SnippetUtil {
    private static final String[] patterns;
    private static final Pattern markupPattern;

    static {
        // XOR-decode length-prefixed chunks of two stored strings with a 7-byte rotating key
        int index1 = 0;
        String[] strings1 = new String[36];
        String crypted = "";
        int cryptedLength = crypted.length();
        int chunkLength = 7;
        int index = -1;
        boolean secondPart = false;
        // The table is decoded from two stored strings in turn: the first starts with a
        // 7-character chunk and the second with a 6-character chunk. In both, the character after
        // each chunk gives the next chunk's length, and the decoded strings fill strings1 in order
        // across both.
        while (true) {
            index++;
            char[] charArray = crypted.substring(index, index + chunkLength).toCharArray();
            for (int i = 0; i < charArray.length; i++) {
                int key;
                switch (i % 7) {
                    case 0:
                        key = 55;
                        break;
                    case 1:
                        key = 13;
                        break;
                    case 2:
                        key = 51;
                        break;
                    case 3:
                        key = 114;
                        break;
                    case 4:
                        key = 48;
                        break;
                    case 5:
                        key = 88;
                        break;
                    default:
                        key = 31;
                        break;
                }
                charArray[i] = (char) (charArray[i] ^ key);
            }
            strings1[index1++] = new String(charArray).intern();

            index = index + chunkLength;
            if (index < cryptedLength) {
                chunkLength = crypted.charAt(index);
            } else if (!secondPart) {
                secondPart = true;
                crypted = "";
                cryptedLength = crypted.length();
                chunkLength = 6;
                index = -1;
            } else {
                break;
            }
        }
        patterns = strings1;
        // Compiled only after the table is complete, because it needs patterns[2]; DOTALL lets one
        // match span line breaks.
        markupPattern = Pattern.compile(patterns[2], Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    private SnippetUtil() {
    }

    public static String removeNotLineBrakeTags(String data) {
        String normalized = normalizeWhitespace(data);
        String withoutFormatting = removeFormattingTags(normalized);
        return normalizeSpaces(withoutFormatting);
    }

    private static String removeFormattingTags(String text) {
        // The calls run innermost first, so patterns[9] is removed first and patterns[16] last,
        // with each removal working on the previous result.
        return removeElement(removeElement(removeElement(removeElement(removeElement(removeElement(removeElement(removeElement(removeElement(removeElement(removeElement(removeElement(removeElement(removeElement(removeElement(removeElement(removeElement(removeElement(removeElement(removeElement(removeElement(removeElement(text, patterns[9]), ""), ""), ""), patterns[31]), patterns[17]), patterns[12]), patterns[32]), patterns[13]), patterns[4]), patterns[6]), patterns[15]), patterns[25]), patterns[27]), patterns[29]), patterns[30]), patterns[10]), patterns[28]), patterns[11]), patterns[20]), patterns[8]), patterns[16]);
    }

    private static String removeElement(String text, String tagName) {
        return removeElementTags(text, tagName, false);
    }

    public static String removeLineBreakTags(String data) {
        int flag = DataConvertUtils.lookupFlag;
        String normalized = normalizeWhitespace(data);
        String firstTagsRemoved = removeElementTags(normalized, patterns[19], true);
        String secondTagsRemoved = removeElementTags(firstTagsRemoved, patterns[5], true);
        String result = removeElementTags(secondTagsRemoved, patterns[1], true);
        // Raising lookupFlag changes later calls in EncodedMethodParameters,
        // EncodedStringPostParameters and MultipartPostDataFixed, whose loops then stop after
        // their first element.
        if (MessageResult.debugFlag) {
            flag++;
            DataConvertUtils.lookupFlag = flag;
        }
        return result;
    }

    private static String normalizeWhitespace(String text) {
        String processed = text;
        processed = replaceSeparators(processed, patterns[14]);
        processed = replaceSeparators(processed, patterns[21]);
        processed = replaceSeparators(processed, patterns[3]);
        processed = replaceSeparators(processed, patterns[22]);
        processed = replaceSeparators(processed, patterns[34]);
        processed = replaceSeparators(processed, patterns[23]);
        processed = replaceTagWithSpace(processed, patterns[33]);
        processed = stripMarkup(processed);
        return normalizeSpaces(processed);
    }

    /**
     * Builds separator + patterns[26] + separator and compiles it on every call. Each match
     * becomes one space, and the caller's closing normalizeSpaces collapses any runs of spaces.
     */
    private static String replaceSeparators(String text, String separator) {
        String regex = "" + separator + patterns[26] + separator + "";
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).replaceAll(" ");
    }

    private static String removeElementTags(String text, String tagName, boolean multiline) {
        // Opening tags, built as '<' + tagName + patterns[35], are always removed. Closing matches
        // become ' ' when multiline is true, which keeps the words around them apart, or '' when
        // it is false.
        String contentRemoved = Pattern.compile('<' + tagName + patterns[35], Pattern.CASE_INSENSITIVE).matcher(text).replaceAll("");
        return Pattern.compile(patterns[7] + tagName + '>', Pattern.CASE_INSENSITIVE).matcher(contentRemoved).replaceAll(multiline ? " " : "");
    }

    private static String replaceTagWithSpace(String text, String tagName) {
        String regex = "" + tagName + patterns[18];
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(text).replaceAll(" ");
    }

    private static String stripMarkup(String input) {
        return markupPattern.matcher(input).replaceAll("");
    }

    /**
     * String.replaceAll treats patterns[24] as a replacement string, so any $ or backslash in it
     * refers to groups or escapes.
     */
    private static String normalizeSpaces(String input) {
        return input.replaceAll(patterns[0], patterns[24]);
    }
}
