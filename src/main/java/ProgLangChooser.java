import java.applet.Applet;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Each class in classes gets a button. It must be an Applet with a public no-argument constructor,
 * or progMain shows the error instead.
 */
public class ProgLangChooser
{
    //The programming languages
	private static Class[] classes = {Try.class, FortyTwo.class, CLWPA.class, CLWPA2.class};
    
    //Main program
    public static void progMain(Class c)
    {
        // init is called here directly before the applet is placed in a frame.
        try
        {
        	//Create instance of the class
            Applet applet = (Applet)c.newInstance();
            //Initialize program
            applet.init();
            
            //Put program into GUI
            JFrame frame = new JFrame(c.getName());
            frame.setContentPane(applet);
            // Closing a language window ends the whole process.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(500, 400);
            frame.setVisible(true);
        }
        catch(Exception exc)
        {
        	//Something is wrong
            exc.printStackTrace();
            JOptionPane.showMessageDialog(null, exc.toString(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    //main 
    public static void main(String[] args)
    {
    	//Chooser window
        final JFrame frame = new JFrame("Choose language");
        //Place buttons in GUI
        frame.setContentPane(Box.createVerticalBox());
        for(final Class c : classes)
        {
        	//Button to select the langauge
            JButton button = new JButton(c.getName());
            //If the button is clicked, start the program
            button.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // The chooser closes as soon as a language is picked.
                    frame.dispose();
                    progMain(c);
                }
            });
            //Add the button to the GUI
            frame.add(button);
        }
        
        //Stop the program
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }
}
