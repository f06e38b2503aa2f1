/*
 * Tests the Try language through a LangWindow made before each test. It covers assignment by name
 * and expression, output, precedence, and try blocks with named and catch-all handlers and retry.
 * It also covers macros, special names and block errors. An uncaught error shows as Uncaught:
 * followed by its name.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TryTest
{
    private LangWindow w;

    @Before
    public void open() throws Exception
    {
        w = new LangWindow(Try.class);
    }

    @Test
    public void assignsAndOutputs() throws Exception
    {
        assertEquals("3.0", w.run("x 1+2\noutput x"));
    }

    @Test
    public void uncaughtErrorShowsItsName() throws Exception
    {
        assertEquals("Uncaught: divzero", w.run("x 1/0"));
        assertEquals("Uncaught: notanumber", w.run("x \"a\"+1"));
        // Reading a name that was never set is expected to fail with the name null.
        assertEquals("Uncaught: null", w.run("x unset*2"));
        assertEquals("Uncaught: missingrparen", w.run("x (1"));
        assertEquals("Uncaught: badchar", w.run("x 1)"));
        assertEquals("Uncaught: negsqrt", w.run("x sqrt -4"));
        assertEquals("Uncaught: endofline", w.run("x \"abc"));
        assertEquals("Uncaught: endofline", w.run("x \"a\\"));
    }

    @Test
    public void expressionsFollowPrecedence() throws Exception
    {
        // sqrt binds tighter than +, so (sqrt 16+9) is 4 + 9 = 13.0. 8/2/2 groups to the left to
        // give 2.0, and \" puts a quote into the text.
        assertEquals("7.0|2.0|13.0a\"b", w.run("output 1+2*3 & \"|\" & 8/2/2 & \"|\" & (sqrt 16+9) & \"a\\\"b\""));
    }

    @Test
    public void catchesByNameThenAllAndRetries() throws Exception
    {
        // Inside a handler the name throw holds the caught exception's name: oops here, divzero in
        // the next case.
        assertEquals("caught oops", w.run("try\nthrow \"oops\"\ncatch oops\noutput \"caught \" & throw\ncatch all\noutput \"all\"\nend"));
        assertEquals("all divzero", w.run("try\nx 1/0\ncatch oops\noutput \"no\"\ncatch all\noutput \"all \" & throw\nend"));
        // An inner try without a handler passes the exception outwards.
        assertEquals("outer", w.run("try\ntry\nthrow \"a\"\ncatch b\nend\ncatch a\noutput \"outer\"\nend"));
        // Retry restarts the block, so n counts up until 1/(n-3) no longer fails.
        assertEquals("4.0", w.run("n 2\ntry\nn n+1\nx 1/(n-3)\ncatch divzero\nretry\nend\noutput n"));
        // Retry is the only loop, so it must take many rounds.
        assertEquals("20000.0", w.run("n 0\ntry\nn n+1\nx sqrt (n-20000)\ncatch negsqrt\nretry\nend\noutput n"));
        assertEquals("Uncaught: badretry", w.run("retry"));
        assertEquals("Uncaught: badthrow", w.run("throw 1"));
    }

    @Test
    public void macrosCopyArgumentsInAndOut() throws Exception
    {
        // The macro may be defined after the call, and the assignment to a inside it is copied
        // back to x, doubling 5 to 10.0.
        assertEquals("10.0", w.run("x 5\ncall dbl x\noutput x\nmacro dbl a\na a*2\nend"));
        // A call with too few arguments, a macro calling itself and an unknown macro each fail
        // with their own names.
        assertEquals("Uncaught: badcall", w.run("macro m a\nend\ncall m"));
        assertEquals("Uncaught: recurse", w.run("macro m\ncall m\nend\ncall m"));
        assertEquals("Uncaught: nomacro", w.run("call none"));
    }

    @Test
    public void specialNames() throws Exception
    {
        // arsize 3 is shown as "3", and arvalue holds 7 at arindex 1. int turns -2.7 into -2, and
        // number reads "2.5" as 2.5.
        assertEquals("7.0 3 -2 2.5", w.run("arsize 3\narindex 1\narvalue 7\nint -2.7\nnumber \"2.5\"\n"
                + "output arvalue & \" \" & arsize & \" \" & int & \" \" & number"));
        assertEquals("Uncaught: noelement", w.run("arsize 2\narindex 2\nx arvalue"));
        assertEquals("Uncaught: badnumber", w.run("number \"x\""));
        // Setting rand to 5 before each read makes the two reads match, so their difference is
        // 0.0.
        assertEquals("0.0", w.run("rand 5\na rand\nrand 5\noutput a-rand"));
        assertEquals("hello!", w.run("x input\noutput x & \"!\"", "hello"));
    }

    @Test
    public void blocksMustBeClosedAndLinesEnded() throws Exception
    {
        assertEquals("Uncaught: unclosedtry", w.run("try\nx 1"));
        assertEquals("Uncaught: unopenedtry", w.run("end"));
        // A try must stand alone on its line, so text after it gives middleofline.
        assertEquals("Uncaught: middleofline", w.run("try x\nend"));
        assertEquals("Uncaught: badchar", w.run("1 2"));
    }
}
