/*
 * Case-insensitive range predicate that checks a character against the bounds from and to.
 */
package regex.node;

public class IgnoreCaseCharNode extends RegexPattern.CharPredicate
{
    public final int from;
    public final int to;
    
    public IgnoreCaseCharNode(final RegexPattern pattern, final int from, final int to) {
        this.from = from;
        this.to = to;
    }
    
    @Override
    public boolean matches(final int n) {
        // Tests n first, then its uppercase, then the lowercase of that uppercase: with the range
        // 'a' to 'z' and n 'Q', both 'Q' checks fail and 'q' passes.
        if (RegexPattern.inRange(this.from, n, this.to)) {
            return true;
        }
        final int upperCase = Character.toUpperCase(n);
        return RegexPattern.inRange(this.from, upperCase, this.to) || RegexPattern.inRange(this.from, Character.toLowerCase(upperCase), this.to);
    }
}
