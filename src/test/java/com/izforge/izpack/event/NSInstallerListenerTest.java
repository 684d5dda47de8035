/*
 * Runs NSInstallerListener.afterPacks over an install folder that holds a realm file, an Android
 * demo .classpath and a licence entry, then checks the rewritten files and the values stored in
 * the uninstall data. A first run with a console helper must leave the file named by the
 * BROWSER_LOG environment variable absent. A second run with a null helper must write the readme
 * URL, with the build number appended, to that file.
 */
package com.izforge.izpack.event;

import com.izforge.izpack.installer.NSInstallerUtil;
import com.izforge.izpack.installer.NSTestSupport;
import com.izforge.izpack.installer.UninstallData;
import com.izforge.izpack.panels.InstallPanelConsoleHelper;

import NorvoTix.LicenseManager;

import org.junit.Test;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NSInstallerListenerTest extends NSTestSupport {

    @Test
    public void afterPacksUpdatesInstalledFilesAndUninstaller() throws Exception {
        // Only the password part of the admin line is expected to change.
        File realm = write(new File(installDir, "etc/realm.properties"), "# users\nadmin: admin,server-administrator\n");
        File classpath = write(new File(installDir, "demos/hello/.classpath"), "<classpathentry kind=\"lib\" path=\"../../lib/android.jar\"/>\n");
        write(new File(installDir, "license/license.lic"), licenseEntry("NSAB4B00152099", "\"*\"=\"QQQQQQ\""));
        String[][] vars = {{"REALM_FILE_NAME", "etc/realm.properties"}, {"REGDATA_REALM_ADMIN_PASSWORD", "s3cret!"},
                {"CHANGE_ANDROID_DEMO_LIB_PATH", "TRUE"}, {"ANDROID_LIB_RELATIVE_PATH", "../../lib/android.jar"},
                {"ANDROID_LIB_ABSOLUTE_PATH", "${INSTALL_PATH}/lib/android.jar"}, {"ANDROID_DEMO_PATH", "${INSTALL_PATH}/demos"},
                {"README_URL", "http://localhost:9/keys?a=readme"}};
        for (String[] v : vars) {
            idata.setVariable(v[0], v[1]);
        }
        // BROWSER_LOG must be set in the environment, because new File(null) throws a
        // NullPointerException.
        File browserLog = new File(System.getenv("BROWSER_LOG"));
        // The file is deleted first, so the existence checks below only reflect this test's two
        // runs.
        browserLog.delete();
        new NSInstallerListener().afterPacks(idata, new InstallPanelConsoleHelper());
        // The password update can be called again after afterPacks and still reports true.
        assertTrue(NSInstallerUtil.updateRealmPassword(idata));

        // The realm file is rewritten with the platform line separator, which is normalised to \n
        // before comparing.
        assertEquals("# users\nadmin: s3cret!,server-administrator\n", read(realm).replace(System.getProperty("line.separator"), "\n"));
        // The relative library path is replaced by ANDROID_LIB_ABSOLUTE_PATH after ${INSTALL_PATH}
        // is substituted, and the line now ends in \r\n.
        assertEquals("<classpathentry kind=\"lib\" path=\"" + installDir + "/lib/android.jar\"/>\r\n", read(classpath));
        Map<String, Object> data = UninstallData.getInstance().getAdditionalData();
        // The sno comes from the @= value of license/license.lic, and the session id comes from
        // LicenseManager.
        assertEquals("http://localhost:9/keys?a=uninstall&s=" + LicenseManager.getSessionId() + "&sno=NSAB4B00152099", data.get("UNINSTALL_URL"));
        assertEquals("http://localhost:9/keys", data.get("DEACTIVATE_URL"));
        assertEquals("a=deactivate&sno=NSAB4B00152099&nodeid=" + LicenseManager.getNodeId(), data.get("DEACTIVATE_POSTDATA"));
        assertEquals(installDir + "/license", data.get("LIC_FILE_PATH"));
        assertEquals(home + "/.NSExample", data.get("USER_HOME_LIC_PATH"));
        assertFalse(browserLog.exists());

        // The URL file is written some time after this call returns, so the loop polls for at most
        // 50 × 100 ms, or 5 s.
        new NSInstallerListener().afterPacks(idata, null);
        for (int i = 0; i < 50 && !browserLog.exists(); i++) {
            Thread.sleep(100);
        }
        // The bld=1520 suffix is the VER_INT value set in setUp.
        assertEquals("http://localhost:9/keys?a=readme&bld=1520\n", read(browserLog));
    }
}
