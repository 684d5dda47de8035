/*
 * Exercises LicenseManager and LicenseBase against files written into the temporary install and
 * home folders: in-place key decoding, refusal of a short product key, the status letter returned
 * for several licence file contents, build number parsing from a serial, and reading of stored
 * serials and keys. Every fireError call lands in a shared list, so tests can compare the exact
 * code, message and help URL that a refusal reports.
 */
package NorvoTix;

import com.izforge.izpack.installer.NSTestSupport;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The licence rules as LicenseManager reaches them, with made-up, invalid keys only.
 */
public class LicenseManagerTest extends NSTestSupport {
    /**
     * JUnit 4 builds a new test instance per test method, so this list only ever holds errors
     * fired during the current test.
     */
    private final List<String> errors = new ArrayList<String>();

    /**
     * Uses the same product, key pair, build number and support name that NSTestSupport puts into
     * PART, PROD_KEYS, VER_INT and PROD_SUPPORT, so direct calls see the values the panels would
     * pass.
     */
    private LicenseManager manager() {
        LicenseManager m = new LicenseManager(new ErrorListener() {
            public void fireError(int code, String msg, String url) {
                // Code, message and URL are joined with single spaces, and assertions compare
                // against that exact joined string.
                errors.add(code + " " + msg + " " + url);
            }
        });
        m.product = "NSX4D";
        m.keyB = "K7Q2M9X4T1R8P3L6";
        m.keyC = "C5V0B2N7Z4J1H8G3";
        m.buildNumber = 1520;
        m.supportName = "NSExample Support";
        return m;
    }

    private void validate(LicenseManager m, String sno, String key, boolean productKey) throws Exception {
        // This is the same license.lic path that getLicenseStatus reads below, so a test can check
        // afterwards whether validation wrote a file.
        File lic = new File(installDir, "license.lic");
        // A fresh one-element boolean array and a null last argument are passed on every call, and
        // nothing here reads them back.
        m.validateKey("http://localhost:9/keys", sno, key, "S1NS", productKey, new boolean[1], "NSExample", lic, null);
    }

    @Test
    public void decodingTwiceEqualsOnce() {
        // decodeBytes works on the array in place; the assertion shows it upper-cases the letters
        // and drops the dash and space, while trim() removes the low bytes left at the tail,
        // including the trailing NUL.
        byte[] once = ("ns-ab4b 1520\0").getBytes();
        LicenseBase.decodeBytes(once, 0);
        // The second decode runs on a copy, so the equality check shows that decoding an already
        // decoded key changes nothing.
        byte[] twice = once.clone();
        LicenseBase.decodeBytes(twice, 0);
        assertArrayEquals(once, twice);
        assertEquals("NSAB4B1520", new String(once).trim());
    }

    @Test
    public void productKeyShorterThanSevenCharactersIsRefused() throws Exception {
        try {
            // An empty key with productKey true makes the listener fire code 101 before the
            // RuntimeException is thrown, so errors.get(0) already holds the report when the catch
            // block runs.
            validate(manager(), "X12", "", true);
            // fail() throws an AssertionError, which is not a RuntimeException, so reaching this
            // line still fails the test.
            fail();
        } catch (RuntimeException e) {
            assertEquals("101 You must enter a valid Product Key in order to continue. "
                    + "http://localhost:9/keys?a=help&step=ver&code=66", errors.get(0));
        }
        // A refused key must leave no licence file behind.
        assertFalse(new File(installDir, "license.lic").exists());
    }

    @Test
    public void licenseStatusOfFiles() throws Exception {
        LicenseManager m = manager();
        String dir = installDir.getPath();
        // With no file the status is 'F'; plain text gives 'G', and an entry with this serial
        // gives 'K'.
        assertEquals('F', m.getLicenseStatus("NSExample", "license.lic", dir));
        write(new File(installDir, "license.lic"), "The licence server refused the request.\r\n");
        assertEquals('G', m.getLicenseStatus("NSExample", "license.lic", dir));
        write(new File(installDir, "license.lic"), licenseEntry("NSAB4Q1520", "\"*\"=\"QQQQQQ\""));
        assertEquals('K', m.getLicenseStatus("NSExample", "license.lic", dir));
        // a wrong key for an unbound block, and a key stored for another node id
        write(new File(installDir, "license.lic"), licenseEntry("NSAB4B15209999", "\"*\"=\"QQQQQQ\""));
        assertEquals('I', m.getLicenseStatus("NSExample", "license.lic", dir));
        write(new File(installDir, "license.lic"), licenseEntry("NSAB4A15209999", "\"ZZZZZZZZ\"=\"QQQQQQ\""));
        assertEquals('I', m.getLicenseStatus("NSExample", "license.lic", dir));
        // The node id is eight characters long and identical across calls; other tests compare it
        // against what the panels print and post.
        assertEquals(8, LicenseManager.getNodeId().length());
        assertEquals(LicenseManager.getNodeId(), LicenseManager.getNodeId());
    }

    @Test
    public void storedSerialNumbersAndKeys() throws Exception {
        // Here the third dash-separated group, 1520, comes back as the int 1520.
        assertEquals(1520, LicenseManager.serialToBuildNumber("nsab-4b00-1520-99"));

        // The one-element arrays are filled by readLicenseFile and read back through index 0.
        String[] value = new String[1], sub = new String[1];
        boolean[] rc = new boolean[1];
        // .rt.lic holds a bare product=serial line, while .rc.lic holds a REGEDIT4 section for
        // subscription id S1NS.
        write(new File(home, ".rt.lic"), "\"NSX4D\"=\"NSAB4B15209999\"\r\n");
        write(new File(home, ".rc.lic"), "REGEDIT4\r\n\r\n[HKEY_LOCAL_MACHINE\\SOFTWARE\\NSExample\\RT\\S1NS]\r\n@=\"NSAB4S1NS99\"\r\n\"*\"=\"QQQQQQ\"\r\n");
        LicenseManager.readLicenseFile(home.getPath(), value, sub, rc, "S1NS", "NSExample", "NSX4D");
        // The serial returned is the one from the S1NS section of .rc.lic rather than the .rt.lic
        // value, and the "*" entry comes back in sub.
        assertEquals("NSAB4S1NS99", value[0]);
        assertEquals("QQQQQQ", sub[0]);
        assertTrue(rc[0]);
    }
}
