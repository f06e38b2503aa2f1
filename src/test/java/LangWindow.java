import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import static org.junit.Assert.fail;

/**
 * Drives a language's window through its own components, the way a user does: the code area,
 * Run, Stop, the output area and the input field.
 */
public class LangWindow
{
    public final ProgLang lang;
    public TextArea code, output;
    public TextField input;
    public Button run, stop;

    //Create the language and initialize it as progMain does
    public LangWindow(Class<? extends ProgLang> c) throws Exception
    {
        lang = c.getDeclaredConstructor().newInstance();
        lang.init();
        find(lang);
    }

    private void find(Container container)
    {
        for(Component c : container.getComponents())
        {
            if(c instanceof TextArea)
            {
                // The code area is added before the output area.
                if(code == null)
                    code = (TextArea)c;
                else
                    output = (TextArea)c;
            }
            else if(c instanceof TextField)
                input = (TextField)c;
            else if(c instanceof Button)
            {
                if(((Button)c).getLabel().equals("Run"))
                    run = (Button)c;
                else
                    stop = (Button)c;
            }
            else if(c instanceof Container)
                find((Container)c);
        }
    }

    //Fire a component's own action listeners, as a click or Enter does
    public static void press(Component c)
    {
        ActionListener[] listeners = c instanceof Button ? ((Button)c).getActionListeners()
                : ((TextField)c).getActionListeners();
        for(ActionListener l : listeners)
            l.actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, ""));
    }

    //Type the program and press Run
    public void start(String program)
    {
        code.setText(program);
        press(run);
    }

    //Answer each wait for input with the next line, and return the output once Run is enabled again
    public String await(String... inputs) throws InterruptedException
    {
        int next = 0;
        long end = System.currentTimeMillis() + 10000;
        while(!run.isEnabled())
        {
            if(input.isEnabled() && next < inputs.length)
            {
                // input() holds the language's monitor until it waits, so the text typed here is
                // not cleared by it.
                synchronized(lang)
                {
                    input.setText(inputs[next++]);
                    press(input);
                }
            }
            if(System.currentTimeMillis() > end)
                fail("the program did not end");
            Thread.sleep(5);
        }
        return output.getText();
    }

    public String run(String program, String... inputs) throws InterruptedException
    {
        start(program);
        return await(inputs);
    }

    //Wait until the component is enabled, as the running program makes it
    public static void waitEnabled(Component c) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while(!c.isEnabled())
        {
            if(System.currentTimeMillis() > end)
                fail("never enabled");
            Thread.sleep(5);
        }
    }
}
