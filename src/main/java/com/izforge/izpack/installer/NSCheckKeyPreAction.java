/*
 * Sets ACTIVATION_TYPE for the check-key panel and returns whether to skip it. Without
 * USE_LICENSE_FILE the type is 'F'. Only 'A', 'x' and 'I' show the panel; 'F' and 'O' skip it.
 */
package com.izforge.izpack.installer;

import com.izforge.izpack.util.AbstractUIHandler;

public class NSCheckKeyPreAction extends NSPanelPreAction {

    @Override
    public boolean executePreAction(AutomatedInstallData adata, AbstractUIHandler handler) {        
        boolean skip = true;
        char result = 0;
        if ("TRUE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(adata, "USE_LICENSE_FILE"))) {
            result = NSInstallerUtil.checkLicenseActivation(this, adata);            
            NSInstallerUtil.prepareLicenseFilePath(adata);            
        } else {
            result = 'F';
        }        
        adata.setVariable("ACTIVATION_TYPE", "" + result);
        if (result == 'A' || result == 'x' || result == 'I') {            
            skip = false;
        } else if (result == 'F' || result == 'O') {            
            skip = true;
        } else {
            // Any other code skips the panel and runs activateAndStore at once, and its result is
            // not used.
            skip = true;
            NSInstallerUtil.activateAndStore(this, adata, handler);
        }
        return skip;        
    }
}
