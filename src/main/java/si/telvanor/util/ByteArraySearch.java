package si.telvanor.util;

public class ByteArraySearch {
    /**
     * Searches for the first occurrence of <code>needle</code> in <code>haystack</code>
     * starting at <code>start</code> and ending (not including) at <code>end</code>.
     *
     * @param haystack The haystack to search.
     * @param needle   The bytes that are searched for.
     * @param start    The starting index in the haystack.
     * @param end      The ending index in the haystack.
     * @return The first <code>index (&gt;=start &amp;&amp; &lt;end)</code> at which
     * <code>needle</code> starts in <code>haystack</code>, or -1 if it is not found.
     */
    public static int indexOf(final byte[] haystack, final byte[] needle, int start, final int end) {
        if (haystack.length < needle.length) {
            return -1;
        }

        final int needleStart = 0;
        final int needleEnd = needle.length;

        // One past the last start index at which the needle still ends before end: end 10 and a
        // needle of 3 give 8, so the last candidate is 7, covering 7..9.
        final int searchEnd = end - (needleEnd - needleStart) + 1;

        // end must not exceed haystack.length, or the comparison reads past the array.
        if (start >= haystack.length || start > searchEnd) {
            return -1;
        }

        // An empty needle matches immediately at start.
        while (start < searchEnd) {
            boolean match = true;
            for (int i = 0; i < (needleEnd - needleStart); i++) {
                if (haystack[start + i] != needle[needleStart + i]) {
                    match = false;
                    break;
                }
            }

            if (match) {
                return start;
            }

            start++;
        }

        return -1;
    }
}
