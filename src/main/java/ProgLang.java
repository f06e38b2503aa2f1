import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The language runs on its own thread through run(), while buttons and the input field act on the
 * AWT event thread. input, enterInput and stopProgram share this object's monitor.
 */
public abstract class ProgLang extends Applet implements Runnable
{
	//The areas to enter the code, and to output the result
    private TextArea code = new TextArea("Type your program here.");
    private TextArea output = new TextArea();
    
    //For input from the user
    private TextField input = new TextField();
    
    //Buttons to run the program
    private Button runButton = new Button("Run");
    private Button stopButton = new Button("Stop");
    
    //When the user requests a stop
    protected boolean stop;
    
    //When the program is requesting input from the user
    private boolean inputting;
    
    //The value that the user has requested
    private String inputText;
    
    //Run the specific language code
    public abstract void run(String s);
    
    //When the user presses stop, let the program regain control
    public synchronized void stopProgram(Object i)
    {
        // Clearing inputting wakes a program blocked in input(). It then returns the last entered
        // text, or null if nothing was ever entered.
        stop = true;
        inputting = false;
        notifyAll();
    }
    
    //Give the program a value that the user wanted
    public synchronized void enterInput(Object i)
    {
        // The field stays disabled until the next input() call.
        input.setEnabled(false);
        inputText = input.getText();
        input.setText("");
        inputting = false;
        notifyAll();
    }
    
    //Set the text of the output
    public void setOutput(String text)
    {
        output.setText(text);
    }
    
    //Append some text to the output
    public void appendOutput(String text)
    {
        output.append(text);
    }
    
    //Get the text currently inside the output 
    public String getOutput()
    {
        return output.getText();
    }
    
    //Allow the user to enter a value
    public synchronized String input()
    {
        // wait() releases the monitor so enterInput or stopProgram can run on the event thread;
        // the loop rechecks inputting after every wakeup.
        try
        {
        	//Signal that it is waiting input
            inputting = true;
            
            //Allow the user to enter
            input.setEnabled(true);
            
            //Clear all text, and select it
            input.setText("");
            input.requestFocus();
            
            //Wait until it enters
            while(inputting)
                wait();
            
            //Return it to the program
            return inputText;
        }
        catch(InterruptedException exc)
        {
            throw new RuntimeException("what?!?!");
        }
    }
    
    //Run the program code request
    public void runProgram()
    {
        // Disabled before the thread starts so two runs cannot overlap; run's finally enables it
        // again.
        runButton.setEnabled(false);
        new Thread(this).start();
    }
    
    //Run the program - separate thread
    public void run()
    {
        try
        {
            // Reset here so a Stop from an earlier run does not end this one.
            stop = false;
            stopButton.setEnabled(true);
            //Run the code specified
            run(code.getText());
        }
        finally
        {
            // In a finally so the buttons recover even when the language throws something it does
            // not catch.
            stopButton.setEnabled(false);
            runButton.setEnabled(true);
        }
    }
    
    //Initialize this program - use GUI
    public void init()
    {
    	//If the user clicks, run the program
        runButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                runProgram();
            }
        });
        
        //If it clicks, stop the program
        stopButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                stopProgram(null);
            }
        });
        
        //Give the program the inputted text if user presses enter
        input.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                enterInput(null);
            }
        });
        
        //Disable input and stop until needed
        input.setEnabled(false);
        stopButton.setEnabled(false);
        
        //The buttons for the code
        Panel controlPanel = new Panel();
        controlPanel.add(runButton);
        controlPanel.add(stopButton);
        
        //The code panel
        Panel codePanel = new Panel();
        codePanel.setLayout(new BorderLayout());
        
        //Place the control panel on top
        codePanel.add(controlPanel, BorderLayout.NORTH);
        //Place the code area in the center
        codePanel.add(code, BorderLayout.CENTER);
        
        //The output panel
        Panel outputPanel = new Panel();
        outputPanel.setLayout(new BorderLayout());
        outputPanel.add(output, BorderLayout.CENTER);
        outputPanel.add(input, BorderLayout.SOUTH);
        
        //Set up the grid layout of the GUI
        setLayout(new GridLayout(2, 1));
        add(codePanel);
        add(outputPanel);
    }
}
