/*
 * Wraps java.util.regex behind the library's own Pattern and Matcher types. matcher gives a live
 * cursor that steps through the matches with find. matchers runs the whole search at once and
 * returns one frozen matcher per match, each already standing on it. Both kinds are a JdkMatcher,
 * which holds either a live JDK matcher or a single snapshot.
 */
package com.netease.environment.regex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.MatchResult;

/**
 * A compiled review pattern; java.util.regex does the matching.
 */
public class Pattern {

    private final java.util.regex.Pattern pattern;

    private Pattern(java.util.regex.Pattern pattern) {
        this.pattern = pattern;
    }

    /** Throws java.util.regex.PatternSyntaxException for a malformed expression. */
    public static Pattern compile(String regex) {
        return new Pattern(java.util.regex.Pattern.compile(regex));
    }

    public Matcher matcher(CharSequence input) {
        // current starts null, so start, end and group throw until the first find succeeds.
        return new JdkMatcher(pattern.matcher(input), null);
    }

    /** Every match in the text at once, in order, each as a matcher that stands on that match. */
    public List<Matcher> matchers(CharSequence input) {
        List<Matcher> found = new ArrayList<>();
        java.util.regex.Matcher m = pattern.matcher(input);
        while (m.find()) {
            // toMatchResult takes a snapshot, so later finds on m do not move it; pattern "ab"
            // over "abab" gives two matchers, at 0–2 and 2–4.
            found.add(new JdkMatcher(null, m.toMatchResult()));
        }
        return found;
    }

    @Override
    public String toString() {
        return pattern.pattern();
    }

    private static final class JdkMatcher extends Matcher {
        private final java.util.regex.Matcher source;
        private MatchResult current;

        JdkMatcher(java.util.regex.Matcher source, MatchResult current) {
            this.source = source;
            this.current = current;
        }

        @Override
        public boolean find() {
            // A matcher from matchers() already stands on its one match and finds no other.
            if (source == null || !source.find()) {
                // Clearing current after a failed find makes later reads throw instead of
                // reporting the old match; for a snapshot matcher, a call to find ends its one
                // match.
                current = null;
                return false;
            }
            current = source.toMatchResult();
            return true;
        }

        private MatchResult match() {
            if (current == null) {
                // Thrown when there is no current match, just as a JDK matcher does.
                throw new IllegalStateException("No match available");
            }
            return current;
        }

        @Override
        public int start() {
            return match().start();
        }

        @Override
        public int end() {
            return match().end();
        }

        @Override
        public String group() {
            return match().group();
        }
    }
}
