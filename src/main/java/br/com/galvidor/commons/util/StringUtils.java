/*
 * String helpers for null-tolerant emptiness checks, trimming, character filtering, suffix
 * extraction and CDATA stripping. The snapshot methods share validateArgsAndGetMatcher, which
 * compiles the target as a case-insensitive regex. They share takeSnap, which widens each match by
 * a surrounding count clamped to the string bounds and marks cut ends with "...". Most helpers
 * return a new string. Some treat null as empty, while others throw IllegalArgumentException
 * through Validate.
 */
package br.com.galvidor.commons.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 *         String helpers.
 * 
 */
public final class StringUtils {

    public static final String BLANK = " ";

    public static final String EMPTY = "";

    private static final String THREE_POINTS = "...";

    private StringUtils() {
    }

    /**
     * Only null or length zero count as empty, so a single space " " is not empty.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * Returns the part of s starting at the first occurrence of from.
     * 
     * @param s
     * @param from
     * @return s itself when from is empty, empty when from isn't found
     */
    public static String remainFrom(String s, String from) {
        Validate.notNull(s, "string cannot be null");
        if (isEmpty(from)) {
            return s;
        }
        // Because contains has already confirmed a match, the scan below always sets this before
        // it runs out of start positions.
        boolean found = false;

        if (s.contains(from)) {
            char[] sourceLetters = new char[s.length()];
            s.getChars(0, s.length(), sourceLetters, 0);

            char[] fromLetters = new char[from.length()];
            from.getChars(0, from.length(), fromLetters, 0);

            // iterate through source chars's
            for (int keepIndex = 0; keepIndex < sourceLetters.length; keepIndex++) {

                int matchingLetters = 0;
                int currentIndex = keepIndex;

                // iterate through from chars
                for (int fromIndex = 0; fromIndex < fromLetters.length; fromIndex++) {
                    // The bounds check stops a partial match at the end of s, as with from "cd"
                    // against a final "c".
                    if ((currentIndex < s.length()) && (sourceLetters[currentIndex] == fromLetters[fromIndex])) {
                        currentIndex += 1;
                        matchingLetters += 1;
                    } else {
                        break;
                    }

                    // all chars of from matched starting at keepIndex
                    if (matchingLetters == from.length()) {
                        found = true;
                        // currentIndex minus matchingLetters is the start of the match, which
                        // equals the current keepIndex.
                        keepIndex = currentIndex - matchingLetters;
                        break;
                    }
                }

                if (found) {
                    s = s.substring(keepIndex, s.length());
                    return s;
                }
            }
            // Reached only if the character scan disagreed with contains.
            throw new AssertionError("#remainFrom could not reach this point");
        } else {
            // If from does not occur at all, the result is empty, e.g. remainFrom("abc", "x")
            // gives "".
            return EMPTY;
        }

    }

    public static String trim(String string) {
        // Null becomes EMPTY. Otherwise characters up to U+0020 are removed from both ends, so "
        // ab \n" becomes "ab".
        return string == null ? EMPTY : new StringBuilder(new StringBuilder(string.trim()).reverse().toString().trim())
                .reverse().toString();
    }

    /**
     * Removes all whitespace characters.
     * 
     * @param string
     * @return
     */
    public static String stripWhitespace(String string) {
        Validate.notNull(string, "string cannot be null");
        char[] chars = string.toCharArray();
        StringBuilder builder = new StringBuilder();
        for (char c : chars) {
            // Character.isWhitespace counts tabs and newlines but not the non-breaking space
            // U+00A0, which is kept.
            if (!Character.isWhitespace(c)) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Obtains a string with only letters
     * 
     * @param s
     * @return
     */
    public static String letters(String s) {
        if (s == null) {
            return EMPTY;
        }

        // The buffer is sized to the input as an upper bound, and j counts the letters kept; "a1é
        // B" keeps only "aB", because just ASCII letters pass.
        char[] chars = new char[s.length()];

        int j = 0;
        for (char c : s.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                chars[j++] = c;
            }
        }

        // Copies the first j characters so the result has no unused trailing slots.
        char[] realResult = new char[j];
        for (int i = 0; i < j; i++) {
            realResult[i] = chars[i];
        }
        return new String(realResult);
    }

    public static List<String> snapshots(String string, String target, int surrounding) {
        Matcher matcher = validateArgsAndGetMatcher(string, target, surrounding);
        List<String> result = new ArrayList<String>();
        // find resumes after the previous match, so matches never overlap, though their
        // surrounding windows may.
        while (matcher.find()) {
            result.add(takeSnap(string, surrounding, matcher));
        }
        return result;
    }

    /**
     * Return the first match.
     * 
     * @param string
     * @param target
     * @param surrounding
     * @return
     */
    public static String snapshot(String string, String target, int surrounding) {
        Matcher matcher = validateArgsAndGetMatcher(string, target, surrounding);
        String result = EMPTY;
        // No match leaves the result as EMPTY.
        if (matcher.find()) {
            result = takeSnap(string, surrounding, matcher);
        }
        return result;
    }

    private static Matcher validateArgsAndGetMatcher(String string, String target, int surrounding) {
        Validate.notEmpty(string, "string cannot be empty");
        Validate.notEmpty(target, "target cannot be empty");
        // Zero is allowed and yields only the matched text, with "..." on each side that was cut.
        Validate.isTrue(surrounding >= 0, "surrounding must be greater than 0 and currently it's", surrounding);
        // The target is a regex, so "." matches any character, and an invalid pattern throws
        // PatternSyntaxException.
        Pattern pattern = Pattern.compile(target, Pattern.CASE_INSENSITIVE);
        return pattern.matcher(string);
    }

    private static String takeSnap(String string, int surrounding, Matcher matcher) {
        // For "hello world", target "o w" and surrounding 2, the match spans 4 to 7. The window
        // becomes 2 to 9, giving "...llo wor...".
        int matcherStart = matcherStart(matcher.start(), surrounding);
        int matcherEnd = matcherEnd(string, matcher.end(), surrounding);
        StringBuilder snapBuilder = new StringBuilder();
        if (matcherStart > 0) {
            snapBuilder.append(THREE_POINTS);
        }
        snapBuilder.append(string.substring(matcherStart, matcherEnd));
        if (matcherEnd < string.length()) {
            snapBuilder.append(THREE_POINTS);
        }
        return snapBuilder.toString();
    }

    private static int matcherStart(int matcherStart, int surrounding) {
        int probablyStart = matcherStart - surrounding;
        // Clamps at 0 so a match near the start does not produce a negative index.
        if (probablyStart < 0) {
            probablyStart = 0;
        }
        return probablyStart;
    }

    private static int matcherEnd(String from, int matcherEnd, int surrounding) {
        int probablyEnd = matcherEnd + surrounding;
        // Clamps at the length so substring stays in bounds near the end.
        if (probablyEnd > from.length()) {
            probablyEnd = from.length();
        }
        return probablyEnd;
    }

    /**
     * With no arguments the loop does nothing and the result is false.
     */
    public static boolean isAnyEmpty(String... strings) {
        for (String str : strings) {
            if (isEmpty(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strips CDATA tag from string.
     * This method will not mutate string argument but returns a new
     * string without tag.
     * 
     * @param string
     * @return string without tag if exists or the trimmed string if not
     */
    public static String stripCDATA(String string) {
        // The string is trimmed before the prefix test, and a null argument throws
        // NullPointerException. Text before the tag, as in "a<![CDATA[x]]>", means nothing is
        // stripped.
        String stringWithoutTag = string.trim();
        if (stringWithoutTag.startsWith("<![CDATA[")) {
            stringWithoutTag = stringWithoutTag.substring("<![CDATA[".length());
            int i = stringWithoutTag.indexOf("]]>");
            if (i == -1) {
                throw new IllegalStateException("argument starts with <![CDATA[ but cannot find pairing ]]&gt;");
            }
            // Text after the first "]]>" is dropped, so " <![CDATA[x]]>tail " gives "x".
            stringWithoutTag = stringWithoutTag.substring(0, i);
        }
        return stringWithoutTag;
    }
}
