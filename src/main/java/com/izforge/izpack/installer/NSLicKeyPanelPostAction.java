/*
 * Runs full activation after the license-key panel and returns whether the panel is validated. If
 * it succeeds in an install where both INCLUDE_ACTIVATE_ONLY and INSTALL_LIC_ONLY are TRUE, setup
 * ends through finishActivationAndExit.
 */
package com.izforge.izpack.installer;

import com.izforge.izpack.util.AbstractUIHandler;

public class NSLicKeyPanelPostAction extends NSPanelPostAction {
    @Override
    public boolean executePostAction(AutomatedInstallData adata, AbstractUIHandler handler) {
        boolean ret = NSInstallerUtil.activateFull(this, adata, handler);
        if (ret && "TRUE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(adata, "INCLUDE_ACTIVATE_ONLY")) && 
                "TRUE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(adata, "INSTALL_LIC_ONLY"))) {
            return NSInstallerUtil.finishActivationAndExit(adata, handler);
        }
        return ret;
    }
}
