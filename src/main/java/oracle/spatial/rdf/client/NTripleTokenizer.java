package oracle.spatial.rdf.client;

/**
 * Splits one N-Triples line into its subject, property and object, each as written: IRIs keep
 * their angle brackets, blank nodes are "_:label", and literals keep their quotes and any "@lang"
 * or "^^<datatype>". The closing "." is dropped. A literal may hold spaces and escaped quotes. A
 * line that is not a triple (empty, a comment, too few terms) gives empty strings for the terms it
 * lacks, so the loaders report it when they store the row.
 */
public class NTripleTokenizer {

    private final String line;
    private int pos;
    private final String subject;
    private final String property;
    private final String object;

    public NTripleTokenizer(String line) {
        this.line = line;
        if (line.trim().startsWith("#"))
            pos = line.length();
        subject = nextTerm();
        property = nextTerm();
        object = nextTerm();
    }

    public String getSubject() {
        return subject;
    }

    public String getProperty() {
        return property;
    }

    public String getObject() {
        return object;
    }

    /** Reads the term that starts at the next non-blank character; "" at the end of the line. */
    private String nextTerm() {
        while (pos < line.length() && Character.isWhitespace(line.charAt(pos)))
            pos++;
        int start = pos;
        if (pos == line.length())
            return "";
        if (line.charAt(pos) == '<') {
            skipPast('>');
        } else if (line.charAt(pos) == '"') {
            pos++;
            while (pos < line.length() && line.charAt(pos) != '"')
                pos += line.charAt(pos) == '\\' ? 2 : 1;
            pos = Math.min(pos + 1, line.length());
            if (line.startsWith("^^<", pos)) {
                skipPast('>');
            } else if (line.startsWith("@", pos)) {
                pos++;
                while (pos < line.length() && (Character.isLetterOrDigit(line.charAt(pos))
                                               || line.charAt(pos) == '-'))
                    pos++;
            }
        } else {
            while (pos < line.length() && !Character.isWhitespace(line.charAt(pos)))
                pos++;
            // A blank-node label never ends with '.', so a trailing one is the closing dot.
            if (line.charAt(pos - 1) == '.')
                return line.substring(start, pos - 1);
        }
        return line.substring(start, pos);
    }

    /** Moves past the next occurrence of c, or to the end of the line if there is none. */
    private void skipPast(char c) {
        int end = line.indexOf(c, pos);
        pos = end < 0 ? line.length() : end + 1;
    }
}
