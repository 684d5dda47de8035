/*
 * Runs a subclass's executePostAction when the panel is left and records its boolean with
 * setPanelValidated; the default returns true.
 */
package com.izforge.izpack.installer;

import com.izforge.izpack.util.AbstractUIHandler;

public class NSPanelPostAction extends NSPanelAction {
    
    @Override
    public void executeAction(AutomatedInstallData adata, AbstractUIHandler handler) {
        // A TRUE SKIP_PANEL is consumed here: it is reset to FALSE, and no post-action runs, so
        // the panel's validation state is not set.
        if ("TRUE".equalsIgnoreCase(adata.getVariables().getProperty("SKIP_PANEL"))) {
            adata.setVariable("SKIP_PANEL", "FALSE");
            return;
        }
        NSInstallerUtil.logInfo("[" + getClass().getName()+ "].[executePostAction] start");
        NSInstallerUtil.setPanelValidated(adata, executePostAction(adata, handler));
        NSInstallerUtil.logInfo("[" + getClass().getName()+ "].[executePostAction] end");        
    }

    public boolean executePostAction(AutomatedInstallData adata, AbstractUIHandler handler) {
        return true;
    }

}
