/*
 * Acts on the check-key panel using the one-character ACTIVATION_TYPE stored by
 * NSCheckKeyPreAction. Unless USE_LICENSE_FILE is TRUE, it simply validates. 'A' may keep the
 * found license, 'x' and 'I' run activateAndStore, and any other code validates the panel.
 */
package com.izforge.izpack.installer;

import com.izforge.izpack.util.AbstractUIHandler;

public class NSCheckKeyPostAction extends NSPanelPostAction {
    
    @Override
    public boolean executePostAction(AutomatedInstallData adata, AbstractUIHandler handler) {        
        if (!"TRUE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(adata, "USE_LICENSE_FILE"))) {
            return true;
        }
        char result = NSInstallerUtil.getVariableValue(adata, "ACTIVATION_TYPE").charAt(0);
        if (result == 'A') {            
            return handleActivation(adata, handler);
        } else if (result == 'x') {
            // With activate-only enabled and the radio not set to YES, a fresh 'x' activation is
            // marked as a license-only install.
            if ("TRUE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(adata, "INCLUDE_ACTIVATE_ONLY")) &&
                    !"YES".equalsIgnoreCase(NSInstallerUtil.getVariableValue(adata, "CHECK_KEY_PANEL_RADIO_BUTTON"))) {
                adata.setVariable("INSTALL_LIC_ONLY", "TRUE");
            }
            return NSInstallerUtil.activateAndStore(this, adata, handler);
        } else if (result == 'I') {
            return NSInstallerUtil.activateAndStore(this, adata, handler);
        }
        return true;
    }
    /**
     * Radio YES keeps the existing license: uninstall data is recorded and the RTK is read into
     * the install data, with no new activation.
     */
    private boolean handleActivation(AutomatedInstallData adata, AbstractUIHandler handler) {
        if ("YES".equalsIgnoreCase(NSInstallerUtil.getVariableValue(adata, "CHECK_KEY_PANEL_RADIO_BUTTON"))) {
            NSInstallerUtil.addUninstallData(adata);
            NSInstallerUtil.readRtkIntoData(this, handler, adata);
            return true;
        }
        return NSInstallerUtil.activateAndStore(this, adata, handler);
    }

}
