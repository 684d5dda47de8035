/*
 * Skips the second license panel when the activation type is the character '0' or 'A'; any other
 * type shows it.
 */
package com.izforge.izpack.installer;

import com.izforge.izpack.util.AbstractUIHandler;

public class NSLicPanel2PreAction extends NSPanelPreAction {
    @Override
    public boolean executePreAction(AutomatedInstallData adata, AbstractUIHandler handler) 
    {
        char result = NSInstallerUtil.getActivationType(adata);
        if (result == '0' ||  result == 'A') {
            return true;
        }
        return false;
    }
}
