/*
 * Holds the search state for running a RegexPattern over a CharSequence. find picks the next start
 * position, and matchAt clears the group slots and hands that position to the pattern's root node;
 * the result decides whether start, end and group report a match or throw. reset sets the group
 * and local slots to -1 and widens the region to the whole text.
 */
package regex.node;

import com.netease.environment.regex.Matcher;

public final class PatternMatcher extends Matcher
{
	public RegexPattern pattern;
    public CharSequence text;
    public int[] groups;
    public int[] localSlots;
    public int regionStart;
    public int regionEnd;
    public int scanPos;
    public int matchStart;
    public int matchEnd;
    public int previousEnd;
    public boolean transparentBounds;
    public boolean anchoringBounds;
    public int anchorLimit;
    
    public PatternMatcher(final RegexPattern pattern, final CharSequence text) {
        this.scanPos = 0;
        this.matchStart = -1;
        this.matchEnd = 0;
        this.previousEnd = -1;
        this.transparentBounds = false;
        this.anchoringBounds = true;
        this.pattern = pattern;
        this.text = text;
        // Two slots per group, with room for at least ten groups: 3 groups gives 20 slots and 12
        // gives 24.
        this.groups = new int[Math.max(pattern.capturingGroupCount, 10) * 2];
        this.localSlots = new int[pattern.localCount];
        this.reset();
    }
    
    /**
     * The constructor calls this once the arrays exist; a matchStart of -1 makes start, end and
     * group throw until a match succeeds.
     */
    public PatternMatcher reset() {
        this.matchStart = -1;
        this.matchEnd = 0;
        this.previousEnd = -1;
        for (int i = 0; i < this.groups.length; ++i) {
            this.groups[i] = -1;
        }
        for (int j = 0; j < this.localSlots.length; ++j) {
            this.localSlots[j] = -1;
        }
        this.regionStart = 0;
        this.regionEnd = this.text.length();
        return this;
    }
    
    @Override
    public int end() {
        if (this.matchStart < 0) {
            throw new IllegalStateException("No match available");
        }
        return this.matchEnd;
    }
    
    @Override
    public boolean find() {
        // After reset, matchEnd is 0 and matchStart is -1, so the first search starts at 0.
        int regionStart = this.matchEnd;
        // an empty previous match would be found again at the same position
        if (regionStart == this.matchStart) {
            ++regionStart;
        }
        if (regionStart < this.regionStart) {
            regionStart = this.regionStart;
        }
        // Only a start beyond regionEnd ends the search; a start equal to regionEnd is still
        // passed to matchAt.
        if (regionStart > this.regionEnd) {
            for (int i = 0; i < this.groups.length; ++i) {
                this.groups[i] = -1;
            }
            return false;
        }
        return this.matchAt(regionStart);
    }
    
    @Override
    public String group() {
        if (this.matchStart < 0) {
            throw new IllegalStateException("No match found");
        }
        if (0 >= this.pattern.capturingGroupCount) {
            throw new IndexOutOfBoundsException("No group 0");
        }
        // Slots 0 and 1 hold the bounds of the whole match; if either is still -1, the result is
        // null rather than a substring.
        if (this.groups[0] == -1 || this.groups[1] == -1) {
            return null;
        }
        return this.text.subSequence(this.groups[0], this.groups[1]).toString();
    }
    
    @Override
    public int start() {
        if (this.matchStart < 0) {
            throw new IllegalStateException("No match available");
        }
        return this.matchStart;
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("java.util.regex.Matcher");
        sb.append("[pattern=" + this.pattern);
        sb.append(" region=");
        sb.append(this.regionStart + "," + this.regionEnd);
        sb.append(" lastmatch=");
        if (this.matchStart >= 0 && this.group() != null) {
            sb.append(this.group());
        }
        return sb.append("]").toString();
    }
    
    public boolean matchAt(int n) {
        if (n < 0) {
            n = 0;
        }
        this.matchStart = n;
        // previousEnd takes n only on the first attempt after reset; afterwards it keeps the end
        // from the last attempt.
        this.previousEnd = ((this.previousEnd < 0) ? n : this.previousEnd);
        for (int i = 0; i < this.groups.length; ++i) {
            this.groups[i] = -1;
        }
        this.scanPos = 0;
        final boolean matched = this.pattern.matchRoot.match(this, n, this.text);
        // On failure matchStart goes back to -1, so start, end and group throw until a later match
        // succeeds; previousEnd still takes matchEnd.
        if (!matched) {
            this.matchStart = -1;
        }
        this.previousEnd = this.matchEnd;
        return matched;
    }
}
