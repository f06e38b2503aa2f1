/*
 * Checks the FortyTwo language through a LangWindow: a line whose value is 42 prints 9.0, -42
 * reads input and ← reassigns numbers. Failures end the output with a newline, "!" and a code. The
 * expected outputs are fixed strings compared whole.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FortyTwoTest
{
    private LangWindow w;

    @Before
    public void open() throws Exception
    {
        w = new LangWindow(FortyTwo.class);
    }

    @Test
    public void lineWorthFortyTwoPrintsNine() throws Exception
    {
        assertEquals("9.0\n", w.run("6*7"));
    }

    @Test
    public void everyOperatorReachesFortyTwo() throws Exception
    {
        // Each line is worth 42 only if its operators work, and then prints 9.
        String[] lines = {"2^3*5+2", "[40+2]", "84/2", "-(-42)", "2*-3+48", "50-2^3", "(!0)*42", "(0|1)*42",
                "(1&0)+42", "(π>3)*42", "(∞≥1)*42", "(Ø≠Ø)*42", "(2≤1)+42", "(2=2)*42", "^0*42", "/2*84",
                "142%100"};
        StringBuilder program = new StringBuilder();
        StringBuilder expected = new StringBuilder();
        // All the lines go into one program, so the joined expectation matches only if every line
        // prints its own 9.0.
        for(String line : lines)
        {
            program.append(line).append('\n');
            expected.append("9.0\n");
        }
        assertEquals(expected.toString(), w.run(program.toString()));
    }

    @Test
    public void minusFortyTwoReadsInputIntoFive() throws Exception
    {
        assertEquals("9.0\n", w.run("-42\n[5]*6", "7"));
        // Input that is not a number ends the run with the error line instead of a value.
        assertEquals("\n!3.141592653589793", w.run("-42", "seven"));
    }

    @Test
    public void errorsEndTheOutputWithTheirCode() throws Exception
    {
        assertEquals("\n!0.0", w.run("-"));
        assertEquals("\n!1.0", w.run("()"));
        assertEquals("\n!2.0", w.run("+1"));
        assertEquals("\n!3.0", w.run("1+"));
        assertEquals("\n!4.0", w.run("1 2"));
        assertEquals("\n!4.1", w.run("(1)(2)+3"));
        assertEquals("\n!5.0", w.run("(1+2"));
        assertEquals("\n!5.0", w.run("(1]"));
        assertEquals("\n!6.0", w.run("1)"));
        assertEquals("\n!7.0", w.run("1<2\n42"));
        assertEquals("\n!3.141592653589793", w.run("1.2.3"));
        // Compile errors come before any line runs, runtime errors after the output so far.
        assertEquals("9.0\n\n!3.141592653589793", w.run("42\n-42", "x"));
    }

    @Test
    public void arrowReassignsANumber() throws Exception
    {
        assertEquals("5.0\n", w.run("9←5\n42"));
        // The loop runs while 5 is above 0, so 42 prints three times.
        assertEquals("9.0\n9.0\n9.0\n", w.run("5←3\n5>0\n42\n5←5-1\n-1"));
        // Arithmetic keeps working on the scale set by the new 0 and 1.
        assertEquals("14.0\n", w.run("0←10\n1←12\n9←1+1\n42"));
        // After the chained arrows, the 42 line prints 7.0, showing that 9 took the chained value.
        assertEquals("7.0\n", w.run("9←8←7\n42"));
        assertEquals("2.0\n", w.run("8←9\n[8]←2\n42"));
        // An arrow with nothing on its left fails with code 2, the same code as a leading +1.
        assertEquals("\n!2.0", w.run("←5"));
    }
}
