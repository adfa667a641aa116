package regex.node;

/**
 * Accepts the characters that {@code rhs} accepts and {@code lhs} does not.
 */
public class SubtractNode extends RegexPattern.CharPredicate
{
    public final RegexPattern.CharPredicate lhs;
    public final RegexPattern.CharPredicate rhs;
    
    public SubtractNode(final RegexPattern.CharPredicate lhs, final RegexPattern.CharPredicate rhs) {
        this.lhs = lhs;
        this.rhs = rhs;
    }
    
    @Override
    public boolean matches(final int n) {
        // lhs is tested first, so rhs is never consulted for a character lhs accepts.
        return !this.lhs.matches(n) && this.rhs.matches(n);
    }
}
