/*
 * Range predicate over from and to that also tries case variants, but only for ASCII input.
 */
package regex.node;

public class SurrogateRangeNode extends RegexPattern.CharPredicate
{
    public final int from;
    public final int to;
    
    public SurrogateRangeNode(final RegexPattern pattern, final int from, final int to) {
        this.from = from;
        this.to = to;
    }
    
    @Override
    public boolean matches(final int n) {
        // A non-ASCII n is accepted only on the direct range test; an ASCII n also tries
        // Ascii.toUpper and Ascii.toLower of itself.
        return RegexPattern.inRange(this.from, n, this.to) || (Ascii.isAscii(n) && (RegexPattern.inRange(this.from, Ascii.toUpper(n), this.to) || RegexPattern.inRange(this.from, Ascii.toLower(n), this.to)));
    }
}
