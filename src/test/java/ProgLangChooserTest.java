/*
 * Starts the language chooser, finds its frame by title, and checks that it offers four language
 * buttons in order. It then clicks FortyTwo on the Swing event thread. After that the chooser
 * frame must be disposed, and a visible FortyTwo frame must hold a FortyTwo content pane.
 */
import java.awt.Component;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ProgLangChooserTest
{
    /**
     * Only displayable frames count, so frames already disposed are skipped. The cast assumes that
     * the frame with the title is a JFrame.
     */
    private static JFrame frame(String title)
    {
        for(Frame f : Frame.getFrames())
            if(f.isDisplayable() && f.getTitle().equals(title))
                return (JFrame)f;
        return null;
    }

    @After
    public void disposeFrames()
    {
        // Disposed, never closed: EXIT_ON_CLOSE would end the test JVM.
        for(Frame f : Frame.getFrames())
            f.dispose();
    }

    @Test
    public void chooserOpensTheLanguageWhoseButtonIsPressed() throws Exception
    {
        ProgLangChooser.main(new String[0]);
        final JFrame chooser = frame("Choose language");
        assertNotNull(chooser);
        Component[] buttons = chooser.getContentPane().getComponents();
        String[] names = {"Try", "FortyTwo", "CLWPA", "CLWPA2"};
        assertEquals(names.length, buttons.length);
        for(int i = 0; i < names.length; i++)
            assertEquals(names[i], ((JButton)buttons[i]).getText());

        final JButton fortyTwo = (JButton)buttons[1];
        // The click runs on the event dispatch thread, and invokeAndWait returns only after it, so
        // the checks that follow see the frames it changed.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                fortyTwo.doClick();
            }
        });
        assertFalse(chooser.isDisplayable());
        JFrame lang = frame("FortyTwo");
        assertNotNull(lang);
        assertTrue(lang.getContentPane() instanceof FortyTwo);
        assertTrue(lang.isVisible());
    }
}
