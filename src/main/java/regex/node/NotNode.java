/*
 * Predicate that inverts inner, accepting exactly the characters that inner rejects.
 */
package regex.node;

public class NotNode extends RegexPattern.CharPredicate
{
    public final RegexPattern.CharPredicate inner;
    
    public NotNode(final RegexPattern.CharPredicate inner) {
        this.inner = inner;
    }
    
    @Override
    public boolean matches(final int n) {
        return !this.inner.matches(n);
    }
}
