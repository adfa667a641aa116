/*
 * Masks flagged text by running a set of loaded regex patterns over one string and marking every
 * UTF-16 position that any match covers. It then rebuilds the input code point by code point,
 * turning each contiguous marked run into a single configured replacement text. The input and the
 * scanned string are paired by code point index, so their code point counts are compared first.
 * Every result comes from ResultFactory with a status (200 pass, 206 replaced, 100 time out) and a
 * tag R_1 to R_6 naming the exit path.
 */
package com.netease.environment.textfilter;

import android.content.Context;

import com.netease.environment.patterns.PatternLoader;
import com.netease.environment.utils.Log2;
import com.netease.environment.utils.ResultFactory;
import com.netease.environment.utils.TextNormalizer;
import com.netease.environment.regex.Matcher;
import com.netease.environment.regex.Pattern;
import com.netease.environment.settings.ExceptionReporter;
import com.netease.environment.settings.SettingsStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WordReplacer {


    private static final String TAG = "OIIO0OO";

    /**
     * The input is the text that is returned, masked if needed. The output is the text the
     * patterns scan. The keys of all patterns that matched are returned with a 206 result.
     */
    public static String replaceWords(Context context, String input, String output) {
        String source1 = null;
        // The normalized copy is used only for the length check; the rebuild below still reads the
        // original input.
        if (SettingsStore.isUnEnabled()) source1 = TextNormalizer.normalize(input);
        else source1 = input;
        // Counting code points rather than chars makes a surrogate pair count once. On a mismatch
        // the whole result is the replacement text with an empty key list.
        int sourceLength = Character.codePointCount(source1, 0, source1.length());
        int formatLength = Character.codePointCount(output, 0, output.length());
        if (sourceLength != formatLength) {
            Log2.debug(TAG,"source length:" + sourceLength + " format length:" + formatLength);
            return ResultFactory.build(206, SettingsStore.getReplacementText(), new ArrayList<String>(), "R_1");
        }
        try {
            Log2.debug(TAG,"replace words fast mode");
            // Thread.interrupted clears the flag, so only the first poll that sees an interrupt
            // returns early.
            if (Thread.interrupted()) {
                return ResultFactory.build(100, "time out", "-1", "R_6");
            }
            Map<String, Pattern> patternMap = PatternLoader.loadPatterns(context);
            int outputLength = output.length();
            // Indexed by char offset in output, the same unit as matcher start and end; 1 marks a
            // covered char.
            int[] vector = new int[outputLength];
            List<String> malicious = new ArrayList<String>();
            for (Map.Entry<String, Pattern> patternEntry : patternMap.entrySet()) {
                boolean flag = false;
                String key = "";
                try {
                    key = patternEntry.getKey();
                    Pattern pattern = patternEntry.getValue();
                    // Outside debug mode matches are pulled one at a time with find; in debug mode
                    // the pattern hands back all its matchers as a list.
                    if (!SettingsStore.isDebugMode()) {
                        Matcher matcher = pattern.matcher(output);
                        while (matcher.find()) {
                            int start = matcher.start();
                            int end = matcher.end();
                            String group = matcher.group();
                            Log2.debug(TAG, "jdk the regex " + key + " matches " + group + " at " + start + " to " + end);
                            // A match that is empty or out of range marks nothing, but it still
                            // sets the flag, so its key is still reported.
                            if (start >= 0 && end > start && outputLength >= end) {
                                for(; start < end; start++) {
                                    vector[start] = 1;
                                }
                            }
                            // Polled after every match, so an interrupt in the middle of a scan
                            // discards the partial marks.
                            if (Thread.interrupted()) {
                                return ResultFactory.build(100, "time out", "-1", "R_2");
                            }
                            flag = true;
                        }
                    } else {
                        List<Matcher> matchers = pattern.matchers(output);
                        if (matchers != null && matchers.size() > 0) {
                            for (Matcher matcher : matchers) {
                                int start = matcher.start();
                                int end = matcher.end();
                                String group = matcher.group();
                                Log2.debug(TAG, "pcre the regex " + key + " matches " + group + " at " + start + " to " + end);
                                if (start >= 0 && end > start && outputLength >= end) {
                                    for(; start < end; start++) {
                                        vector[start] = 1;
                                    }
                                }
                                if (Thread.interrupted()) {
                                    return ResultFactory.build(100, "time out", "-1", "R_2");
                                }
                                flag = true;
                            }
                        }
                    }
                    // Each key is added at most once, however many times its pattern matched.
                    if (flag) {
                        malicious.add(key);
                    }
                } catch (Exception ex) {
                    Log2.error(TAG, "exception when run in replace words, pattern key: " + key + " content: " + output + " and exception:" + ex);
                }
            }
            StringBuilder outputAfterProcess = new StringBuilder();
            int[] differences = new int[formatLength];
            char[] cs = input.toCharArray();
            // Separate char offsets into output and input, since the same code point index can sit
            // at different char offsets in the two strings.
            int indexUTF16 = 0;
            int indexUTF32 = 0;
            int previousDifference = 0;
            // Rebuild the input code point by code point; each run of matched code points becomes a single replacement text
            for (int codePointIndex = 0; codePointIndex < formatLength; codePointIndex++) {
                int codepointUTF16 = Character.codePointAt(output, indexUTF16);
                int length_codepointUTF16 = Character.charCount(codepointUTF16);
                // Only the first char of the code point is checked, so a surrogate pair counts as
                // matched only when its high surrogate was covered.
                if (vector[indexUTF16] == 1) {
                    if (codepointUTF16 == (Character.codePointAt(output, indexUTF16))){
                        differences[codePointIndex] = 1;
                    }
                }
                indexUTF16 += length_codepointUTF16;

                int codepointUTF32 = Character.codePointAt(input, indexUTF32);
                int length_codepointUTF32 = Character.charCount(codepointUTF32);
                // For input "abXYc" with "XY" marked, the flags are 0,0,1,1,0. The replacement is
                // appended only at the 0-to-1 step, so with "*" the result is "ab*c".
                if (differences[codePointIndex] == 1) {
                    if (previousDifference == 0) {
                        outputAfterProcess.append(SettingsStore.getReplacementText());
                    }
                } else {
                    outputAfterProcess.append(String.valueOf(Arrays.copyOfRange(cs, indexUTF32, indexUTF32 + length_codepointUTF32)));
                }
                indexUTF32 += length_codepointUTF32;
                previousDifference = differences[codePointIndex];
            }
            String processedOutput = outputAfterProcess.toString();
            // When no code point was marked, the rebuilt text equals the input and the pass branch
            // is taken.
            if (!input.equals(processedOutput)) {
                return ResultFactory.build(206, processedOutput, malicious, "R_3");
            }
            return ResultFactory.build(200, "pass", "-1", "R_4");
        } catch (Exception ex) {
            ExceptionReporter.report(ex, "fast");
            Log2.error(TAG, "exception when run in replace words fast mode，exception:" + ex.toString());
            return ResultFactory.build(ex, "R_5");
        }
    }
}
