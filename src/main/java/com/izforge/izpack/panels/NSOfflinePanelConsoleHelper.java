/*
 * Console version of the offline key step: prints the intro text, the SNO serial number and
 * LicenseManager's node id, then reads OFFLINE_KEY through processTextInput and returns that
 * call's result. The pre and post steps delegate to fresh NSOfflinePanelPreAction and
 * NSOfflinePanelPostAction instances, passing this helper along.
 */
package com.izforge.izpack.panels;

import NorvoTix.LicenseManager;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.NSOfflinePanelPostAction;
import com.izforge.izpack.installer.NSOfflinePanelPreAction;
import com.izforge.izpack.installer.NSInstallerUtil;

public class NSOfflinePanelConsoleHelper extends NSBasePanelConsoleHelper {
    @Override
    public boolean doRunConsole(AutomatedInstallData idata) {
        System.out.println(getLocalizedString(idata, "topLabel"));
        System.out.println(getLocalizedString(idata, "keyLabel") + " "
                + NSInstallerUtil.getVariableValue(idata, "SNO"));
        System.out.println(getLocalizedString(idata, "nodeIdLabel") + " " + LicenseManager.getNodeId());
        return processTextInput(idata, getLocalizedString(idata, "offlineKeyLable"), "OFFLINE_KEY");
    }

    /**
     * Uses the same NSOfflinePanel. prefix as the GUI panel, so both modes show the same langpack
     * strings.
     */
    private String getLocalizedString(AutomatedInstallData idata, String key) {
        // Parse the langpack
        return parseText(idata, idata.langpack.getString("NSOfflinePanel." + key));
    }

    @Override
    public boolean preRunConsole(AutomatedInstallData idata) {
        NSOfflinePanelPreAction act = new NSOfflinePanelPreAction();
        return act.executePreAction(idata, this);
    }

    @Override
    public boolean postRunConsole(AutomatedInstallData idata) {
        NSOfflinePanelPostAction act = new NSOfflinePanelPostAction();
        return act.executePostAction(idata, this);

    }
}
