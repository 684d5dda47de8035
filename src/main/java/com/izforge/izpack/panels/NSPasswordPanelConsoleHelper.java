/*
 * Skips the password step outside the GUI: runConsole returns true without prompting or setting a
 * variable, and both properties-file methods return false without reading properties or writing a
 * line.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.installer.AutomatedInstallData;

import java.io.PrintWriter;
import java.util.Properties;

public class NSPasswordPanelConsoleHelper extends NSBasePanelConsoleHelper {
    @Override
    public boolean runConsoleFromPropertiesFile(AutomatedInstallData idata, Properties p) {
        return false;
    }

    @Override
    public boolean runGeneratePropertiesFile(AutomatedInstallData idata, PrintWriter printWriter) {
        return false;
    }

    @Override
    public boolean runConsole(AutomatedInstallData idata) {
        return true;
    }
}
