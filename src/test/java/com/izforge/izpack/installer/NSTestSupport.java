/*
 * Base class for the installer tests. Before each test it creates fresh install and home folders,
 * resets the single static AutomatedInstallData and the uninstall data, loads the English
 * langpack, sets the variables the panels read, and captures System.out. answers() replaces
 * System.in, and useServer() starts a KeysServer process once per JVM and points KEYS_URL at it.
 * Small helpers read and write UTF-8 files and build licence entries. After each test the streams
 * are restored and the offline property is cleared.
 */
package com.izforge.izpack.installer;

import com.izforge.izpack.LocaleDatabase;
import com.izforge.izpack.util.VariableSubstitutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Install data as the example installer sets it up, console answers given one line per read,
 * captured output, and the licence server stand-in from stubs/ on a free port.
 */
public abstract class NSTestSupport {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One object is shared by every test in the JVM, so setUp must clear it, and tests running at
     * the same time would see each other's variables.
     */
    private static final AutomatedInstallData DATA = new AutomatedInstallData();
    protected AutomatedInstallData idata = DATA;
    protected File installDir;
    protected File home;
    /**
     * Each test instance gets its own buffer, so output() only sees what the current test printed.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream savedOut;
    private InputStream savedIn;
    /**
     * The process, URL and log are static so they survive across test classes and the server
     * starts only once.
     */
    private static Process server;
    private static String serverUrl;
    private static File serverLog;

    @Before
    public void setUpInstallData() throws Exception {
        installDir = tmp.newFolder("install");
        home = tmp.newFolder("home");
        // Variables are cleared before they are set, so values left by an earlier test cannot leak
        // into this one.
        idata.getVariables().clear();
        // The izpack.src system property must name the folder that holds CustomLangpack.xml_eng;
        // text() looks its strings up in this langpack.
        idata.langpack = new LocaleDatabase(new FileInputStream(
                new File(System.getProperty("izpack.src"), "CustomLangpack.xml_eng")));
        // LICENSE_FILE_PATH and other ${INSTALL_PATH} values resolve against this absolute path.
        idata.setInstallPath(installDir.getAbsolutePath());
        String[][] vars = {{"APPNAME", "NSExample"}, {"INST_TYPE", "FULL"}, {"PLATFORM", "linux"},
                {"PART", "NSX4D"}, {"VER_INT", "1520"}, {"PROD_KEYS", "K7Q2M9X4T1R8P3L6 C5V0B2N7Z4J1H8G3"},
                {"PROD_REGKEY", "NSExample"}, {"PROD_SUPPORT", "NSExample Support"},
                {"KEYS_URL", "http://localhost:9/keys"}, {"UNINSTALL_URL", "http://localhost:9/keys?a=uninstall"},
                {"LICENSE_FILE_NAME", "license.lic"}, {"LICENSE_FILE_PATH", "${INSTALL_PATH}/license"},
                {"USE_LICENSE_FILE", "TRUE"}, {"PUT_LICENSE_FILE_IN_USER_HOME_FOLDER", "TRUE"},
                {"USER_HOME", home.getAbsolutePath()}, {"SUBID", "S1NS"}, {"USE_PRODUCT_KEY", "FALSE"},
                {"CONTINUE_WITHOUT_LICENSE_FILE_TRIAL", "TRUE"}};
        for (String[] v : vars) {
            idata.setVariable(v[0], v[1]);
        }
        // The uninstall data is a singleton, so it is cleared to let UNINSTALL_URL checks see only
        // this test's entries.
        UninstallData.getInstance().getAdditionalData().clear();
        savedOut = System.out;
        savedIn = System.in;
        // Autoflush makes println output reach the buffer at once.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restoreStreams() {
        System.setOut(savedOut);
        System.setIn(savedIn);
        // Some tests set the offline property, and clearing it keeps it from changing later tests.
        System.clearProperty("offline");
    }

    /** Console answers: each read hands out one line only, as a person types them. */
    protected void answers(final String... lines) {
        // Handing out one line per read matters because a reader that fills a large buffer would
        // otherwise swallow answers meant for later prompts or later readers.
        System.setIn(new InputStream() {
            private int line = 0;
            private byte[] pending = new byte[0];
            private int pos = 0;

            public int read() {
                byte[] b = new byte[1];
                // A single-byte read goes through the block read, and -1 reports the end after the
                // last line.
                return read(b, 0, 1) < 0 ? -1 : b[0];
            }

            public int read(byte[] b, int off, int len) {
                // When the current line is used up, the next answer is loaded with a \n appended;
                // after the last answer, the stream reports end of input.
                if (pos == pending.length) {
                    if (line == lines.length) {
                        return -1;
                    }
                    pending = (lines[line++] + "\n").getBytes(StandardCharsets.UTF_8);
                    pos = 0;
                }
                // A read never crosses into the next line: with answers("2"), an 8192-byte read
                // returns the 2 bytes "2\n" and the next read returns -1.
                int n = Math.min(len, pending.length - pos);
                System.arraycopy(pending, pos, b, off, n);
                pos += n;
                return n;
            }
        });
    }

    /**
     * The captured output builds up over the whole test, so later checks also see text printed
     * earlier.
     */
    protected String output() {
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    protected String text(String id) {
        // ${...} references are filled in from the current variables, so the expected text matches
        // what a panel prints after substitution.
        return new VariableSubstitutor(idata.getVariables()).substitute(idata.langpack.getString(id), null);
    }

    /** Points KEYS_URL at the server stand-in, started once for all tests. */
    protected void useServer() throws Exception {
        // The server starts only on the first call; later calls just point KEYS_URL at it again,
        // because setUp overwrote the variable.
        if (server == null) {
            serverLog = File.createTempFile("keys-server", ".log");
            // KeysServer.java runs from stubs.dir with port 0 and the log path, and its stderr is
            // merged into stdout.
            server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    new File(System.getProperty("stubs.dir"), "KeysServer.java").getPath(), "0",
                    serverLog.getPath()).redirectErrorStream(true).start();
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            serverUrl = "http://localhost:" + line.substring(line.lastIndexOf(' ') + 1) + "/keys";
            // The process is destroyed when the JVM shuts down.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        }
        idata.setVariable("KEYS_URL", serverUrl);
    }

    protected String serverLog() throws Exception {
        return new String(Files.readAllBytes(serverLog.toPath()), StandardCharsets.UTF_8);
    }

    protected File write(File file, String content) throws Exception {
        // Missing parent folders are created, and an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    protected String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A licence file entry as the licence server writes it; values are made up and invalid. */
    protected String licenseEntry(String at, String... more) {
        // The entry starts with a CRLF and a REGEDIT4 header, followed by the NSX4D section and
        // its @= value; each extra line is appended with its own CRLF.
        StringBuilder s = new StringBuilder("\r\nREGEDIT4\r\n\r\n[HKEY_LOCAL_MACHINE\\SOFTWARE\\NSExample\\RT\\NSX4D]\r\n@=\"" + at + "\"\r\n");
        for (String m : more) {
            s.append(m).append("\r\n");
        }
        return s.toString();
    }
}
