/*
 * Checks the CLWPA language through a LangWindow made before each test. It covers preset names,
 * errors and the empty program, operators and functions, and statements whose running depends on
 * their weight words. Each assertion compares the whole output area after one run.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CLWPATest
{
    private LangWindow w;

    @Before
    public void open() throws Exception
    {
        w = new LangWindow(CLWPA.class);
    }

    @Test
    public void answerShowsPresetNames() throws Exception
    {
        assertEquals("42.0", w.run("answer(life + universe + everything)"));
    }

    @Test
    public void errorsAndEmptyPrograms() throws Exception
    {
        assertEquals("How boring.", w.run(""));
        assertEquals("Error", w.run("never answer(1); never answer(2)"));
        assertEquals("Uncaught: Bad reason!", w.run("because(0) answer(\"x\")"));
        assertEquals("Uncaught: Missing ending \" after x", w.run("answer(\"x"));
    }

    @Test
    public void operatorsAndFunctions() throws Exception
    {
        // The test expects ? to give 1.0 for equal values, both for 1 ? 1 and for int(2.9) ? 2.0,
        // and 1 + "a" joins to "1.0a".
        assertEquals("7.0|3.0|8.0|-12.0|1.0|0.0|1.0|1.0|0.0|1.0|0.0|1.0a",
                w.run("answer(1 + 2 * 3, \"|\", 7 % 4, \"|\", 2 ^ 3, \"|\", -5 - 7, \"|\", 1 ? 1, \"|\", 1 != 1, \"|\","
                        + " 1 < 2, \"|\", 2 > 1, \"|\", 2 <= 1, \"|\", 1 >= 1, \"|\", int(2.9) ? 2.0, \"|\", 1 + \"a\")"));
        assertEquals("3.0|5.0|2|1.0", w.run("answer(makeLessStringy(\"2\") + 1, \"|\", makeMoreStringy(5), \"|\","
                + " makeLessStringy(1, 2), \"|\", 9 / 3 - 2)"));
        // Assignment groups to the right.
        assertEquals("4.0", w.run("a = b = 2 then answer(a + b)"));
        assertEquals("hi", w.run("answer(ask())", "hi"));
    }

    @Test
    public void statementsRunByWeight() throws Exception
    {
        // The expected "aac" shows the please-statement twice and the never-statement not at all.
        assertEquals("aac", w.run("please answer(\"a\") then never answer(\"b\") then answer(\"c\")"));
        assertEquals("b", w.run("never answer(\"a\"); answer(\"b\")"));
        assertEquals("ok", w.run("because(1) answer(\"ok\")"));
        assertEquals("1.02.03.0", w.run("too(i = 0, i < 3) answer(i = i + 1)"));
        // A wild never statement is expected to print nothing, leaving the output empty.
        assertEquals("", w.run("wild never answer(\"x\")"));
    }
}
