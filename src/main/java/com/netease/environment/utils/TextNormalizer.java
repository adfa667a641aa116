/*
 * Walks the input one code point at a time, applies NFKC to each alone and lower-cases the
 * outcome. A surrogate pair counts as one step, and the output has exactly as many code points as
 * the input.
 */
package com.netease.environment.utils;

import java.text.Normalizer;

/**
 * Folds look-alike characters before the patterns run: compatibility forms (full-width letters and
 * digits, circled or styled characters) become their plain form and letters become lower case.
 * Each code point maps to exactly one code point, so positions in the result line up with the
 * input, as WordReplacer requires.
 */
public class TextNormalizer {

    public static String normalize(String input) {
        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); ) {
            int cp = input.codePointAt(i);
            String one = new String(Character.toChars(cp));
            // Normalizing each code point alone keeps neighbours from composing with one another,
            // as a whole-string NFKC would.
            String folded = Normalizer.normalize(one, Normalizer.Form.NFKC);
            // A code point whose plain form is several code points (a ligature, "½") is kept as it is.
            int mapped = folded.codePointCount(0, folded.length()) == 1 ? folded.codePointAt(0) : cp;
            // Full-width "Ａ" folds to "A" and then lower-cases to "a"; toLowerCase(int) maps one
            // code point to one.
            sb.appendCodePoint(Character.toLowerCase(mapped));
            i += Character.charCount(cp);
        }
        return sb.toString();
    }
}
