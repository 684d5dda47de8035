/*
 * Skips the offline panel for activation type '0' or 'A'; for any other type, the panel is shown
 * only in offline mode.
 */
package com.izforge.izpack.installer;

import com.izforge.izpack.util.AbstractUIHandler;

public class NSOfflinePanelPreAction extends NSPanelPreAction {
    @Override
    public boolean executePreAction(AutomatedInstallData adata, AbstractUIHandler handler) 
    {
        char result = NSInstallerUtil.getActivationType(adata);
        if (result == '0' ||  result == 'A') {
            return true;
        }
        return !NSInstallerUtil.isOfflineMode();
    }
}
