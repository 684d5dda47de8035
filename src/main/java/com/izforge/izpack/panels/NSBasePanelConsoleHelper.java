/*
 * Console base for the installer's panels, acting as the UI handler that pre- and post-actions
 * receive. Notifications and errors are printed, and warnings and questions are answered with
 * typed numbers. runConsole drives each panel in three steps, pre-action, doRunConsole and
 * post-action, which subclasses override. processTextInput prompts for one value and stores it as
 * an installer variable, and parseText substitutes installer variables into text.
 */
package com.izforge.izpack.panels;

import NorvoTix.ErrorListener;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.NSInstallerUtil;
import com.izforge.izpack.installer.NSPanelPostAction;
import com.izforge.izpack.installer.NSPanelPreAction;
import com.izforge.izpack.installer.PanelConsole;
import com.izforge.izpack.installer.PanelConsoleHelper;
import com.izforge.izpack.util.AbstractUIHandler;
import com.izforge.izpack.util.VariableSubstitutor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Properties;

public class NSBasePanelConsoleHelper extends PanelConsoleHelper implements ErrorListener, PanelConsole, AbstractUIHandler 
{
   
    /**
     * fireError sets both fields to the same text.
     */
    protected String lastError;
    protected String lastErrorText;
    
    //implementing the ErrorListener interface
    public void fireError(int code, String error, String url) 
    {
          
      //keeping track of the error text
    	this.lastError = error;
    	this.lastErrorText = error;
    }
    
    /**
     * This is a general function used to prompt user for a string input
     * 
     * @param idata   Present installation information.
     * @param prompt  The prompt that is going to be displayed to the user.
     * @param name    The key to retrieve the default value from the properties file
     * @return 'true' if the string was entered succesfully, 'false' otherwise.
     * 
     */
    
    public boolean processTextInput(AutomatedInstallData idata, String prompt, String name) 
    {

       // The current variable value is the default that is shown and kept on a blank entry.
       String value= idata.getVariables().getProperty(name);

      //if default value from the properties file is null, make it blank
      if(value == null)
        value="";

      if(value == "") {
        System.out.println(prompt);
      }
      else
      {
        // Example: prompt "Name" with default "Ann" prints "Name [Ann] ".
        System.out.println(prompt+" ["+value+"] ");
      }

      BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
      String line;

      try {
        line = stdin.readLine();
        if(line == null)
        {
          // At end of input the variable is left unchanged.
          return false;
        }
        line = line.trim();
        if (line .length() == 0){
          // Example: input "  " with default "Ann" stores "Ann"; input " Bob " stores "Bob".
          line = value;
        }
        idata.getVariables().setProperty(name, line);
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      }
      return true;
    }
    
    public boolean runConsoleFromPropertiesFile(AutomatedInstallData idata, Properties p) {return true;}

    public boolean runGeneratePropertiesFile(AutomatedInstallData idata, PrintWriter printWriter) {return true;}

    public boolean runConsole(AutomatedInstallData idata) {
      // A true pre-action result ends the panel at once, skipping doRunConsole and the
      // post-action; false goes on to the body.
      if(preRunConsole(idata))//run pre-panel action
        return true;
     
      // A failed body stops the panel before the post-action runs.
      if(!doRunConsole(idata))
        return false;
      
      return postRunConsole(idata);//run post-panel action
    }
    
    public boolean doRunConsole(AutomatedInstallData idata) {return true;}
    
    public boolean preRunConsole(AutomatedInstallData idata)
    {
      // Subclasses override both hooks with their own action classes.
      NSPanelPreAction nspreaction = new NSPanelPreAction();
      return nspreaction.executePreAction(idata, this);
    }
    
    public boolean postRunConsole(AutomatedInstallData idata)
    {
      NSPanelPostAction nspostaction = new NSPanelPostAction();
      return nspostaction.executePostAction(idata, this);
    }
    
    public void emitNotification(String message){System.out.println(message); }

    public boolean emitWarning(String title, String message) 
    {
      int choice=0;
      System.out.println(message);
      // Answer 1 accepts, 3 shows the message again through recursion, and any other answer
      // declines.
      choice=askEndOfConsolePanel();

      if(choice==3)
        return emitWarning(title,message);
      else if(choice==1)
        return true;
      else
        return false;
    }
    public void emitError(String title, String message){System.out.println(message);}

    /**
     * On the console this only prints; nothing is blocked.
     */
    public void emitErrorAndBlockNext(String title, String message){System.out.println(message);}

    public int askQuestion(String title, String question, int choices) {
      int choice=0;
      
      System.out.println(question);
      
      // 1 maps to ANSWER_YES, 3 asks again, and anything else, including end of input, maps to
      // ANSWER_NO.
      choice=readYesNoChoice();

      if(choice==3)
        return askQuestion(title,question,choices);
      else if(choice==1)
        return ANSWER_YES;
      else
        return ANSWER_NO;
    }
    public int askQuestion(String title, String question, int choices,int def){return askQuestion(title, question, choices);}
    
    // replaces variables in a string
    public static String parseText(AutomatedInstallData idata, String source)
    {
        // If substitution throws, the stack trace is printed and the source text is returned
        // unchanged.
        String ret = source;
        
        try {
        	VariableSubstitutor vs = new VariableSubstitutor(idata.getVariables());
            ret = vs.substitute(source, null);
        } catch (Exception e) {
        	e.printStackTrace();
        }

        return ret;
    }
    
    /**
     * True only when INST_TYPE is DEMO, in any letter case.
     */
    public static boolean isTrialPanel(AutomatedInstallData idata) {
 		return "DEMO"
 			.equalsIgnoreCase(NSInstallerUtil.getVariableValue(idata,"INST_TYPE"));
    }
    
    private int readYesNoChoice()
    {
    	try
    	{ 
    		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		    String line;
		    // Lines other than 1, 2 or 3 reprint the prompt and read again; 3 leaves the loop and
		    // returns 3 so the caller redisplays its text.
		    do
		    {
		    	System.out.println("press 1 for " + "YES" + ", 2 for " + "NO" + ", 3 to redisplay");
		    	line = stdin.readLine();
		    	if (line == null)
		    	{
		    		return 2;
		    	}
		    	if (line.equals("1"))
		    	{
		    		return 1;
		    	}
		    	else if (line.equals("2"))
		    	{
		    		return 2;
		    	}
		    } while (!line.equals("3"));
		    return 3;
    	}
    	catch (IOException e){e.printStackTrace();}
    	// A read error or the end of input counts as NO.
    	return 2;
    }
}
