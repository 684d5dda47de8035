/*
 * Drives the console version of a license-key check: it asks NSInstallerUtil which activation
 * state applies and shows one of three prompts, each built from langpack texts under the
 * NSCheckKeyPanel prefix. The pre- and post-run hooks hand this helper to separate action objects,
 * while doRunConsole only prints texts and reads the user's choice. The chosen prompt's boolean
 * becomes the console panel's result, and the expiring and unactivated prompts show themselves
 * again when the user answers 3 at the end-of-panel question.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.NSCheckKeyPostAction;
import com.izforge.izpack.installer.NSCheckKeyPreAction;
import com.izforge.izpack.installer.NSInstallerUtil;

public class NSCheckKeyPanelConsoleHelper extends NSBasePanelConsoleHelper {

    public boolean doRunConsole( AutomatedInstallData installData ) {

        // Only the returned character picks the prompt: 'A' leads to the existing-keys texts, 'x'
        // to the expiring-keys texts, and any other value falls through to the unactivated-keys
        // prompt.
        char activationType = NSInstallerUtil.checkLicenseActivation( this, installData );
        if( activationType == 'A' ) {
            return showExistingKeysPrompt( installData );
        } else if( activationType == 'x' ) {
            return showExpiringKeysPrompt( installData );
        } else {
            return showUnactivatedKeysPrompt( installData );
        }
    }

    /**
     * Pre- and post-run work lives in separate action classes, and a fresh action object is
     * created on each call; its boolean is returned unchanged.
     */
    public boolean preRunConsole( AutomatedInstallData idata ) {

        return new NSCheckKeyPreAction().executePreAction( idata, this );
    }
    
    public boolean postRunConsole( AutomatedInstallData idata ) {

        return new NSCheckKeyPostAction().executePostAction( idata, this );
    }
    
    /**
     * Looks up NSCheckKeyPanel.<id> in the langpack, so id existingKeysDesc reads
     * NSCheckKeyPanel.existingKeysDesc, and passes the text through the inherited parseText.
     */
    private String loadText( final AutomatedInstallData idata, final String id ) {
        
        String text = idata.langpack.getString( "NSCheckKeyPanel." + id );
        return parseText( idata, text );
    }
    
    private boolean showExistingKeysPrompt( final AutomatedInstallData idata ) {

        // Description and option list are printed as one block, each followed by CRLF, before the
        // choice is asked.
        String title = loadText( idata, "existingKeysDesc" );
        title = title + "\r\n";
        title = title + loadText( idata, "existingKeysOpts" );
        title = title + "\r\n";
        System.out.println( title );

        // The variable title is reused here as the first option text; the three texts and the
        // variable name CHECK_KEY_PANEL_RADIO_BUTTON go to getUserChoice, whose boolean is this
        // prompt's result.
        title = loadText( idata, "useExistingOpt" );
        String msg1 = loadText( idata, "getNewLicenseOpt" );
        String msg2 = loadText( idata, "newLicenseNote" );
        
        return NSInstallerUtil.getUserChoice( title, msg1, msg2, idata, "CHECK_KEY_PANEL_RADIO_BUTTON" );
    }
    
    private boolean showExpiringKeysPrompt( final AutomatedInstallData idata ) {

        String title = loadText( idata, "expiringKeysDesc" );
        title = title + "\r\n";
        
        // With INCLUDE_ACTIVATE_ONLY set to TRUE in any letter case, the user picks between two
        // options through getUserChoice; any other value, or none, prints the standard options and
        // note and uses the end-of-panel question instead.
        if ( "TRUE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(idata,"INCLUDE_ACTIVATE_ONLY")) ) {

            title = title + loadText( idata, "expiringKeysOptsJPN" );
            title = title + "\r\n";
            System.out.println( title );
            
            String msg1 = loadText( idata, "installUpdateKeys" );
            String msg2 = loadText( idata, "installKeysOnly" );
            String msg3 = "";  // No note
            
            // Unlike the existing-keys prompt, the first argument here is an option text rather
            // than a heading, and the note is empty.
            return NSInstallerUtil.getUserChoice( msg1, msg2, msg3, idata, "CHECK_KEY_PANEL_RADIO_BUTTON" );
        } else {

            title = title + loadText( idata, "expiringKeysOpts" );
            title = title + "\r\n";
            title = title + loadText( idata, "expiredLicenseNote" );
            title = title + "\r\n";
            System.out.println( title );

            // Answer 1 accepts the panel, 3 shows this prompt again by recursion, and every other
            // answer, 2 included, returns false.
            int ch = askEndOfConsolePanel();
            if( ch == 1 )
                return true;
            else if( ch == 3 )
                return showExpiringKeysPrompt( idata );
            else
                return false;
        }
    }

    /**
     * Same flow as the standard branch of the expiring prompt with only the description text
     * changed; it reuses the expiringKeysOpts and expiredLicenseNote texts.
     */
    private boolean showUnactivatedKeysPrompt( final AutomatedInstallData idata ) {

        String title = loadText( idata, "unactivatedKeysDesc" );
        title = title + "\r\n";
        title = title + loadText( idata, "expiringKeysOpts" );
        title = title + "\r\n";
        title = title + loadText( idata, "expiredLicenseNote" );
        title = title + "\r\n";
        System.out.println( title );

        int ch = askEndOfConsolePanel();
        if( ch == 1 )
            return true;
        else if( ch == 3 )
            return showUnactivatedKeysPrompt( idata );
        else
            return false;
    }
}
