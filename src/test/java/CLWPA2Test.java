/*
 * Runs programs in the CLWPA2 language through a LangWindow, made fresh before each test, and
 * compares the whole output area with the expected text. The tests cover CLWPA2's text operators
 * and functions, the cases it shares with CLWPA, goAway, superroutines, procrastinate and
 * deadline, imagine, and the always, sometime, neverEver, something and nothing forms.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CLWPA2Test
{
    private LangWindow w;

    @Before
    public void open() throws Exception
    {
        w = new LangWindow(CLWPA2.class);
    }

    @Test
    public void textOperatorsAndFunctions() throws Exception
    {
        // The pieces are joined by "|": "hello" minus "he" gives "llo", "ab" times 2.5 gives
        // "ababa", and removing text that is absent gives 0.0; asky(72, 105) gives "Hi", and both
        // 10 ++ 0 and 10 ± 0 give 10.0.
        assertEquals("llo|ababa|0.0|Hi|ab|10.0|10.0",
                w.run("answer(\"hello\" - \"he\", \"|\", \"ab\" * 2.5, \"|\", \"hello\" - \"x\", \"|\", asky(72, 105), \"|\","
                        + " truck(\"abcde\"), \"|\", 10 ++ 0, \"|\", 10 ± 0)"));
    }

    @Test
    public void sharesTheLanguageOfCLWPA() throws Exception
    {
        assertEquals("42.0", w.run("answer(life + universe + everything)"));
        assertEquals("How boring.", w.run(""));
        assertEquals("Error", w.run("never answer(1); never answer(2); never answer(3)"));
        // Here because takes a second argument, and a first argument of 0 still ends the run with
        // the uncaught Bad reason! message.
        assertEquals("Uncaught: Bad reason!", w.run("because(0, \"\") answer(\"x\")"));
        assertEquals("aac", w.run("please answer(\"a\") then never answer(\"b\") then answer(\"c\")"));
        assertEquals("1.02.03.0", w.run("too(i = 0, i < 3) answer(i = i + 1)"));
        // The extra run argument is typed into the input field while ask() waits, so ask() yields
        // "hi" after "a" is already shown.
        assertEquals("ahi!", w.run("answer(\"a\") then answer(ask(), \"!\")", "hi"));
    }

    @Test
    public void goAwayEndsQuietlyKeepingTheOutput() throws Exception
    {
        assertEquals("kept", w.run("answer(\"kept\") then goAway() then answer(\"lost\")"));
    }

    @Test
    public void superroutinesReturnToTheirCaller() throws Exception
    {
        // main is run through f, which returns to it; call() in f runs main, whose return aims at f.
        assertEquals("f main 7.0", w.run("answer(\"main \") then (7) f then super f (answer(\"f \") then answer(call())"
                + " then (0) main)"));
        assertEquals("Uncaught: Not in a superroutine", w.run("call()"));
    }

    @Test
    public void procrastinatedWorkRunsAtTheDeadline() throws Exception
    {
        assertEquals("now later", w.run("p = procrastinate() answer(\"later\") then answer(\"now \") then deadline()"));
        // The captured value of x is restored when the deadline comes.
        assertEquals("1.0", w.run("x = 1 then p = procrastinate(x) answer(x) then x = 2 then deadline(p)"));
    }

    @Test
    public void imagineForgetsWhatItDid() throws Exception
    {
        assertEquals("1.0", w.run("x = 1 then imagine (x = 2 then answer(\"no\")) then answer(x)"));
    }

    @Test
    public void alwaysSometimeAndNeverEver() throws Exception
    {
        // The always-item runs before every later sequence step.
        assertEquals("a3.0", w.run("x = 0 then always x = x + 1 then answer(\"a\") then answer(x)"));
        // Weight 16 fires on the first pass.
        assertEquals("st", w.run("sometime please please please please answer(\"s\") then answer(\"t\")"));
        // The expected output shows neither "x" answer. The next case likewise expects x to stay 1
        // after two assignments of 2.
        assertEquals("y", w.run("neverEver answer(\"x\") then answer(\"x\") then answer(\"y\")"));
        assertEquals("1.0", w.run("x = 1 then neverEver x = 2 then x = 2 then answer(x)"));
        assertEquals("1.00", w.run("answer(something(1)) then answer(nothing())"));
        assertEquals("Error", w.run("sometimes never answer(1); never answer(2)"));
    }
}
