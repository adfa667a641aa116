/*
 * Character predicate that accepts a code point when RegexPattern.inRange holds for it between
 * from and to.
 */
package regex.node;

public class CharRangeNode extends RegexPattern.CharPredicate
{
    public final int from;
    public final int to;
    
    public CharRangeNode(final int from, final int to) {
        this.from = from;
        this.to = to;
    }
    
    @Override
    public boolean matches(final int n) {
        return RegexPattern.inRange(this.from, n, this.to);
    }
}
