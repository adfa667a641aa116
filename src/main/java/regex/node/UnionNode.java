/*
 * Predicate that accepts a character when lhs or rhs accepts it; rhs is consulted only after lhs
 * rejects.
 */
package regex.node;

public class UnionNode extends RegexPattern.CharPredicate
{
    public final RegexPattern.CharPredicate lhs;
    public final RegexPattern.CharPredicate rhs;
    
    public UnionNode(final RegexPattern.CharPredicate lhs, final RegexPattern.CharPredicate rhs) {
        this.lhs = lhs;
        this.rhs = rhs;
    }
    
    @Override
    public boolean matches(final int n) {
        return this.lhs.matches(n) || this.rhs.matches(n);
    }
}
