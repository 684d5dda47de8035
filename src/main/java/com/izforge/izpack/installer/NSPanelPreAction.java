/*
 * Runs a subclass's executePreAction before the panel and passes its boolean to setSkipPanel,
 * where true means skip. The default returns false, so the panel is shown unless a subclass
 * decides otherwise.
 */
package com.izforge.izpack.installer;

import com.izforge.izpack.util.AbstractUIHandler;

public class NSPanelPreAction extends NSPanelAction {
        
    @Override
    public void executeAction(AutomatedInstallData adata, AbstractUIHandler handler) {        
        NSInstallerUtil.logInfo("[" + getClass().getName()+ "].[executePreAction] start");
        NSInstallerUtil.setSkipPanel(adata, executePreAction(adata, handler));
        NSInstallerUtil.logInfo("[" + getClass().getName()+ "].[executePreAction] end");
        
    }

    public boolean executePreAction(AutomatedInstallData adata, AbstractUIHandler handler) {
        return false;
    }

}
