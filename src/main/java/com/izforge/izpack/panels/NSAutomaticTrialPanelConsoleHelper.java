/*
 * Console counterpart of the automatic trial panel. It asks nothing itself and runs
 * NSAutomaticTrialPreAction before and NSAutomaticTrialPostAction after, passing itself as the UI
 * handler.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.NSAutomaticTrialPostAction;
import com.izforge.izpack.installer.NSAutomaticTrialPreAction;

/**
 * The automatic trial panel console helper class.
 */
public class NSAutomaticTrialPanelConsoleHelper extends NSBasePanelConsoleHelper
{
	@Override
	public boolean doRunConsole(AutomatedInstallData idata)
	{
		// With no console prompt, runConsole goes straight from the pre-action to the post-action.
		return true;
	}
	
	@Override
	public boolean preRunConsole(AutomatedInstallData installdata) 
    {
    	NSAutomaticTrialPreAction nspreaction = new NSAutomaticTrialPreAction();
		return nspreaction.executePreAction(installdata, this);
	}
    
	@Override
	public boolean postRunConsole(AutomatedInstallData installdata) 
    {
		NSAutomaticTrialPostAction nspostaction = new NSAutomaticTrialPostAction();
		return nspostaction.executePostAction(installdata, this);
    }
}
