package rock.paper.scissors.download;

import java.util.TimeZone;

public abstract class TimeParseUtils {
    /** UTC time zone. */
    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /*
     * Parse an integer located between beginIndex and endIndex in src. Leading '0'
     * characters are ignored.
     */
    public static int parseIntRange(String src, int beginIndex, int endIndex) {
        // An empty range passes this check and returns 0. Example: ("x0042y", 1, 5) returns 42.
        if ((beginIndex < 0) || (endIndex > src.length()) || (beginIndex > endIndex)) {
            throw new NumberFormatException(src);
        }
        int i = beginIndex;
        int result = 0;
        int digit;

        if (i < endIndex) {
            digit = Character.digit(src.charAt(i++), 10);
            if (digit < 0) {
                throw new NumberFormatException("Invalid number: " + src.substring(beginIndex, endIndex));
            }
            // Digits are accumulated as a negative value. Signs and spaces are rejected as invalid
            // digits.
            result = -digit;
        }

        while (i < endIndex) {
            digit = Character.digit(src.charAt(i++), 10);
            if (digit < 0) {
                throw new NumberFormatException("Invalid number: " + src.substring(beginIndex, endIndex));
            }
            result *= 10;
            result -= digit;
        }

        return -result;
    }

    /*
     * Returns true if {@code ch} is at the {@code index} of {@code str}.
     */
    public static boolean charMatchesAt(String str, int index, char ch) {
        // An index past the end returns false instead of throwing.
        return (index < str.length()) && (str.charAt(index) == ch);
    }
}
