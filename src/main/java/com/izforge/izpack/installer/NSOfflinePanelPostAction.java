/*
 * Checks the activation result after the offline panel with handleActivationResult and returns it
 * as the validation. On success in a license-only, activate-only install, setup ends through
 * finishActivationAndExit.
 */
package com.izforge.izpack.installer;

import com.izforge.izpack.util.AbstractUIHandler;

public class NSOfflinePanelPostAction extends NSPanelPostAction {
    @Override
    public boolean executePostAction(AutomatedInstallData adata, AbstractUIHandler handler) {
        boolean ret = NSInstallerUtil.handleActivationResult(this, adata, handler);
        if (ret && "TRUE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(adata, "INCLUDE_ACTIVATE_ONLY")) && 
                "TRUE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(adata, "INSTALL_LIC_ONLY"))) {            
            return NSInstallerUtil.finishActivationAndExit(adata, handler);
        }
        return ret;
    }
}
