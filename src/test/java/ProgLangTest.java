/*
 * Tests behaviour shared by the languages through LangWindow. The input field is disabled before
 * and after a run that reads input, and Stop ends a looping or waiting program and enables Run
 * again. Fixed phrases give fixed answers in every language.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProgLangTest
{
    @Test
    public void inputFieldGivesTheTypedLineToTheWaitingProgram() throws Exception
    {
        LangWindow w = new LangWindow(CLWPA.class);
        assertFalse(w.input.isEnabled());
        assertEquals("ahi!", w.run("answer(\"a\") then answer(ask(), \"!\")", "hi"));
        assertFalse(w.input.isEnabled());
    }

    /**
     * Stop is pressed only after the program has enabled it and run a further 50 ms, so the loop
     * is really running; await then returns once Run is enabled again.
     */
    private static void stopWhileRunning(Class<? extends ProgLang> c, String program) throws Exception
    {
        LangWindow w = new LangWindow(c);
        w.start(program);
        LangWindow.waitEnabled(w.stop);
        Thread.sleep(50);
        LangWindow.press(w.stop);
        w.await();
        assertFalse(c.getName(), w.stop.isEnabled());
        assertTrue(c.getName(), w.run.isEnabled());
    }

    @Test
    public void stopEndsALoopingProgram() throws Exception
    {
        // Each of these programs loops forever, so only Stop can end it.
        stopWhileRunning(FortyTwo.class, "0<1\n42\n-1");
        stopWhileRunning(CLWPA.class, "too(x = 0, 1) x = x + 1");
        stopWhileRunning(CLWPA2.class, "too(x = 0, 1) x = x + 1");
    }

    @Test
    public void stopEndsAProgramWaitingForInput() throws Exception
    {
        LangWindow w = new LangWindow(Try.class);
        w.start("x input\noutput \"after\"");
        LangWindow.waitEnabled(w.input);
        LangWindow.press(w.stop);
        // The rest of the program is skipped once stop is set.
        assertEquals("", w.await());
        assertTrue(w.run.isEnabled());
        assertFalse(w.stop.isEnabled());
    }

    @Test
    public void setPhrasesGiveTheirFixedAnswers() throws Exception
    {
        // The three languages share the two phrase answers, while FortyTwo gives its own.
        for(Class<? extends ProgLang> c : new Class[] {Try.class, CLWPA.class, CLWPA2.class})
        {
            LangWindow w = new LangWindow(c);
            assertEquals("I lose.", w.run("Your program here"));
            assertEquals("Wow!! It actually works!!", w.run("your program here."));
        }
        LangWindow w = new LangWindow(FortyTwo.class);
        assertEquals("3507.1", w.run("your program here"));
        assertTrue(w.run("YOUR PROGRAM HERE.").startsWith("3.14159265358979323846"));
    }
}
