/*
 * Drives each console panel helper with scripted answers, then checks the text printed, the
 * variables left in the install data and, through useServer(), the requests in the keys server
 * log. Every serial and key is invalid, so refusal by the server is the expected path. Tests that
 * skip useServer keep the KEYS_URL from setUp and so reach the communications-error branches.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.adaptator.IXMLElement;
import com.izforge.izpack.adaptator.impl.XMLElementImpl;
import com.izforge.izpack.installer.InstallerException;
import com.izforge.izpack.installer.NSTestSupport;
import com.izforge.izpack.installer.UninstallData;

import NorvoTix.LicenseManager;

import org.junit.Test;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * One test for each install task, run through the console helpers as IzPack's console installer
 * runs them.
 */
public class NSConsoleInstallTest extends NSTestSupport {

    @Test
    public void trialRefusedGoesOnWithoutLicence() throws Exception {
        // DEMO makes the helper send an itrial request. Because setUp sets
        // CONTINUE_WITHOUT_LICENSE_FILE_TRIAL to TRUE, the refusal ends in the continue text,
        // AUTOMATIC_ACTIVATE is set to TRUE, and UNINSTALL_URL is recorded.
        idata.setVariable("INST_TYPE", "DEMO");
        useServer();
        answers("2");
        assertTrue(new NSAutomaticTrialPanelConsoleHelper().runConsole(idata));
        assertTrue(output().contains("The licence server refused the request 'itrial' for product NSX4D"));
        assertTrue(output().contains(text("NSLicPanel2.downloadingErrorContinue4Trial")));
        assertEquals("TRUE", idata.getVariable("AUTOMATIC_ACTIVATE"));
        assertTrue(serverLog().contains("a=itrial"));
        assertTrue(UninstallData.getInstance().getAdditionalData().containsKey("UNINSTALL_URL"));
    }

    @Test
    public void serialAndKeyRefusedThenServerRefusal() throws Exception {
        useServer();
        // The answers are read in order. The first serial and key fail the local check and never
        // reach the server, so only the second pair appears in the log; the later 1 and 2 answer
        // the prompts that follow each failure.
        answers("NSAB4B00152099", "QQQQQQ", "1", "NSAB4S1NS99", "QQQQQQ", "1", "2");
        assertFalse(new NSLicPanel2ConsoleHelper().runConsole(idata));
        String out = output();
        assertTrue(out.contains("You must enter a valid Serial Number and Key in order to continue."));
        assertTrue(out.contains("The licence server refused the request 'xset' for product NSX4D"));
        assertTrue(out.contains("To activate it by hand, open " + idata.getVariable("KEYS_URL") + "?a=help&prod=NSX4D"));
        // The second pair goes out with rtk=true and a=xset.
        assertTrue(serverLog().contains("sno=NSAB4S1NS99&key=QQQQQQ&rtk=true&a=xset"));
        // After the server refuses, ACTIVATION_TYPE is left at F.
        assertEquals("F", idata.getVariable("ACTIVATION_TYPE"));
    }

    @Test
    public void optionsFileWithoutServerOffersRetry() throws Exception {
        StringWriter template = new StringWriter();
        NSLicPanel2ConsoleHelper helper = new NSLicPanel2ConsoleHelper();
        helper.runGeneratePropertiesFile(idata, new PrintWriter(template, true));
        // The template lists SNO and KEY with empty values, and whitespace is collapsed to commas
        // for the comparison.
        assertEquals("SNO=,KEY=", template.toString().trim().replaceAll("\\s+", ","));
        Properties p = new Properties();
        p.setProperty("SNO", "NSAB4S1NS99");
        p.setProperty("KEY", "QQQQQQ");
        answers("2");
        // The values come from the properties, but KEYS_URL is still the value from setUp, so a
        // communications error follows and the answer 2 ends the run with false.
        assertFalse(helper.runConsoleFromPropertiesFile(idata, p));
        assertTrue(output().contains("A communications error was encountered during product activation."));
        assertTrue(output().contains(text("NSLicPanel2.downloadDesc")));
    }

    @Test
    public void automatedRunReplaysRecordedEntries() throws Exception {
        useServer();
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put("SNO", "NSAB4S1NS99");
        values.put("KEY", "QQQQQQ");
        IXMLElement root = new XMLElementImpl("com.izforge.izpack.panels.NSLicPanel2");
        // makeXMLData records the given values into root, and a helper created without values then
        // replays them from root.
        new NSLicPanel2AutomationHelper(values).makeXMLData(idata, root);
        try {
            new NSLicPanel2AutomationHelper().runAutomated(idata, root);
            fail();
        } catch (InstallerException e) {
            assertTrue(e.getMessage().startsWith("The licence server refused the request 'xset'"));
        }
        // KEY is set from the recorded entry before the server refuses the request.
        assertEquals("QQQQQQ", idata.getVariable("KEY"));
    }

    @Test
    public void subscriptionWithoutKeyAsksForAccessCode() throws Exception {
        useServer();
        // With USE_PRODUCT_KEY set to TRUE and only a serial given, the helper sets
        // NEED_ACCESS_CODE and turns USE_PRODUCT_KEY off; NSLicKeyPanelPreAction then shows the
        // key panel.
        idata.setVariable("USE_PRODUCT_KEY", "TRUE");
        answers("NSAB4S1NS99", "1");
        assertTrue(new NSLicPanel2ConsoleHelper().runConsole(idata));
        assertEquals("TRUE", idata.getVariable("NEED_ACCESS_CODE"));
        assertEquals("FALSE", idata.getVariable("USE_PRODUCT_KEY"));
        // The answers are replaced, so the key panel reads QQQQQQ and sends it with the stored
        // serial.
        answers("QQQQQQ");
        assertFalse(new NSLicKeyPanelConsoleHelper().runConsole(idata));
        assertTrue(output().contains(text("NSLicKeyPanel.keyLabel")));
        assertTrue(serverLog().contains("sno=NSAB4S1NS99&key=QQQQQQ"));
    }

    @Test
    public void offlineChecksSerialThenActivationKey() throws Exception {
        // With the offline property set, the serial is checked locally and rejected with code B,
        // without any server call.
        System.setProperty("offline", "");
        answers("NSAB4B00152099", "QQQQQQ", "1");
        assertFalse(new NSLicPanel2ConsoleHelper().runConsole(idata));
        assertTrue(output().contains("Invalid Product Key: [code: B]."));
        // The offline panel prints the serial and node id, rejects WRONG1, and still stores it in
        // OFFLINE_KEY.
        answers("WRONG1");
        assertFalse(new NSOfflinePanelConsoleHelper().runConsole(idata));
        String out = output();
        assertTrue(out.contains(text("NSOfflinePanel.keyLabel") + " NSAB4B00152099"));
        assertTrue(out.contains(text("NSOfflinePanel.nodeIdLabel") + " " + LicenseManager.getNodeId()));
        assertTrue(out.contains("You must enter a valid Serial Number and Key in order to continue."));
        assertTrue(out.contains(text("NSOfflinePanel.continueMessage")));
        assertEquals("WRONG1", idata.getVariable("OFFLINE_KEY"));
    }

    @Test
    public void unactivatedLicenceIsReplaced() throws Exception {
        // With no licence file the helper returns true and sets ACTIVATION_TYPE to F.
        assertTrue(new NSCheckKeyPanelConsoleHelper().runConsole(idata));
        assertEquals("F", idata.getVariable("ACTIVATION_TYPE"));
        File lic = write(new File(installDir, "license/license.lic"), licenseEntry("NSAB4B00152099", "\"*\"=\"QQQQQQ\""));
        answers("1");
        // After unactivatedKeysDesc is printed, the answer 1 leads to the licence file being
        // deleted, and ACTIVATION_TYPE stays F.
        assertTrue(new NSCheckKeyPanelConsoleHelper().runConsole(idata));
        assertTrue(output().contains(text("NSCheckKeyPanel.unactivatedKeysDesc")));
        assertFalse(lic.exists());
        assertEquals("F", idata.getVariable("ACTIVATION_TYPE"));
    }

    @Test
    public void storedUnactivatedKeysAreOffered() throws Exception {
        // The file goes in home/.NSExample, which is USER_HOME followed by the APPNAME folder.
        write(new File(home, ".NSExample/.rt.lic"), "\"NSX4D\"=\"NSAB4B00152099\"\r\n");
        answers("1");
        assertFalse(new NSCheckExistKeyPanelConsoleHelper().runConsole(idata));
        assertTrue(output().contains(text("NSCheckExistKeyPanel.useExistingUnactivatedKeysOpt")));
        // Answer 1 sets the radio variable to YES, copies the stored serial into SNO and sets
        // GET_RC_KEY to FALSE.
        assertEquals("YES", idata.getVariable("CHECK_KEY_PANEL_RADIO_BUTTON"));
        assertEquals("NSAB4B00152099", idata.getVariable("SNO"));
        assertEquals("FALSE", idata.getVariable("GET_RC_KEY"));
    }

    @Test
    public void expiredPanelOnlyForExpiredTrial() throws Exception {
        NSExpiredCheckPanelConsoleHelper helper = new NSExpiredCheckPanelConsoleHelper();
        // With no expired keys, runConsole prints nothing and returns true; calling doRunConsole
        // directly prints expiredKeysFound1 and returns false.
        assertTrue(helper.runConsole(idata));
        assertEquals("", output());
        assertFalse(helper.doRunConsole(idata));
        assertTrue(output().contains(text("NSExpiredCheckPanel.expiredKeysFound1")));
    }

    @Test
    public void registrationNeedsNameAndEmailAndIsPosted() throws Exception {
        idata.setVariable("INST_TYPE", "BETA");
        useServer();
        // The first pass gives a name but an empty email, which prints the required-fields
        // message. The second pass supplies the email, and REG_DATA still carries the name from
        // the first pass.
        answers("Ann Lee", "", "1", "", "ann@example.org", "1");
        assertTrue(new NSRegisterPanelConsoleHelper().runConsole(idata));
        assertTrue(output().contains(text("NSRegisterPanel.nameAndEmailRequired")));
        assertEquals("&name=Ann+Lee&email=ann%40example.org", idata.getVariable("REG_DATA"));
        // The POST body is a=beta, the product and the node id, followed by REG_DATA.
        assertTrue(serverLog().contains("POST /keys a=beta&prod=NSX4D&nodeid=" + LicenseManager.getNodeId()
                + "&name=Ann+Lee&email=ann%40example.org"));
    }

    @Test
    public void startServerRunsCommandInInstallPath() throws Exception {
        // The script writes started.txt relative to its working directory, so the file appears in
        // installDir only if the command runs there.
        write(new File(installDir, "start.sh"), "echo started > started.txt\n");
        idata.setVariable("START_SERVER_COMMAND", "sh start.sh");
        answers("1");
        assertTrue(new NSStartServerPanelConsoleHelper().runConsole(idata));
        File started = new File(installDir, "started.txt");
        // The command finishes some time after runConsole returns, so the loop polls for at most 5
        // s.
        for (int i = 0; i < 50 && !started.exists(); i++) {
            Thread.sleep(100);
        }
        assertEquals("TRUE", idata.getVariable("REGDATA_START_SERVER"));
        assertTrue(started.exists());
    }
}
