/*
 * Completes activation after the second license panel. Online, activateLicensePanel decides the
 * result; in offline mode, runPostActivation is used instead.
 */
package com.izforge.izpack.installer;

import com.izforge.izpack.util.AbstractUIHandler;

public class NSLicPanel2PostAction extends NSPanelPostAction {
    @Override
    public boolean executePostAction(AutomatedInstallData adata, AbstractUIHandler handler) {
        NSInstallerUtil.logInfo("NSLicPanel2PostAction.executePostAction: OfflineMode=" + NSInstallerUtil.isOfflineMode());
        if (!NSInstallerUtil.isOfflineMode()) {    
            boolean ret = NSInstallerUtil.activateLicensePanel(this, adata, handler);
            // In activate-only mode, a success ends setup only when INSTALL_LIC_ONLY is TRUE and
            // no access code is needed. With NEED_ACCESS_CODE TRUE, the result is returned without
            // exiting.
            if (ret && "TRUE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(adata, "INCLUDE_ACTIVATE_ONLY"))) {            
                if ("TRUE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(adata, "NEED_ACCESS_CODE"))) {
                    return ret;
                }
                if ("TRUE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(adata, "INSTALL_LIC_ONLY"))) {
                    return NSInstallerUtil.finishActivationAndExit(adata, handler);
                } 
            }
            
            return ret;
        }
        return NSInstallerUtil.runPostActivation(this, adata, handler);        
    }
}
