/*
 * Console counterpart of the expired-keys notice: it prints the two NSExpiredCheckPanel texts on
 * separate lines and always returns false from doRunConsole, while the pre-run hook defers to
 * NSExpiredCheckPreAction.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.NSExpiredCheckPreAction;

public class NSExpiredCheckPanelConsoleHelper extends NSBasePanelConsoleHelper {

    public boolean doRunConsole( AutomatedInstallData installData ) {

        String title = loadText( installData, "expiredKeysFound1" );
        title = title + "\r\n";
        title = title + loadText( installData, "expiredKeysFound2" );
        System.out.println( title );

        return false;
    }

    public boolean preRunConsole( AutomatedInstallData idata ) {

        return new NSExpiredCheckPreAction().executePreAction( idata, this );
    }

    /**
     * Uses the same key prefix as the graphical panel, so both show the same wording.
     */
    private String loadText( final AutomatedInstallData idata, final String id ) {
        
        String text = idata.langpack.getString( "NSExpiredCheckPanel." + id );
        return parseText( idata, text );
    }
}
