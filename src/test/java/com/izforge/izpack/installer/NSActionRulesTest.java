/*
 * Calls panel pre- and post-actions directly on the shared install data, then checks the variables
 * they set and the booleans they return. It also covers NSInstallerUtil's realm password, RTK read
 * and RTK strip helpers. Each test starts from the variables NSTestSupport sets and changes only
 * what it needs. A null console helper is passed everywhere except in the trial test, which prints
 * and reads an answer.
 */
package com.izforge.izpack.installer;

import com.izforge.izpack.panels.NSBasePanelConsoleHelper;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules and branches of the panel actions and NSInstallerUtil that the install tasks rest on.
 */
public class NSActionRulesTest extends NSTestSupport {

    @Test
    public void preActionSetsSkipAndPostActionValidatesUnlessSkipped() {
        // Without NEED_ACCESS_CODE the pre-action sets SKIP_PANEL to TRUE. The post-action then
        // resets it to FALSE and leaves PANEL_VALIDATED unset.
        new NSLicKeyPanelPreAction().executeAction(idata, null);
        assertEquals("TRUE", idata.getVariable("SKIP_PANEL"));
        new NSPanelPostAction().executeAction(idata, null);
        assertEquals("FALSE", idata.getVariable("SKIP_PANEL"));
        assertEquals(null, idata.getVariable("PANEL_VALIDATED"));

        // With NEED_ACCESS_CODE set to TRUE, SKIP_PANEL becomes FALSE.
        idata.setVariable("NEED_ACCESS_CODE", "TRUE");
        new NSLicKeyPanelPreAction().executeAction(idata, null);
        assertEquals("FALSE", idata.getVariable("SKIP_PANEL"));
        idata.setVariable("REGDATA_START_SERVER", "TRUE");
        // A command path that does not exist makes the start-server post-action record FALSE in
        // PANEL_VALIDATED.
        idata.setVariable("START_SERVER_COMMAND", "/no/such/command");
        new NSStartServerPanelPostAction().executeAction(idata, null);
        assertEquals("FALSE", idata.getVariable("PANEL_VALIDATED"));
    }

    @Test
    public void preActionsFollowActivationType() {
        // Under type A, all four pre-actions return true.
        idata.setVariable("ACTIVATION_TYPE", "A");
        assertTrue(new NSLicPanel2PreAction().executePreAction(idata, null));
        assertTrue(new NSOfflinePanelPreAction().executePreAction(idata, null));
        assertTrue(new NSCheckExistKeyPreAction().executePreAction(idata, null));
        assertTrue(new NSRegisterPreAction().executePreAction(idata, null));

        idata.setVariable("ACTIVATION_TYPE", "F");
        assertFalse(new NSLicPanel2PreAction().executePreAction(idata, null));
        assertTrue(new NSOfflinePanelPreAction().executePreAction(idata, null));
        assertFalse(new NSRegisterPreAction().executePreAction(idata, null));
        // Under type F, the offline panel stays enabled until the offline system property exists,
        // even when it is empty; restoreStreams clears the property after the test.
        System.setProperty("offline", "");
        assertFalse(new NSOfflinePanelPreAction().executePreAction(idata, null));

        // Under type F, registration returns true for DEMO with AUTOMATIC_ACTIVATE set to TRUE,
        // and false once INST_TYPE is BETA.
        idata.setVariable("INST_TYPE", "DEMO");
        idata.setVariable("AUTOMATIC_ACTIVATE", "TRUE");
        assertTrue(new NSRegisterPreAction().executePreAction(idata, null));
        idata.setVariable("INST_TYPE", "BETA");
        assertFalse(new NSRegisterPreAction().executePreAction(idata, null));
    }

    @Test
    public void realmPasswordPanelOnlyForNewRealmFile() throws Exception {
        idata.setVariable("REALM_FILE_NAME", "etc/realm.properties");
        // The pre-action returns false while the realm file is absent and true once it exists.
        assertFalse(new NSPasswordPanelPreAction().executePreAction(idata, null));
        File realm = write(new File(installDir, "etc/realm.properties"), "guest: guest,user\n");
        assertTrue(new NSPasswordPanelPreAction().executePreAction(idata, null));
        idata.setVariable("REGDATA_REALM_ADMIN_PASSWORD", "abc123");
        // The file has no admin line, so one is appended, and each line ends in the platform
        // separator.
        NSInstallerUtil.updateRealmPassword(idata);
        String nl = System.getProperty("line.separator");
        assertEquals("guest: guest,user" + nl + "admin: abc123" + nl, read(realm));
    }

    @Test
    public void rtkIsReadThenLicenceStrippedToIt() throws Exception {
        File lic = write(new File(installDir, "license/license.lic"), licenseEntry("NSAB4B00152099", "\"*\"=\"QQQQQQ\"", "\"RTK\"=\"0A1B2C\""));
        // The RTK value from the extra line of the licence entry is copied into the RTK variable.
        NSInstallerUtil.readRtkIntoData(new NSPanelAction(), null, idata);
        assertEquals("0A1B2C", idata.getVariable("RTK"));
        // Without STRIP_RTK the file keeps its full entry; with STRIP_RTK set to TRUE it is
        // rewritten to the bare RTK value.
        NSInstallerUtil.stripToRtk(new NSPanelAction(), null, idata);
        assertTrue(read(lic).contains("@="));
        idata.setVariable("STRIP_RTK", "TRUE");
        NSInstallerUtil.stripToRtk(new NSPanelAction(), null, idata);
        assertEquals("0A1B2C", read(lic));
    }

    @Test
    public void registrationDataInFixedOrderAndEncoded() {
        // Variable names are case-sensitive, and the country comes from REGDATA_Country, so
        // REGDATA_COUNTRY is ignored.
        String[][] vars = {{"REGDATA_COUNTRY", "x"}, {"REGDATA_Country", "Côte d'Ivoire"}, {"REGDATA_EMAIL", "ann@example.org"},
                {"REGDATA_COMPANY", "A&B"}, {"REGDATA_NAME", " Ann Lee "}, {"REGDATA_CAN_EMAIL", "TRUE"}};
        for (String[] v : vars) {
            idata.setVariable(v[0], v[1]);
        }
        assertTrue(new NSRegisterPostAction().executePostAction(idata, null));
        // The fields appear in the order name, company, email, country, canemail, whatever order
        // they were set in. The name is trimmed, values are URL-encoded as UTF-8 (ô becomes
        // %C3%B4), and TRUE becomes 1.
        assertEquals("&name=Ann+Lee&company=A%26B&email=ann%40example.org&country=C%C3%B4te+d%27Ivoire&canemail=1",
                idata.getVariable("REG_DATA"));
    }

    @Test
    public void trialWithoutContinueOptionAsksToRetry() {
        idata.setVariable("INST_TYPE", "DEMO");
        idata.setVariable("CONTINUE_WITHOUT_LICENSE_FILE_TRIAL", "FALSE");
        // KEYS_URL keeps its value from setUp, so trial activation fails, and the single answer 2
        // is read at the prompt after the error; the action returns false and AUTOMATIC_ACTIVATE
        // stays unset.
        answers("2");
        assertFalse(new NSAutomaticTrialPostAction().executePostAction(idata, new NSBasePanelConsoleHelper()));
        assertTrue(output().contains("A communications error was encountered during trial activation."));
        assertTrue(output().contains(text("NSLicPanel2.downloadingErrorContinue5Console")));
        assertEquals(null, idata.getVariable("AUTOMATIC_ACTIVATE"));
    }

    @Test
    public void targetPathKeptOffWindows() {
        // With PLATFORM set to linux, the pre-action leaves a path containing Program Files (x86)
        // unchanged.
        idata.setInstallPath("/opt/Program Files (x86)/NSExample");
        new NSTargetPanelPreAction().executeAction(idata, null);
        assertEquals("/opt/Program Files (x86)/NSExample", idata.getInstallPath());
    }
}
