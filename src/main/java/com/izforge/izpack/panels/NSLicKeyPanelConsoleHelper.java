/*
 * Console version of the license key panel: it prints the NSLicKeyPanel.topLabel text, then
 * prompts with the keyLabel text and stores the answer in KEY through the inherited
 * processTextInput, whose result becomes the panel result. Pre- and post-run checks are delegated
 * to NSLicKeyPanelPreAction and NSLicKeyPanelPostAction, each given this helper.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.NSLicKeyPanelPostAction;
import com.izforge.izpack.installer.NSLicKeyPanelPreAction;

public class NSLicKeyPanelConsoleHelper extends NSBasePanelConsoleHelper {

    public boolean doRunConsole( AutomatedInstallData installData ) {

        String msg = loadText( installData, "topLabel" );
        System.out.println( msg );

        msg = loadText( installData, "keyLabel" );
        return processTextInput( installData, msg, "KEY" );
    }

    private String loadText( final AutomatedInstallData idata, final String id ) {
        
        String text = idata.langpack.getString( "NSLicKeyPanel." + id );
        return parseText( idata, text );
    }

    public boolean preRunConsole( AutomatedInstallData idata ) {

        return new NSLicKeyPanelPreAction().executePreAction( idata, this );
    }

    public boolean postRunConsole( AutomatedInstallData idata ) {

        return new NSLicKeyPanelPostAction().executePostAction( idata, this );
    }
}
