/*
 * On Windows, replaces every "Program Files (x86)" in the install path with "Program Files" before
 * the target panel is shown; initialize needs no configuration.
 */
package com.izforge.izpack.installer;

import com.izforge.izpack.util.AbstractUIHandler;
import com.izforge.izpack.util.OsVersion;

public class NSTargetPanelPreAction
    implements PanelAction
{
	public void initialize(PanelActionConfiguration configuration)
    {
    }

	public void executeAction(AutomatedInstallData idata, AbstractUIHandler handler)
    {
    	if (OsVersion.IS_WINDOWS)
    	{
    		//Use "Program Files" instead of "Program Files (x86)" in the default install path
    		String sProgramFilesPath = idata.getInstallPath();

    		if (sProgramFilesPath.contains("Program Files (x86)"))
    		{
    			// Example: C:\Program Files (x86)\App becomes C:\Program Files\App.
    			idata.setInstallPath(sProgramFilesPath.replace("Program Files (x86)", "Program Files"));
    		}
    	}
	}
}
