/*
 * Shows the license-key panel only when NEED_ACCESS_CODE is TRUE in any letter case; unset or
 * other values skip it.
 */
package com.izforge.izpack.installer;

import com.izforge.izpack.util.AbstractUIHandler;

public class NSLicKeyPanelPreAction extends NSPanelPreAction {
    @Override
    public boolean executePreAction(AutomatedInstallData adata, AbstractUIHandler handler) {
        return !"TRUE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(adata, "NEED_ACCESS_CODE"));
    }
}
