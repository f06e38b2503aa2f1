/*
 * Tests the Tokenizer through its main method, with standard input and output swapped for
 * in-memory UTF-8 streams. It also calls next() on a tokenizer built with the standard attributes.
 * The cases cover token types, string escapes, comments, bracketed groups, errors, and the
 * tokenizer of a bracketed token's inside.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class TokenizerTest
{
    private static String main(String input, String... args) throws Exception
    {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            System.setIn(new ByteArrayInputStream(input.getBytes("UTF-8")));
            System.setOut(new PrintStream(bytes, true, "UTF-8"));
            Tokenizer.main(args);
        }
        finally
        {
            System.setIn(in);
            System.setOut(out);
        }
        // Line separators are turned into \n so the expected strings hold on any platform.
        return bytes.toString("UTF-8").replace(System.lineSeparator(), "\n");
    }

    private static String tokens(String str)
    {
        Tokenizer tk = new Tokenizer(str, Tokenizer.getStandardAttributes());
        StringBuilder sb = new StringBuilder();
        Tokenizer.Token t;
        while((t = tk.next()) != null)
            sb.append(t.getType()).append(':').append(t).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void mainPrintsOneLinePerTokenUntilAnEmptyLine() throws Exception
    {
        // <=> is passed as an argument and comes out as one SYMBOL. The // comment is dropped, and
        // the bracketed group stays one PAREN token. Reading stops at the empty line, so "not
        // read" never appears.
        assertEquals("WORD: x\nSYMBOL: <=>\nNUMBER: 3.5\nSTRING: a\tb\nPAREN: f(1), [2]\nSYMBOL: >>=\n",
                main("x <=> 3.5 // comment\n\"a\\tb\" (f(1), [2]) >>=\n\nnot read\n", "<=>"));
    }

    @Test
    public void octalEscapesTakeValuesUpTo255() throws Exception
    {
        // \377 gives the character 255, \400 gives a space followed by the digit 0, and \101 gives
        // A.
        assertEquals("STRING: \u00ff\nSTRING:  0\nSTRING: A\n", main("\"\\377\" \"\\400\" \"\\101\"\n"));
    }

    @Test
    public void escapesQuotesAndComments()
    {
        assertEquals("STRING:a\"b'AB STRING:x\\", tokens("'a\\\"b\\'\\x41\\u0042' \"x\\\\\""));
        assertEquals("WORD:a SYMBOL:+ WORD:b", tokens("a /* one */ + // two\n b"));
        // A block comment that is never closed runs to the end of the input without an error.
        assertEquals("WORD:a", tokens("a /* never closed"));
        assertEquals("PAREN:a (\")\") NUMBER:.5e3 WORD:_b1", tokens("(a (\")\") ) .5e3 _b1"));
        try
        {
            tokens("\"a\\q\"");
            fail();
        }
        catch(Tokenizer.TokenizerException e)
        {
            assertEquals("Bad escape sequence \\q", e.getMessage());
        }
        try
        {
            tokens("(a [b)");
            fail();
        }
        catch(Tokenizer.TokenizerException e)
        {
            assertEquals("Missing ending ]", e.getMessage());
        }
    }

    @Test
    public void parenTokenGivesATokenizerOfItsInside()
    {
        Tokenizer tk = new Tokenizer("{x, 'y'}", Tokenizer.getStandardAttributes());
        Tokenizer inner = tk.next().toTokenizer();
        assertEquals("x", inner.next().toString());
        assertEquals(",", inner.next().toString());
        assertEquals(Tokenizer.TokenType.STRING, inner.next().getType());
        assertNull(inner.next());
        assertNull(tk.next());
    }
}
