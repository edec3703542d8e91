/*
 * Substring-presence test with an optional case-insensitive mode. The case-sensitive path uses
 * indexOf. The case-insensitive path tries every start offset from 0 up to text.length() with
 * regionMatches and stops at the first match.
 */
package unnamed;

public abstract class StringSearch extends StringFunctions {
    public static boolean containsIgnoreCase(String text, String pattern, boolean ignoreCase) {
        int index;
        if (!ignoreCase) {
            index = text.indexOf(pattern, 0);
        } else {
            // The scan runs 0..length inclusive; with step 1, last equals that length.
            IntProgression progression = new IntProgression(0, text.length(), 1);
            int first = progression.first;
            int last = progression.last;
            int step = progression.step;
            index = -1;
            if ((step > 0 && first <= last) || (step < 0 && last <= first)) {
                while (true) {
                    // regionMatches returns false instead of throwing when pattern would run past
                    // text's end. E.g. text "Torch", pattern "RCH" matches at offset 2.
                    if (pattern.regionMatches(ignoreCase, 0, text, first, pattern.length())) {
                        index = first;
                        break;
                    }
                    if (first == last) {
                        break;
                    }
                    first += step;
                }
            }
        }
        return index >= 0;
    }
}
