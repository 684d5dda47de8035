/*
 * Launches the command from START_SERVER_COMMAND in the install directory when
 * REGDATA_START_SERVER is exactly "TRUE". This test is case-sensitive, unlike the equalsIgnoreCase
 * tests elsewhere. On Windows the command is prefixed with "cmd /c start". Any Throwable during
 * launch is printed, logged and makes the result false; otherwise, including when nothing is run,
 * the result is true.
 */
package com.izforge.izpack.installer;

import com.izforge.izpack.util.AbstractUIHandler;

import java.io.File;

public class NSStartServerPanelPostAction extends NSPanelPostAction
{
    @Override
    public boolean executePostAction(AutomatedInstallData idata, AbstractUIHandler handler)
    {
        if ("TRUE".equals(NSInstallerUtil.trimKey(idata.getVariable("REGDATA_START_SERVER"))))
        {
        	try
        	{
            	String startServerCommand = NSInstallerUtil.trimKey(idata.getVariable(
                "START_SERVER_COMMAND"));
            	if (startServerCommand != null && startServerCommand.length() > 0)
            	{
            		String osName = System.getProperty("os.name");
	        		if (osName != null && osName.toLowerCase().contains("windows"))
	        		{
	        			startServerCommand = "cmd /c start " + startServerCommand;
	        		}
	        		
	        		System.out.println("Start server: " + startServerCommand);
	        		
	        		NSInstallerUtil.logInfo(startServerCommand);
	        		
	        		// exec returns as soon as the process starts and does not wait for it to
	        		// finish.
	        		java.lang.Runtime.getRuntime().exec(startServerCommand, null, new File(idata.getInstallPath()));
            	}
        	}
        	catch (Throwable ex)
        	{
        		System.out.println("Start server failed: " + ex.getMessage());
        		NSInstallerUtil.logError(ex.getMessage());
        		
        		return false;
        	}
        }
        
        return true;
    }
}
