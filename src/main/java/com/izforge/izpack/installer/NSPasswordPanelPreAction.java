/*
 * Clears the REGDATA_REALM_ADMIN_PASSWORD attribute. It then skips the password panel when
 * REALM_FILE_NAME is unset or empty, or when that file already exists under the install path.
 */
package com.izforge.izpack.installer;

import com.izforge.izpack.util.AbstractUIHandler;

import java.io.File;

public class NSPasswordPanelPreAction extends NSPanelPreAction {
    
    @Override
    public boolean executePreAction(AutomatedInstallData adata, AbstractUIHandler handler) {
        adata.setAttribute("REGDATA_REALM_ADMIN_PASSWORD", "");
        String realmFileName = NSInstallerUtil.getVariableValue(adata, "REALM_FILE_NAME");
        return (realmFileName == null || realmFileName.length() <= 0 || new File(adata.getInstallPath(), realmFileName).exists());                      
    }

}
