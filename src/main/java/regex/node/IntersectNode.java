/*
 * Predicate that accepts a character only when both lhs and rhs accept it; rhs is not consulted
 * once lhs rejects.
 */
package regex.node;

public class IntersectNode extends RegexPattern.CharPredicate
{
    public final RegexPattern.CharPredicate lhs;
    public final RegexPattern.CharPredicate rhs;
    
    public IntersectNode(final RegexPattern.CharPredicate lhs, final RegexPattern.CharPredicate rhs) {
        this.lhs = lhs;
        this.rhs = rhs;
    }
    
    @Override
    public boolean matches(final int n) {
        return this.lhs.matches(n) && this.rhs.matches(n);
    }
}
