/*
 * Activates after the existing-key panel, and its boolean validates the panel. With the radio set
 * to YES, the full key is activated, and a success in an activate-only license install ends setup
 * through finishActivationAndExit. Otherwise SNO and KEY are cleared and activateAndStore runs.
 */
package com.izforge.izpack.installer;

import com.izforge.izpack.util.AbstractUIHandler;

public class NSCheckExistKeyPostAction extends NSPanelPostAction {
    
    @Override
    public boolean executePostAction(AutomatedInstallData adata, AbstractUIHandler handler) {
        if ("YES".equalsIgnoreCase(NSInstallerUtil.getVariableValue(adata, "CHECK_KEY_PANEL_RADIO_BUTTON"))) {
            boolean ret = NSInstallerUtil.activateFull(this, adata, handler);
            if (ret && "TRUE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(adata, "INCLUDE_ACTIVATE_ONLY")) && 
                    "TRUE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(adata, "INSTALL_LIC_ONLY"))) {                
                return NSInstallerUtil.finishActivationAndExit(adata, handler);                    
            }
            return ret;
        }
        // SNO and KEY, which NSCheckExistKeyPreAction fills from the license file, are emptied
        // before any activation on this branch.
        adata.setVariable("SNO", "");
        adata.setVariable("KEY", "");        
        if ('O' == NSInstallerUtil.getActivationType(adata)) {
            // For 'O' the build number is parsed from the activation code first, and ACTIVATION_TYPE
            // is set back to 'O' whatever activateAndStore left.
            adata.setVariable("LIC_VER_INT", String.valueOf(NSInstallerUtil.serialToBuildNumber(NSInstallerUtil.getActivationCode(adata))));
            boolean ret = NSInstallerUtil.activateAndStore(this, adata, handler);    
            adata.setVariable("ACTIVATION_TYPE", "O");    
            return ret;
        }
        return NSInstallerUtil.activateAndStore(this, adata, handler);
    }

}
