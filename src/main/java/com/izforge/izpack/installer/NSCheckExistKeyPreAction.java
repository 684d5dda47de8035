package com.izforge.izpack.installer;

import com.izforge.izpack.util.AbstractUIHandler;

/**
 * Returns true to skip the existing-key panel, and fills SNO, KEY and GET_RC_KEY for it.
 */
public class NSCheckExistKeyPreAction extends NSPanelPreAction {
    
    @Override
    public boolean executePreAction(AutomatedInstallData adata, AbstractUIHandler handler) {
            
        boolean skip = true;
        char result = NSInstallerUtil.getActivationType(adata);
        if (result == 'A') {
            return true;
        }
        
        // One-element arrays serve as out parameters for readLicenseFile.
        boolean usingRcLic[] = new boolean[1];
        String activation[] = new String[1];
        String key[] = new String[1];
        NSInstallerUtil.readLicenseFile(this, adata,  activation, key, usingRcLic);
        
        // A non-empty activation code shows the panel with SNO and KEY filled in.
        if (activation[0] != null && activation[0].length() > 0) {
            skip = false;            
            adata.setVariable("SNO", activation[0]);         
            adata.setVariable("KEY", NSInstallerUtil.trimKey(key[0]));
        }
        adata.setVariable("GET_RC_KEY", usingRcLic[0] ? "TRUE" : "FALSE");
        // Offline mode overrides a key read from .rc.lic: GET_RC_KEY and SNO are reset and the
        // panel is skipped.
        if (usingRcLic[0] && NSInstallerUtil.isOfflineMode()) {
            adata.setVariable("GET_RC_KEY", "FALSE");
            adata.setVariable("SNO", "");
            skip = true;                
        } else {
            // For 'O' without a .rc.lic key the panel is skipped too, and LIC_VER_INT comes from
            // the found code or, if none, from the stored activation code.
            if (!usingRcLic[0] && (result == 'O')) {
                adata.setVariable("GET_RC_KEY", "FALSE");
                adata.setVariable("SNO", "");
                skip = true;  
                if (activation[0] == null) {                
                    activation[0] = NSInstallerUtil.getActivationCode(adata);
                }
                adata.setVariable("LIC_VER_INT", String.valueOf(NSInstallerUtil.serialToBuildNumber(activation[0])));
            }
        }   
        return skip;        
    }

}
