/*
 * Decides before the automatic trial panel whether it can be skipped; true skips it. An earlier
 * AUTOMATIC_ACTIVATE skips it at once. Otherwise the activation result is stored in
 * ACTIVATION_TYPE. For an existing 'A' license, the user chooses between keeping it and deleting
 * the license files to start over.
 */
package com.izforge.izpack.installer;

import com.izforge.izpack.util.AbstractUIHandler;

public class NSAutomaticTrialPreAction extends NSPanelPreAction {
    
    @Override
    public boolean executePreAction(AutomatedInstallData adata, AbstractUIHandler handler) {        
        if ("TRUE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(adata, "AUTOMATIC_ACTIVATE"))) {            
            return true;
        }
        char result = NSInstallerUtil.checkLicenseActivation(this, adata);
        adata.setVariable("ACTIVATION_TYPE", "" + result);
        if (result == 'A') {
            String appname = NSInstallerUtil.getVariableValue(adata, "APPNAME");
            // For 'A', any answer other than yes keeps the existing license and skips the panel.
            if (handler.askQuestion(appname, 
                NSInstallerUtil.getLocalizedMessage(adata, "NSLicPanel2", "foundFull1") + "\r\n" +
                    NSInstallerUtil.getLocalizedMessage(adata, "NSLicPanel2", "foundFull2"), AbstractUIHandler.CHOICES_YES_NO) != AbstractUIHandler.ANSWER_YES) {
                    adata.setVariable("AUTOMATIC_ACTIVATE", "TRUE");                    
                    return true;
            }            
            // Clears any earlier error so the warning below shows only what deleteLicenseFiles
            // reports.
            pendingCode = -1;
            pendingException = null;
            if (!NSInstallerUtil.deleteLicenseFiles(this, adata)) {
                handler.emitWarning(appname, pendingException);
                // After a failed delete the whole check runs again and asks the question anew.
                return executePreAction(adata, handler);
            }            
        }        
        // Reached for every result except a kept 'A' license, and the panel is then shown.
        NSInstallerUtil.prepareLicenseFilePath(adata);
        return false;
    }

}
