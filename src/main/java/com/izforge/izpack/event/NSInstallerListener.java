/*
 * Runs license and setup follow-up steps once all packs are installed. Every other hook is empty,
 * and isFileListener returns false. afterPacks calls three NSInstallerUtil steps in a fixed order:
 * realm password, uninstall data, then the Android demo library path. Outside the console
 * installer, it then opens the README_URL variable in a browser.
 */
package com.izforge.izpack.event;

import com.izforge.izpack.Pack;
import com.izforge.izpack.PackFile;
import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.NSInstallerUtil;
import com.izforge.izpack.panels.InstallPanelConsoleHelper;
import com.izforge.izpack.util.AbstractUIProgressHandler;
import com.izforge.izpack.util.VariableSubstitutor;

import java.io.File;

public class NSInstallerListener implements InstallerListener {
    public NSInstallerListener() {
    }

    public void beforePacks(
        AutomatedInstallData adata, Integer integer, AbstractUIProgressHandler handler)
            throws Exception {
    }

    public void beforePack(Pack pack, Integer integer, AbstractUIProgressHandler handler)
            throws Exception {
    }

    public void afterPacks(AutomatedInstallData adata, AbstractUIProgressHandler handler)
            throws Exception {
        NSInstallerUtil.updateRealmPassword(adata);
        NSInstallerUtil.addUninstallData(adata);
        NSInstallerUtil.changeAndroidDemoLibPath(adata);
        // A console install skips the browser step entirely.
        if (!(handler instanceof InstallPanelConsoleHelper)) {
            String url = NSInstallerUtil.getVariableValue(adata, "README_URL");
            if (url != null) {
                // Variable references inside README_URL are resolved before the scheme test, so a
                // value built from variables is judged by its final text.
                url = new VariableSubstitutor(adata.getVariables()).substitute(url, null);
                if (url.toUpperCase().startsWith("HTTP")) {
                    // The bld parameter carries VER_INT and is appended to the end of the resolved
                    // URL as returned by urlEncodeParam.
                    url = url + NSInstallerUtil.urlEncodeParam("bld", NSInstallerUtil.getVariableValue(adata, "VER_INT"));
                }
                NSInstallerUtil.openUrlInBrowser(url);
            }
        }
    }

    public void afterPack(Pack pack, Integer integer, AbstractUIProgressHandler handler)
            throws Exception {
    }

    public boolean isFileListener() {
        return false;
    }

    public void beforeDir(File file, PackFile packfile)
            throws Exception {
    }

    public void afterDir(File file, PackFile packfile)
            throws Exception {
    }

    public void beforeFile(File file, PackFile packfile)
            throws Exception {
    }

    public void afterFile(File file, PackFile packfile)
            throws Exception {
    }

    public void afterInstallerInitialization(AutomatedInstallData adata)
            throws Exception {
    }

}
