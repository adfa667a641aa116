/*
 * Reports a pattern syntax error as an IllegalArgumentException whose message is rebuilt on each
 * getMessage call from the description, the pattern and an optional error index.
 */
package regex.node;

public class RegexSyntaxException extends IllegalArgumentException
{
    public static final String LINE_SEPARATOR;
    public final String description;
    public final int index;
    public final String pattern;
    
    static {
        LINE_SEPARATOR = System.getProperty("line.separator");
    }
    
    public RegexSyntaxException(final String description, final String pattern, final int index) {
        this.description = description;
        this.pattern = pattern;
        this.index = index;
    }
    
    @Override
    public String getMessage() {
        final StringBuffer sb = new StringBuffer();
        sb.append(this.description);
        // With description "Unclosed group", pattern "a(b" and index 3, the message is "Unclosed
        // group near index 3", then "a(b", then three spaces and a caret; a negative index drops
        // both the index text and the caret line.
        if (this.index >= 0) {
            sb.append(" near index ");
            sb.append(this.index);
        }
        sb.append(RegexSyntaxException.LINE_SEPARATOR);
        sb.append(this.pattern);
        if (this.index >= 0) {
            sb.append(RegexSyntaxException.LINE_SEPARATOR);
            for (int i = 0; i < this.index; ++i) {
                sb.append(' ');
            }
            sb.append('^');
        }
        return sb.toString();
    }
}
