/*
 * Console and properties-file front end for the two-mode license entry. Properties-file runs copy
 * SNO and, outside product key mode, KEY into install variables and then run
 * NSLicPanel2PostAction; template generation writes the matching empty lines; interactive runs
 * prompt for the same values. Trial panels, as reported by the inherited isTrialPanel, skip the
 * license values in both file paths.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.NSInstallerUtil;
import com.izforge.izpack.installer.NSLicPanel2PostAction;
import com.izforge.izpack.installer.NSLicPanel2PreAction;

import java.io.PrintWriter;
import java.util.Properties;

public class NSLicPanel2ConsoleHelper extends NSBasePanelConsoleHelper {

    public boolean runConsoleFromPropertiesFile( AutomatedInstallData installData, Properties p ) {

        if (!isTrialPanel(installData))
        {
            installData.setVariable( "SNO", p.getProperty( "SNO" ) );

            if (!isProductKeyUsed(installData))
            {
	            installData.setVariable( "KEY", p.getProperty( "KEY" ) );
            }
        }
        
        // The post action's result decides the run even for a trial panel, where no values were
        // copied.
        return new NSLicPanel2PostAction().executePostAction( installData, this );
    }

    public boolean runGeneratePropertiesFile( AutomatedInstallData installData, PrintWriter printWriter ) {

    	if (!isTrialPanel(installData))
    	{
    		// Empty assignments form a template for the user to fill; KEY is left out in product
    		// key mode, and the method always returns true.
    		printWriter.println("SNO" + "=");
    		
    		if (!isProductKeyUsed(installData))
    		{
    			printWriter.println("KEY" + "=");
    		}
    	}
    	return true;
    }

    public boolean doRunConsole( AutomatedInstallData installData ) {

        String msg = null;
        boolean inputParsed = true;

        if (!isProductKeyUsed(installData))
        {
	        msg = loadText( installData, "consoleSno" );
	        // A failed SNO input ends the panel before KEY is asked.
	        inputParsed = processTextInput( installData, msg, "SNO" );
	    
	        if( !inputParsed )
	            return false;
	        
	        msg = loadText( installData, "consoleKey" );
	        inputParsed = processTextInput( installData, msg, "KEY" );
        }
        else
        {
			// Activation type O prints the build-date-limited notice, with LIC_VER_INT inserted by
			// String.format, before the product key prompt; the product key is stored in SNO.
			if ('O' == NSInstallerUtil.getActivationType(installData)) {
				msg = loadText(installData, "consoleBuildDateLimited");
				msg = String.format(msg, NSInstallerUtil
						.getVariableValue(installData, "LIC_VER_INT"));
				System.out.println(msg);
			}

        	msg = loadText( installData, "consoleProductKey" );
	        inputParsed = processTextInput( installData, msg, "SNO" );
        }
        
        if( !inputParsed )
            return false;
        
        // Answer 1 accepts, 2 returns false, and any other answer runs the whole panel again
        // through runConsole.
        int ch = askEndOfConsolePanel();
        if( ch == 1 )
            return true;
        else if( ch == 2 )
            return false;
        else
            return runConsole( installData );
   }
    
    private String loadText( final AutomatedInstallData idata, final String id ) {
        
        String text = idata.langpack.getString( "NSLicPanel2." + id );
        text = parseText( idata, text );

        return text;
    }

    public boolean preRunConsole( AutomatedInstallData idata ) {

        return new NSLicPanel2PreAction().executePreAction( idata, this );
    }
    
    public boolean postRunConsole( AutomatedInstallData idata ) {

        return new NSLicPanel2PostAction().executePostAction( idata, this );
    }
    
    /**
     * An unset USE_PRODUCT_KEY gives null, which equalsIgnoreCase treats as not equal, so
     * serial-and-key mode is the default.
     */
    private static boolean isProductKeyUsed( final AutomatedInstallData idata ) {
        
        String useProductKey = idata.getVariables().getProperty( "USE_PRODUCT_KEY" );
        return "TRUE".equalsIgnoreCase( useProductKey );
    }
}
