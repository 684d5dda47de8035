/*
 * Decides after the automatic trial panel whether setup can go on with a license, and returns that
 * answer as the panel's validation. It first checks the existing activation. A 'x' result, or a
 * successful trial activation for 'F' or 'A', ends in autoActivate. Otherwise it stores the
 * pending error text and a manual activation URL as installer variables. It then builds a
 * localized message from them and asks the user whether to retry or continue.
 */
package com.izforge.izpack.installer;

import com.izforge.izpack.util.AbstractUIHandler;

public class NSAutomaticTrialPostAction extends NSPanelPostAction {
    
    @Override
    public boolean executePostAction(AutomatedInstallData adata, AbstractUIHandler handler) {
        char result = 'x';        
        String appname = NSInstallerUtil.getVariableValue(adata, "APPNAME");         
        try {
            result = NSInstallerUtil.checkLicenseActivation(this, adata);
        } catch (Exception e) {
            NSInstallerUtil.logError("[" + getClass().getName() + "].[executePostAction] " + e.toString());
            // If the warning is accepted, the install goes on as if activation had succeeded;
            // otherwise the panel is not validated.
            if (handler.emitWarning(appname, NSInstallerUtil.getLocalizedMessage(adata, "NSLicPanel2", "errorValidatingLicenseStart") + e.getMessage() +
                    NSInstallerUtil.getLocalizedMessage(adata, "NSLicPanel2", NSInstallerUtil.isConsoleHandler(handler) ? "errorValidatingLicenseEndConsole" : "errorValidatingLicenseEnd"))) {
                return autoActivate(adata);
            }
            return false;            
        }
        // A 'x' result needs no trial activation and leads straight to autoActivate below.
        if (result == 'x') {
            adata.setVariable("AUTOMATIC_ACTIVATE", "TRUE");            
        } else if (result == 'F' || result == 'A') {
            NSInstallerUtil.printConsoleMessage(handler, adata, "NSLicPanel2", "automaticActivating");
            if (NSInstallerUtil.activateTrial(this, adata, handler)) {
                adata.setVariable("AUTOMATIC_ACTIVATE", "TRUE");
                NSInstallerUtil.printConsoleMessage(handler, adata, "NSLicPanel2", "consoleActivateLicSuccess");
            }
        }
        // This also takes an AUTOMATIC_ACTIVATE set TRUE by an earlier step, whatever the result
        // was.
        if ("TRUE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(adata, "AUTOMATIC_ACTIVATE"))) {
            return autoActivate(adata);
        }
        boolean continueWithoutFile = "TRUE".equalsIgnoreCase(
                NSInstallerUtil.getVariableValue(adata, "CONTINUE_WITHOUT_LICENSE_FILE_TRIAL"));
        // checkLicenseActivation is called a second time, so ACTIVATION_TYPE reflects the state
        // after the trial attempt.
        adata.setVariable("ACTIVATION_TYPE", "" + NSInstallerUtil.checkLicenseActivation(this, adata));
        // The error text is capped at 2000 characters; a 2500-character message keeps only its
        // first 2000.
        if (pendingException.length() > 2000) {
            pendingException = pendingException.substring(0, 2000);
        }
        // ERROR_ACTIVATION_MSG and MANUALLY_ACTIVATION_URL must be set before the message builders
        // run, because both builders read them back from the variables, not from the fields.
        adata.setVariable("ERROR_ACTIVATION_MSG", pendingException);
        if (pendingURL != null && pendingURL.length() > 0) {
            // The console stores the URL from the error itself. The GUI stores the keys URL from
            // getKeysUrl, while its browser still opens pendingURL.
            if (NSInstallerUtil.isConsoleHandler(handler)) {
                adata.setVariable("MANUALLY_ACTIVATION_URL", pendingURL);                                    
            } else {
                adata.setVariable("MANUALLY_ACTIVATION_URL", NSInstallerUtil.getKeysUrl(adata));
            }
        } else {
            adata.setVariable("MANUALLY_ACTIVATION_URL", "");
        }        
        // A pendingCode of -1 means no error code is pending, and the install then continues
        // through autoActivate.
        if (pendingCode != -1) {
            if (continueWithoutFile) {
                // Codes 103 and 104 pick the message variant with the download description. A yes
                // keeps the panel: the console reruns the whole action as a retry, the GUI
                // opens the pending URL.
                if (handler.askQuestion(appname,
                        buildTrialContinueMessage(adata, NSInstallerUtil.isConsoleHandler(handler)
                            , pendingCode == 104 || pendingCode == 103), AbstractUIHandler.CHOICES_YES_NO) == AbstractUIHandler.ANSWER_YES) {
                    if (NSInstallerUtil.isConsoleHandler(handler)) {
                        return executePostAction(adata, handler);
                    }
                    if (pendingURL != null && pendingURL.length() > 0) {
                        NSInstallerUtil.openBrowserForPanel(this, adata, handler, pendingURL);    
                    }
                    return false;
                }
            } else {
                // Without the trial fallback the user gets the general continue message. In the
                // GUI askAndContinue never validates the panel; in the console it either retries
                // or refuses.
                return askAndContinue(adata, appname,
                    buildContinueMessage(adata, NSInstallerUtil.isConsoleHandler(handler)
                        , pendingCode == 104 || pendingCode == 103),
                    handler);
            }
        } else {
            return autoActivate(adata);            
        }
        // Reached when the trial question gets any answer other than yes: the install goes on
        // without a license file.
        return autoActivate(adata);
        
    }
    /**
     * Shared exit for every accepted outcome: it marks activation as automatic, records uninstall
     * data and validates the panel.
     */
    private boolean autoActivate(AutomatedInstallData adata) {
        adata.setVariable("AUTOMATIC_ACTIVATE", "TRUE");    
        NSInstallerUtil.addUninstallData(adata);
        return true;
    }  
    
    /**
     * The warning's answer drives the result. In the console, a yes reruns executePostAction as a
     * retry and a no returns false. In the GUI, a yes opens pendingURL, and false is returned
     * either way, so the panel stays.
     */
    private boolean askAndContinue(AutomatedInstallData adata, String title, String msg, AbstractUIHandler handler) {
        boolean ret = handler.emitWarning(title, msg);                    
        if (NSInstallerUtil.isConsoleHandler(handler)) {
            if (ret) {
                return executePostAction(adata, handler);
            }
            return false;            
        }
        if (ret && pendingURL != null && pendingURL.length() > 0) {
            NSInstallerUtil.openBrowserForPanel(this, adata, handler, pendingURL);    
        }
        return false;        
    }
    
    /**
     * Joins localized NSLicPanel2 texts with getLineBreak separators, and adds the URL hint only
     * when MANUALLY_ACTIVATION_URL is non-empty. For example, in the GUI with a URL and
     * badServerOrService true, the message is downloadingErrorContinue, the error text,
     * downloadingErrorContinue2Url, downloadDesc, then downloadingErrorContinue3 with no trailing
     * break.
     */
    private static String buildContinueMessage(AutomatedInstallData adata, boolean isconsole, boolean badServerOrService) {
        String ret = NSInstallerUtil.getLocalizedMessage(adata, "NSLicPanel2", "downloadingErrorContinue") + NSInstallerUtil.getLineBreak(isconsole) +
                    NSInstallerUtil.getVariableValue(adata, "ERROR_ACTIVATION_MSG") + NSInstallerUtil.getLineBreak(isconsole);
        String url = NSInstallerUtil.getVariableValue(adata, "MANUALLY_ACTIVATION_URL");        
        if (url != null && url.length() > 0) {
            if (isconsole) {
                ret = ret + NSInstallerUtil.getLocalizedMessage(adata, "NSLicPanel2", "downloadingErrorContinue2Console") + NSInstallerUtil.getLineBreak(isconsole);
            } else {
                if (badServerOrService) {
                    ret = ret + NSInstallerUtil.getLocalizedMessage(adata, "NSLicPanel2", "downloadingErrorContinue2Url") + NSInstallerUtil.getLineBreak(isconsole);
                } else {
                    ret = ret + NSInstallerUtil.getLocalizedMessage(adata, "NSLicPanel2", "downloadingErrorContinue2TrialNoUrl") + NSInstallerUtil.getLineBreak(isconsole);                
                }
            }
        }
        // Codes 103 and 104 add the download description, plus a console-only follow-up line.
        if (badServerOrService) {
            ret = ret + NSInstallerUtil.getLocalizedMessage(adata, "NSLicPanel2", "downloadDesc") + NSInstallerUtil.getLineBreak(isconsole);
            if (isconsole) {
                ret = ret + NSInstallerUtil.getLocalizedMessage(adata, "NSLicPanel2", "downloadingErrorContinue5Console") + NSInstallerUtil.getLineBreak(isconsole);
            }
        }
        ret = ret + NSInstallerUtil.getLocalizedMessage(adata, "NSLicPanel2", "downloadingErrorContinue3");

        return ret;
    }    
    /**
     * Same layout as buildContinueMessage, but with trial texts. downloadingErrorContinue4Trial
     * follows the error, and getLicenseByJar is added when GENERATE_LICENSE_BY_JAR is TRUE. The
     * GUI also gets downloadingErrorContinue3Trial before the closing downloadingErrorContinue3.
     */
    private static String buildTrialContinueMessage(AutomatedInstallData adata, boolean isconsole, boolean badServerOrService) {
        String ret = NSInstallerUtil.getLocalizedMessage(adata, "NSLicPanel2", "downloadingErrorContinue") + NSInstallerUtil.getLineBreak(isconsole)
                    + NSInstallerUtil.getVariableValue(adata, "ERROR_ACTIVATION_MSG") + NSInstallerUtil.getLineBreak(isconsole)
                    + NSInstallerUtil.getLocalizedMessage(adata, "NSLicPanel2", "downloadingErrorContinue4Trial") + NSInstallerUtil.getLineBreak(isconsole);
        String url = NSInstallerUtil.getVariableValue(adata, "MANUALLY_ACTIVATION_URL");        
        if (url != null && url.length() > 0) {
            if (isconsole) {
                ret = ret + NSInstallerUtil.getLocalizedMessage(adata, "NSLicPanel2", "downloadingErrorContinue2TrialConsole1") + NSInstallerUtil.getLineBreak(isconsole);
            } else {
                if (badServerOrService) {                    
                    ret = ret + NSInstallerUtil.getLocalizedMessage(adata, "NSLicPanel2", "downloadingErrorContinue2TrialUrl") + NSInstallerUtil.getLineBreak(isconsole);
                } else {
                    ret = ret + NSInstallerUtil.getLocalizedMessage(adata, "NSLicPanel2", "downloadingErrorContinue2TrialNoUrl") + NSInstallerUtil.getLineBreak(isconsole);                
                }
            }
        }        
        if (badServerOrService) {
            ret = ret + NSInstallerUtil.getLocalizedMessage(adata, "NSLicPanel2", "downloadDesc") + NSInstallerUtil.getLineBreak(isconsole);
            if (isconsole) {
                ret = ret + NSInstallerUtil.getLocalizedMessage(adata, "NSLicPanel2", "downloadingErrorContinue2TrialConsole2") + NSInstallerUtil.getLineBreak(isconsole);
            }
        }
        // Added whether or not a URL hint or download description came before it.
        if ("TRUE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(adata, "GENERATE_LICENSE_BY_JAR"))) {
            ret = ret + NSInstallerUtil.getLocalizedMessage(adata, "NSLicPanel2", "getLicenseByJar") + NSInstallerUtil.getLineBreak(isconsole);    
        }
        if (!isconsole) {
            ret = ret + NSInstallerUtil.getLocalizedMessage(adata, "NSLicPanel2", "downloadingErrorContinue3Trial") + NSInstallerUtil.getLineBreak(isconsole);                
        }
        ret = ret + NSInstallerUtil.getLocalizedMessage(adata, "NSLicPanel2", "downloadingErrorContinue3");
        
        return ret;
    }    
    

   
}
