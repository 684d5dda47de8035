/*
 * Runs a console step that prints a note, asks a yes/no question titled with APPNAME and stores
 * the answer in REGDATA_START_SERVER; preRunConsole checks START_SERVER_COMMAND, and
 * postRunConsole hands the data to a post action.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.NSStartServerPanelPostAction;
import com.izforge.izpack.installer.NSInstallerUtil;

public class NSStartServerPanelConsoleHelper extends NSBasePanelConsoleHelper 
{	
	public NSStartServerPanelConsoleHelper()	{	}


	
	public boolean doRunConsole(AutomatedInstallData adata) 
	{
		System.out.println(getLocalizedText(adata, "note1"));
		
		int res = askQuestion(NSInstallerUtil.getVariableValue(adata, "APPNAME"), getLocalizedText(adata, "promptStartServer"), CHOICES_YES_NO);
		// Any answer other than yes stores "FALSE", so REGDATA_START_SERVER is always set here.
		if(res == ANSWER_YES)
		{
			adata.setVariable("REGDATA_START_SERVER", "TRUE");
		}
		else
		{
			adata.setVariable("REGDATA_START_SERVER", "FALSE");			
		}
		

		return true;
	}
	
	public boolean preRunConsole(AutomatedInstallData adata)
	{
		String startServerCommand = NSInstallerUtil.trimKey(adata.getVariable("START_SERVER_COMMAND"));
		// Returns true only when the trimmed command is null or empty, and false for any non-empty
		// command.
		if(startServerCommand == null || startServerCommand.length() <= 0)
			return true;
		
		return false;
	}
	
	public boolean postRunConsole(AutomatedInstallData adata) 
	{
		NSStartServerPanelPostAction postaction = new NSStartServerPanelPostAction();
		// The post action gets this helper along with the install data, and its boolean result is
		// returned unchanged.
		return postaction.executePostAction(adata, this);
	}


	private String getLocalizedText(AutomatedInstallData adata, String key)
	{
		// For key "note1" the langpack lookup is "NSStartServerPanel.note1", and the text found is
		// run through parseText.
		return parseText(adata, adata.langpack.getString("NSStartServerPanel." + key));	
	}
	
}
