/*
 * Checks that NTripleTokenizer splits IRIs, blank nodes and plain, language-tagged and typed
 * literals into their three terms, and that non-triple lines give empty terms.
 */
package oracle.spatial.rdf.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class NTripleTokenizerTest {

    private static void assertTerms(String line, String subject, String property, String object) {
        NTripleTokenizer tokenizer = new NTripleTokenizer(line);
        assertEquals(subject, tokenizer.getSubject());
        assertEquals(property, tokenizer.getProperty());
        assertEquals(object, tokenizer.getObject());
    }

    @Test
    void iris() {
        assertTerms("<http://ex/s> <http://ex/p> <http://ex/o> .",
                    "<http://ex/s>", "<http://ex/p>", "<http://ex/o>");
    }

    @Test
    void literalWithSpacesEscapedQuoteAndLanguage() {
        // The spaces and escaped quotes inside the literal must not end the term, and the tag is
        // read up to the space, including its hyphen.
        assertTerms("<http://ex/s> <http://ex/p> \"say \\\"hi\\\" now\"@en-GB .",
                    "<http://ex/s>", "<http://ex/p>", "\"say \\\"hi\\\" now\"@en-GB");
    }

    @Test
    void typedLiteral() {
        // No space before the closing dot: the typed literal ends at ">", so the dot is not taken
        // into the object.
        assertTerms("<http://ex/s> <http://ex/p> \"5\"^^<http://www.w3.org/2001/XMLSchema#int>.",
                    "<http://ex/s>", "<http://ex/p>", "\"5\"^^<http://www.w3.org/2001/XMLSchema#int>");
    }

    @Test
    void blankNodesInSubjectAndObject() {
        // The dot is attached to the blank node and is stripped from the object label.
        assertTerms("_:a1 <http://ex/p> _:b2.", "_:a1", "<http://ex/p>", "_:b2");
    }

    @Test
    void lineThatIsNotATriple() {
        // A missing object gives "", a comment line gives three empty terms even though it holds a
        // whole triple, and a blank line gives the same.
        assertTerms("<http://ex/s> <http://ex/p> .", "<http://ex/s>", "<http://ex/p>", "");
        assertTerms("# <http://ex/s> <http://ex/p> <http://ex/o> .", "", "", "");
        assertTerms("   ", "", "", "");
    }
}
