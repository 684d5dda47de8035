/*
 * Decides whether to show the expired-license panel; true skips it. Only a 'J' result shows it. If
 * OEM_NO_ERRORS_ON_ACTIVATION is TRUE, the panel is skipped and AUTOMATIC_ACTIVATE is set whatever
 * the result.
 */
package com.izforge.izpack.installer;

import com.izforge.izpack.util.AbstractUIHandler;

public class NSExpiredCheckPreAction extends NSPanelPreAction {
    
    @Override
    public boolean executePreAction(AutomatedInstallData adata, AbstractUIHandler handler) {
        boolean skip = true;
        char result = 0;
        // Without USE_LICENSE_FILE no check is made, and the result is taken as 'F', which skips
        // the panel.
        if ("TRUE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(adata, "USE_LICENSE_FILE"))) {
            result = NSInstallerUtil.checkLicenseActivation(this, adata);
        } else {
            result = 'F';
        }
        if ("TRUE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(adata, "OEM_NO_ERRORS_ON_ACTIVATION"))) {
            adata.setVariable("AUTOMATIC_ACTIVATE", "TRUE");
        } else { 
            if (result == 'J') {
                skip = false;
            } else if (result == 'x') {
                adata.setVariable("AUTOMATIC_ACTIVATE", "TRUE");
            } else if (result == 'F' || result == 'A' || result == 'O') {            
                skip = true;
            } else {
                // Codes not listed above skip the panel and run activateAndStore directly,
                // ignoring its return value.
                skip = true;
                NSInstallerUtil.activateAndStore(this, adata, handler);
            }
        }
        return skip;        
    }

}
