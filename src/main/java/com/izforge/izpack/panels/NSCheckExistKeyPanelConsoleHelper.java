/*
 * Console version of the existing key panel. It prints the same langpack texts as the GUI panel,
 * chosen by GET_RC_KEY, and lets NSInstallerUtil.getUserChoice handle the answer for
 * CHECK_KEY_PANEL_RADIO_BUTTON, returning its result. NSCheckExistKeyPreAction and
 * NSCheckExistKeyPostAction run before and after, with this helper as the UI handler.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.NSCheckExistKeyPostAction;
import com.izforge.izpack.installer.NSCheckExistKeyPreAction;
import com.izforge.izpack.installer.NSInstallerUtil;

public class NSCheckExistKeyPanelConsoleHelper extends NSBasePanelConsoleHelper 
{
	@Override
	public boolean doRunConsole(AutomatedInstallData idata)
	{
    	if ("TRUE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(idata, "GET_RC_KEY")))
    	{
    		// red carpet key exists
    		return runRedCarpetConsole(idata);
    	}
    	else
        {
        	return runExistingKeyConsole(idata);
        }
   	}
	
	/**
     * Offers to use the existing unactivated keys or to get a new license
	 */
	private boolean runExistingKeyConsole(AutomatedInstallData idata)
	{
		// Description and option text are joined with CRLF, and println adds one more line break
		// after the options.
		String msg = getText(idata, "existingUnactivatedKeysDesc") + "\r\n" + getText(idata, "existingUnactivatedKeysOpts") + "\r\n";
		System.out.println(msg);
		return NSInstallerUtil.getUserChoice(getText(idata, "useExistingUnactivatedKeysOpt"), getText(idata, "getNewLicenseOpt"), "", idata, "CHECK_KEY_PANEL_RADIO_BUTTON");
    }

   	/**
     * Offers to use the red carpet keys or to get a new license
     */
	private boolean runRedCarpetConsole(AutomatedInstallData idata)
    {
		String msg = getText(idata, "redCarpetKeysDesc") + "\r\n" + getText(idata, "redCarpetKeysOpts") + "\r\n";
		System.out.println(msg);
		// Same call shape as the existing key case; only the first option text differs.
		return NSInstallerUtil.getUserChoice(getText(idata, "useRedCarpetOpt"), getText(idata, "getNewLicenseOpt"), "", idata, "CHECK_KEY_PANEL_RADIO_BUTTON");
    }

   	@Override
   	public boolean preRunConsole(AutomatedInstallData idata) 
    {
    	NSCheckExistKeyPreAction nspreaction = new NSCheckExistKeyPreAction();
		return nspreaction.executePreAction(idata, this);
	}
    
	@Override
	public boolean postRunConsole(AutomatedInstallData idata) 
    {
		NSCheckExistKeyPostAction nspostaction = new NSCheckExistKeyPostAction();
		return nspostaction.executePostAction(idata, this);
    }
	
    private String getText(AutomatedInstallData idata, String key)
    {
        // The key prefix matches the GUI panel, so both read the same langpack entries.
        return parseText(idata, idata.langpack.getString("NSCheckExistKeyPanel." + key));
    }
}
