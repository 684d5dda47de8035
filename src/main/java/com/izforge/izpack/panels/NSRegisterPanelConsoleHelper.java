/*
 * Console and properties-file versions of the registration step, limited to name and email. The
 * console path prompts for both, then asks how to continue: choice 1 checks the trimmed values and
 * calls runConsole again if either is empty, 2 returns false, and any other answer also calls
 * runConsole again. Pre and post steps delegate to fresh NSRegisterPreAction and
 * NSRegisterPostAction instances.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.NSRegisterPostAction;
import com.izforge.izpack.installer.NSRegisterPreAction;
import com.izforge.izpack.installer.NSInstallerUtil;

import java.io.PrintWriter;
import java.util.Properties;

public class NSRegisterPanelConsoleHelper extends NSBasePanelConsoleHelper {
    @Override
    public boolean runConsoleFromPropertiesFile(AutomatedInstallData idata, Properties p) {
        // Properties.getProperty returns null for a missing key, and that null is passed to
        // setVariable before the post action runs.
        idata.setVariable("REGDATA_NAME", p.getProperty("REGDATA_NAME"));
        idata.setVariable("REGDATA_EMAIL", p.getProperty("REGDATA_EMAIL"));
        return new NSRegisterPostAction().executePostAction(idata, this);
    }

    @Override
    public boolean runGeneratePropertiesFile(AutomatedInstallData idata, PrintWriter printWriter) {
        // Writes both keys with empty values, the two names runConsoleFromPropertiesFile reads
        // back.
        printWriter.println("REGDATA_NAME=");
        printWriter.println("REGDATA_EMAIL=");

        return true;
    }

    @Override
    public boolean doRunConsole(AutomatedInstallData idata) {
        System.out.println(getLocalizedString(idata, "consoleDesc"));
        // A false result from processTextInput ends the step at once, before the email prompt.
        if (!processTextInput(idata, getLocalizedString(idata, "consoleName"), "REGDATA_NAME")) {
            return false;
        }

        if (!processTextInput(idata, getLocalizedString(idata, "consoleEmail"), "REGDATA_EMAIL")) {
            return false;
        }

        int choice = askEndOfConsolePanel();
        if (choice == 1) {
            String strName = NSInstallerUtil.trimKey(idata.getVariable("REGDATA_NAME"));

            String strEmailAddr = NSInstallerUtil.trimKey(idata.getVariable("REGDATA_EMAIL"));
            if (strName.length() == 0 || strEmailAddr.length() == 0) {
                System.out.println(getLocalizedString(idata, "nameAndEmailRequired"));
                // Retries by calling runConsole again instead of looping here, so each retry nests
                // one more call.
                return runConsole(idata);
            }
            return true;
        } else if (choice == 2) {
            return false;
        }

        return runConsole(idata);
    }

    @Override
    public boolean preRunConsole(AutomatedInstallData idata) {
        NSRegisterPreAction act = new NSRegisterPreAction();
        return act.executePreAction(idata, this);
    }

    @Override
    public boolean postRunConsole(AutomatedInstallData idata) {
        NSRegisterPostAction act = new NSRegisterPostAction();
        return act.executePostAction(idata, this);
    }

    private String getLocalizedString(AutomatedInstallData idata, String key) {
        // Parse the langpack
        return parseText(idata, idata.langpack.getString("NSRegisterPanel." + key));
    }
}
