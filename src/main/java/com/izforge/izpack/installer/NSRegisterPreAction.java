package com.izforge.izpack.installer;

import com.izforge.izpack.util.AbstractUIHandler;

/**
 * RegisterPreAction decides whether the register panel is shown.
 */

public class NSRegisterPreAction extends NSPanelPreAction
{
    /**
     * Returns true to show the register panel. The checks run in order, so BETA and
     * OEM_NO_ACTIVATION hide the panel even for demo or offline installs.
     */
    @Override
    public boolean executePreAction(AutomatedInstallData idata, AbstractUIHandler handler)
    {
    	if ("BETA".equalsIgnoreCase(NSInstallerUtil.getVariableValue(idata, "INST_TYPE")))
    	{
    		return false;
    	}
    	else if ("TRUE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(idata, "OEM_NO_ACTIVATION")))
    	{
    		return false;
    	}
    	else if ("DEMO".equalsIgnoreCase(NSInstallerUtil.getVariableValue(idata, "INST_TYPE")))
    	{ 
    		//demo installs show the register panel only when AUTOMATIC_ACTIVATE is set
    		return "TRUE"
			.equalsIgnoreCase(NSInstallerUtil.getVariableValue(idata,"AUTOMATIC_ACTIVATE"));
    	}
    	else if (NSInstallerUtil.isOfflineMode())
    	{
    		//In offline mode the register panel is always shown
    		return true;
    	}
    	
	    // Reached only when none of the earlier rules applied.
	    char activationType = NSInstallerUtil.getActivationType(idata);
	    if (activationType == '0' || activationType == 'A' || activationType == 'O')
	    {
	        return true;
	    }
	    
	    return false;
	}
}
