/*
 * Provides the licensing and activation helpers used by the installer's licence panels and
 * post-panel actions, in both graphical and console mode; every method is static and all state
 * lives in the installer variables held by idata. Activation entry points clear the action's
 * pending exception, code and URL, call the license manager with the action as its error listener,
 * then read the pending code back, where -1 means success. activateLicensePanel and
 * handleActivationResult chain the status check, activation, error recording and the console
 * re-prompt flow. After a successful activation they record uninstall data, copy the RTK value
 * into the variables, optionally strip the licence file, and set LICENSE_ACTIVATED to TRUE so that
 * later calls return at once.
 */
package com.izforge.izpack.installer;

import NorvoTix.LicenseManager;

import com.izforge.izpack.panels.NSBasePanelConsoleHelper;
import com.izforge.izpack.panels.NSCheckExistKeyPanelConsoleHelper;
import com.izforge.izpack.panels.NSLicKeyPanelConsoleHelper;
import com.izforge.izpack.panels.NSLicPanel2ConsoleHelper;
import com.izforge.izpack.panels.NSOfflinePanelConsoleHelper;
import com.izforge.izpack.util.AbstractUIHandler;
import com.izforge.izpack.util.Debug;
import com.izforge.izpack.util.VariableSubstitutor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Utilities shared by all NS panel actions and handlers.
 */
public class NSInstallerUtil
{

  /**
   * Adds an "[INFO] " prefix so these lines can be told apart from errors in the shared Debug
   * trace.
   */
  public static void logInfo(String msg) {
  	Debug.trace("[INFO] " + msg);
  }

  public static void logError(String msg) {
  	Debug.trace("[ERROR] " + msg);
  }

  /**
   * Shows the finish text as console output or as a GUI warning, then ends the JVM with status 0;
   * the return statement is never reached, so callers cannot run code after this call.
   */
  public static boolean finishActivationAndExit(AutomatedInstallData idata, AbstractUIHandler handler) {

    if (isConsoleHandler(handler)) {
      System.out.println(getLocalizedMessage(idata, "NSCheckKeyPanel", "activateFinishAndQuitCMD"));
    }
    else {
      handler.emitWarning(getVariableValue(idata, "APPNAME"), getLocalizedMessage(idata, "NSCheckKeyPanel", "activateFinishAndQuit"));
    }

    System.exit(0);
    return true;
  }

  /**
   * Treats any handler that extends the base console panel helper as console mode; every other
   * handler is handled as a GUI panel by the methods below.
   */
  public static boolean isConsoleHandler(AbstractUIHandler handler) {
    if (handler instanceof NSBasePanelConsoleHelper) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Returns the license manager's status letter for the main licence path; a status of 'F' is the
   * only one that triggers a second lookup under the user home folder, and only when
   * PUT_LICENSE_FILE_IN_USER_HOME_FOLDER is TRUE in any case.
   */
  public static char checkLicenseActivation(NorvoTix.ErrorListener listener, AutomatedInstallData idata) {
    String PROD_REGKEY = getVariableValue(idata, "PROD_REGKEY");
    String LIC_FILE_PATH = getLicenseFilePath(idata);
    String LIC_FILE_NAME = getVariableValue(idata, "LICENSE_FILE_NAME");

    LicenseManager inst = createLicenseChecker(listener, idata);
    char hr = inst.getLicenseStatus(PROD_REGKEY, LIC_FILE_NAME, LIC_FILE_PATH);
    logInfo("NSInstallerUtil.activationCheck: inst.checkLicenseFile result=" + hr);

    // Any status other than 'F' is final, so the user home copy is consulted only when the primary
    // lookup yields 'F'.
    if (hr != 'F') {
      return hr;
    }

    boolean putLicenseInUserHomeFolder = "TRUE".equalsIgnoreCase(getVariableValue(idata, "PUT_LICENSE_FILE_IN_USER_HOME_FOLDER"));
    if (!putLicenseInUserHomeFolder) {
      return hr;
    }

    String userHomeLicenseFilePath = getUserHomeLicensePath(idata);
    // An empty user home path means USER_HOME is not set, and 'F' is returned without a second
    // lookup.
    if (userHomeLicenseFilePath == null || userHomeLicenseFilePath.length() == 0) {
      return 'F';
    }

    char hr2 = inst.getLicenseStatus(PROD_REGKEY, LIC_FILE_NAME, userHomeLicenseFilePath);
    return hr2;
  }

  /**
   * Prints nothing for GUI handlers; in console mode the trailing CRLF leaves a blank line after
   * the localized text.
   */
  public static void printConsoleMessage(AbstractUIHandler handler, AutomatedInstallData idata, String section, String resourceId) {
    if (isConsoleHandler(handler)) {
      System.out.println(getLocalizedMessage(idata, section, resourceId) + "\r\n");
    }
  }

  /**
   * Deletes the primary licence file and then, if enabled, the user home copy; a file that does
   * not exist counts as success. A failed delete reports error 106 to the listener and returns
   * false at once, so the second file is left untouched when the first cannot be removed.
   */
  public static boolean deleteLicenseFiles(NorvoTix.ErrorListener listener, AutomatedInstallData idata) {
    String LIC_FILE_PATH = getLicenseFilePath(idata);
    String LIC_FILE_NAME = getVariableValue(idata, "LICENSE_FILE_NAME");

    File full_path = new File(LIC_FILE_PATH, LIC_FILE_NAME);
    if (full_path.exists()) {
      boolean deleted = full_path.delete();
      if (!deleted) {
        String errorSum = "Deleting file " + full_path.getAbsolutePath() + " failed, please delete it manually.";
        listener.fireError(106, errorSum, "");
        return false;
      }
    }

    // The user home copy is only considered when PUT_LICENSE_FILE_IN_USER_HOME_FOLDER is TRUE,
    // ignoring case; any other value ends the method with success.
    boolean putLicenseInUserHomeFolder = "TRUE".equalsIgnoreCase(getVariableValue(idata, "PUT_LICENSE_FILE_IN_USER_HOME_FOLDER"));
    if (!putLicenseInUserHomeFolder) {
      return true;
    }

    String userHomeLicenseFilePath = getUserHomeLicensePath(idata);
    if (userHomeLicenseFilePath == null || userHomeLicenseFilePath.length() == 0) {
      return true;
    }
    full_path = new File(userHomeLicenseFilePath, LIC_FILE_NAME);
    if (!full_path.exists()) {
      return true;
    }
    boolean deleted = full_path.delete();
    if (!deleted) {
      String errorSum = "Deleting file " + full_path.getAbsolutePath() + " failed, please delete it manually.";
      listener.fireError(106, errorSum, "");
      return false;
    }
    return true;
  }

  /**
   * Reads the raw property with no variable substitution; an unset name yields null, which several
   * callers test for.
   */
  public static String getVariableValue(AutomatedInstallData idata, String name) {
    return idata.getVariables().getProperty(name);
  }

  /**
   * Stores the flag as the text TRUE or FALSE, which is how other code compares such variables
   * with equalsIgnoreCase.
   */
  public static void setSkipPanel(AutomatedInstallData idata, boolean skip) {
    if (skip) {
      idata.setVariable("SKIP_PANEL", "TRUE");
    }
    else {
      idata.setVariable("SKIP_PANEL", "FALSE");
    }
  }

  public static void setPanelValidated(AutomatedInstallData idata, boolean validated) {
    if (validated) {
      idata.setVariable("PANEL_VALIDATED", "TRUE");
    }
    else {
      idata.setVariable("PANEL_VALIDATED", "FALSE");
    }
  }

  /**
   * Only the presence of the offline system property counts, so any value, even an empty one,
   * turns offline mode on.
   */
  public static boolean isOfflineMode() {
    String offlineSwitch = System.getProperty("offline");
    if (offlineSwitch == null) {
      return false;
    }
    return true;
  }

  /**
   * Looks up the key section + "." + resourceId, e.g. "NSCheckKeyPanel" and "choiceDesc" give
   * "NSCheckKeyPanel.choiceDesc". A missing or empty entry yields "" rather than null, and
   * variable references in the text are replaced with current installer values.
   */
  public static String getLocalizedMessage(AutomatedInstallData idata, String section, String resourceId) {
    String realResourceId = section + "." + resourceId;
    String message = idata.langpack.getString(realResourceId);
    if (message == null || message.length() == 0) {
      return "";
    }

    VariableSubstitutor vs = new VariableSubstitutor(idata.getVariables());
    message = vs.substitute(message, null);

    return message;
  }

  /**
   * Resets the action's pending fields, tries to open the browser, and turns any failure into a
   * GUI warning. A pending code above zero means failure: 10 when an exception escapes here, or
   * whatever code the browser helper reported through the action as listener.
   */
  public static boolean openBrowserForPanel(NSPanelAction action,
                                            AutomatedInstallData idata, AbstractUIHandler handler,
                                            String url) {

    try {
      action.setPendingException(null);
      action.setPendingCode(-1);
      action.setPendingURL(null);

      openBrowserOrFail(action, idata, url);
    }
    catch (Exception ex) {
      NSInstallerUtil.logError("[NSInstallerUtil].[openBrowser] " + ex.toString());
      action.setPendingException(ex.getMessage());
      action.setPendingCode(10);
      action.setPendingURL(null);
    }

    // The check uses > 0 rather than != -1, so only positive codes set during this call stop the
    // flow.
    if (action.getPendingCode() > 0) {
      handler.emitWarning(NSInstallerUtil.getVariableValue(idata, "APPNAME"),
          action.getPendingException());
      return false;
    }
    return true;
  }

  /**
   * Verifies SNO and KEY through the license manager's signature check; USE_PRODUCT_KEY decides
   * which kind of key is checked. An exception sets pending code 102, and any code other than -1
   * left on the action afterwards also counts as failure.
   */
  public static boolean checkSignature(NSPanelAction action,
                                       AutomatedInstallData idata, AbstractUIHandler handler) {

    String sno = NSInstallerUtil.getVariableValue(idata, "SNO");
    String key = NSInstallerUtil.getVariableValue(idata, "KEY");

    boolean useProductKey = "TRUE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(idata, "USE_PRODUCT_KEY"));
    // Keys are trimmed first because copied keys often carry surrounding spaces; null becomes "".
    String sno_t = trimKey(sno);
    String key_t = trimKey(key);

    try {
      action.setPendingException(null);
      action.setPendingCode(-1);
      action.setPendingURL(null);

      activateSerial(action, idata, sno_t, key_t, useProductKey);
    }
    catch (Exception ex) {
      NSInstallerUtil.logError("[NSInstallerUtil].[checkSig] " + ex.toString());
      action.setPendingException(ex.getMessage());
      action.setPendingCode(102);
      return false;
    }

    // The license manager can report a problem through the action as listener without throwing, so
    // the pending code is checked even after a normal return.
    if (action.getPendingCode() != -1) {
      return false;
    }

    return true;
  }

  /**
   * Offline activation installs the licence from SNO and OFFLINE_KEY instead of KEY, with the same
   * pending-code protocol and code 102 for exceptions.
   */
  public static boolean activateOffline(NSPanelAction action,
                                        AutomatedInstallData idata, AbstractUIHandler handler) {
    String sno = NSInstallerUtil.getVariableValue(idata, "SNO");
    String key = NSInstallerUtil.getVariableValue(idata, "OFFLINE_KEY");
    String sno_t = NSInstallerUtil.trimKey(sno);
    String key_t = NSInstallerUtil.trimKey(key);

    try {
      action.setPendingException(null);
      action.setPendingCode(-1);
      action.setPendingURL(null);

      registerLicense(action, idata, sno_t, key_t);
    }
    catch (Exception ex) {
      NSInstallerUtil.logError("[NSInstallerUtil].[activateOffline] " + ex.toString());
      action.setPendingException(ex.getMessage());
      action.setPendingCode(102);
      return false;
    }

    if (action.getPendingCode() != -1) return false;
    return true;
  }

  /**
   * Online activation with the entered SNO and KEY; the console flag is passed as the test-licence
   * argument of activateLicense, so console runs and GUI runs send different values.
   */
  public static boolean activateFull(NSPanelAction action,
                                     AutomatedInstallData idata, AbstractUIHandler handler) {
    String sno = NSInstallerUtil.getVariableValue(idata, "SNO");
    String key = NSInstallerUtil.getVariableValue(idata, "KEY");
    String sno_t = NSInstallerUtil.trimKey(sno);
    String key_t = NSInstallerUtil.trimKey(key);

    // The key is masked in the log while the serial number is written in clear text.
    logInfo("NSInstallerUtil.activateFull: sno=" + sno_t + "  key=***");

    try {
      action.setPendingException(null);
      action.setPendingCode(-1);
      action.setPendingURL(null);

      activateLicense(action, idata, sno_t, key_t, NSInstallerUtil.isConsoleHandler(handler));
    }
    catch (Exception ex) {
      NSInstallerUtil.logError("[NSInstallerUtil].[activateFull] " + ex.toString());
      action.setPendingException(ex.getMessage());
      action.setPendingCode(102);
      logInfo("NSInstallerUtil.activateFull: failed. msg=" + ex.getMessage() + "  pending_code=" + 102);
      return false;
    }

    if (action.getPendingCode() != -1) return false;

    logInfo("NSInstallerUtil.activateFull: success.");
    return true;
  }

  /**
   * Posts a form body such as "a=beta&prod=X&nodeid=Y" to KEYS_URL with a 15 second connect
   * timeout. Empty values are left out by urlEncodeParam, REG_DATA is appended as given unless it
   * is null or the text "null" in any case, and any exception is logged and returns false.
   */
  public static boolean activateBeta(NSPanelAction action,
                                     AutomatedInstallData idata, AbstractUIHandler handler) {

    String data = "";
    data += "a=beta";
    data += urlEncodeParam("prod", getVariableValue(idata, "PART"));
    data += urlEncodeParam("nodeid", LicenseManager.getNodeId());

    String info = getVariableValue(idata, "REG_DATA");
    // REG_DATA is not encoded here, so it is expected to already hold its own "&name=value" pairs.
    if (info != null && !info.toLowerCase().equals("null")) {
      data += info;
    }

    String oem = getVariableValue(idata, "OEM_ID");
    if (oem != null && oem.length() != 0) {
      data += urlEncodeParam("o", oem);
    }

    String url = getVariableValue(idata, "KEYS_URL");

    try {
      postRequest(url, data, 15); // in seconds
    }
    catch (Exception ex) {
      NSInstallerUtil.logError("[NSInstallerUtil].[activateBeta] " + ex.toString());
      return false;
    }

    return true;
  }


  /**
   * Same request as activateBeta with the action value "free"; network or HTTP failures are logged
   * and return false, and the action's pending fields are not touched.
   */
  public static boolean activateFree(NSPanelAction action,
                                     AutomatedInstallData idata, AbstractUIHandler handler) {

    String data = "";
    data += "a=free";
    data += urlEncodeParam("prod", getVariableValue(idata, "PART"));
    data += urlEncodeParam("nodeid", LicenseManager.getNodeId());

    String info = getVariableValue(idata, "REG_DATA");
    if (info != null && !info.toLowerCase().equals("null")) {
      data += info;
    }

    String oem = getVariableValue(idata, "OEM_ID");
    if (oem != null && oem.length() != 0) {
      data += urlEncodeParam("o", oem);
    }

    String url = getVariableValue(idata, "KEYS_URL");

    try {
      postRequest(url, data, 15); // in seconds
    }
    catch (Exception ex) {
      NSInstallerUtil.logError("[NSInstallerUtil].[activateFree] " + ex.toString());
      return false;
    }

    return true;
  }

  /**
   * Creates the licence directory and publishes its absolute file path in LICENSE_FILE_FULL_PATH,
   * so later steps can refer to the full path through variable substitution.
   */
  public static void prepareLicenseFilePath(AutomatedInstallData idata) {
    String LIC_FILE_PATH = getLicenseFilePath(idata);
    String LIC_FILE_NAME = getVariableValue(idata, "LICENSE_FILE_NAME");

    File dirs = new File(LIC_FILE_PATH);
    // mkdirs also creates missing parent directories, and its result is ignored: a directory that
    // already exists is fine.
    dirs.mkdirs();

    File full_path = new File(LIC_FILE_PATH, LIC_FILE_NAME);
    idata.setVariable("LICENSE_FILE_FULL_PATH", full_path.getAbsolutePath());
  }

  /**
   * A trial activation goes through the full activation path with an empty serial and key, so the
   * license manager decides what licence to issue from the other installer values.
   */
  public static boolean activateTrial(NSPanelAction action,
                                      AutomatedInstallData idata, AbstractUIHandler handler) {

    try {
      action.setPendingException(null);
      action.setPendingCode(-1);
      action.setPendingURL(null);

      activateLicense(action, idata, "", "", NSInstallerUtil.isConsoleHandler(handler));
    }
    catch (Exception ex) {
      NSInstallerUtil.logError("[NSInstallerUtil].[activateTrial] " + ex.toString());
      action.setPendingException(ex.getMessage());
      action.setPendingCode(102);
      return false;
    }

    if (action.getPendingCode() != -1) return false;
    return true;
  }

  /**
   * LICENSE_FILE_PATH may contain variable references, so it is substituted on every call; all
   * readers and writers of the licence file get their directory through here.
   */
  public static String getLicenseFilePath(AutomatedInstallData idata) {
    String LIC_FILE_PATH = getVariableValue(idata, "LICENSE_FILE_PATH");
    VariableSubstitutor vs = new VariableSubstitutor(idata.getVariables());
    LIC_FILE_PATH = vs.substitute(LIC_FILE_PATH, null);
    return LIC_FILE_PATH;
  }

  /**
   * Non-panel variant for code that has only a listener: it rethrows exceptions instead of
   * recording pending codes, and always passes true as the test-licence flag.
   */
  public static void activateWithSavedKeys(NorvoTix.ErrorListener listener, AutomatedInstallData idata) throws Exception {
    String sno = getVariableValue(idata, "SNO");
    String key = getVariableValue(idata, "KEY");
    String sno_t = trimKey(sno);
    String key_t = trimKey(key);

    activateLicense(listener, idata, sno_t, key_t, true);
  }

  /**
   * Demo variant of activateWithSavedKeys with an empty serial and key; exceptions go to the
   * caller.
   */
  public static void activateDemoLicense(NorvoTix.ErrorListener listener, AutomatedInstallData idata) throws Exception {
    activateLicense(listener, idata, "", "", true);
  }

  /**
   * Only builds a configured license manager and runs its signature check; results come back
   * through the listener or as an exception.
   */
  private static void activateSerial(NorvoTix.ErrorListener listener, AutomatedInstallData idata, String serial, String key,
                                     boolean useProductKey) throws Exception {
    LicenseManager inst = createLicenseChecker(listener, idata);
    inst.checkSignature(serial, key, useProductKey);
  }

  /**
   * Creates the user home, install and licence directories before the offline install so the
   * license manager can write into them.
   */
  private static void registerLicense(NorvoTix.ErrorListener listener, AutomatedInstallData idata, String serial, String key) throws Exception {

    String inst_path = getVariableValue(idata, "INSTALL_PATH");
    String PROD_REGKEY = getVariableValue(idata, "PROD_REGKEY");
    String LIC_FILE_NAME = getVariableValue(idata, "LICENSE_FILE_NAME");
    String LIC_FILE_PATH = getLicenseFilePath(idata);
    boolean putLicenseInUserHomeFolder = "TRUE".equalsIgnoreCase(getVariableValue(idata, "PUT_LICENSE_FILE_IN_USER_HOME_FOLDER"));
    String userHomeLicenseFilePath = getUserHomeLicensePath(idata);

    File dirs = new File(userHomeLicenseFilePath);
    dirs.mkdirs();

    dirs = new File(inst_path);
    dirs.mkdirs();

    dirs = new File(LIC_FILE_PATH);
    dirs.mkdirs();

    LicenseManager inst = createLicenseChecker(listener, idata);

    inst.installOffline(serial, key, PROD_REGKEY, LIC_FILE_PATH, LIC_FILE_NAME, putLicenseInUserHomeFolder, userHomeLicenseFilePath);
  }

  /**
   * Collects every value the license manager needs from installer variables, skips install types
   * that are not activated, makes the target directories and then calls install. REG_DATA becomes
   * "" when unset or "null", and an OEM_ID is appended to it as "&o=...".
   */
  private static void activateLicense(NorvoTix.ErrorListener listener, AutomatedInstallData idata,
                                      String serial, String key, boolean testLicense) throws Exception {

    String platform = getVariableValue(idata, "PLATFORM");
    String inst_type = getVariableValue(idata, "INST_TYPE");
    String inst_path = getVariableValue(idata, "INSTALL_PATH");
    String KEYS_URL = getVariableValue(idata, "KEYS_URL");
    String PROD_REGKEY = getVariableValue(idata, "PROD_REGKEY");
    String bld = getVariableValue(idata, "VER_INT");
    String LIC_FILE_NAME = getVariableValue(idata, "LICENSE_FILE_NAME");
    String LIC_FILE_PATH = getLicenseFilePath(idata);
    String regName = getVariableValue(idata, "REG_DATA");
    if (regName == null || regName.toLowerCase().equals("null")) {
      regName = "";
    }
    String subId = getVariableValue(idata, "SUBID");
    String oem = getVariableValue(idata, "OEM_ID");
    if (oem != null && oem.length() != 0) {
      regName += urlEncodeParam("o", oem);
    }

    logInfo("NSInstallerUtil.activateLicense: platform=" + platform + ", type=" + inst_type +
        ", installPath=" + inst_path + ", keyUrl=" + KEYS_URL + ", regKey=" + PROD_REGKEY +
        ", bld=" + bld + ", licFileName=" + LIC_FILE_NAME + ", licFilePath=" + LIC_FILE_PATH + ", regData=" + regName + ", subId=" + subId);

    // Both flags compare INST_TYPE without regard to case, so "full" and "FULL" behave the same.
    boolean isFull = inst_type.equalsIgnoreCase("FULL");
    boolean isDemo = inst_type.equalsIgnoreCase("DEMO");

    boolean useProductKey = "TRUE".equalsIgnoreCase(getVariableValue(idata, "USE_PRODUCT_KEY"));
    boolean putLicenseInUserHomeFolder = "TRUE".equalsIgnoreCase(getVariableValue(idata, "PUT_LICENSE_FILE_IN_USER_HOME_FOLDER"));

    // registering and activating
    if (!isFull && !isDemo) return; // only FULL and DEMO installs are activated
    if (platform.equalsIgnoreCase("android") && !isFull) return; // on android only FULL installs are activated

    // The OEM no-errors flag can only be on for DEMO installs; for FULL it stays false whatever
    // the variable says.
    boolean OEM_NO_ERRORS_ON_ACTIVATION = false;
    if (isDemo && "TRUE".equalsIgnoreCase(getVariableValue(idata, "OEM_NO_ERRORS_ON_ACTIVATION"))) {
      OEM_NO_ERRORS_ON_ACTIVATION = true;
    }
    String userHomeLicenseFilePath = getUserHomeLicensePath(idata);

    // An empty user home path gives a File for the current directory's relative path, on which
    // mkdirs does nothing.
    File dirs = new File(userHomeLicenseFilePath);
    dirs.mkdirs();

    dirs = new File(inst_path);
    dirs.mkdirs();

    dirs = new File(LIC_FILE_PATH);
    dirs.mkdirs();

    LicenseManager inst = createLicenseChecker(listener, idata);

    inst.install(KEYS_URL, bld, serial, key, subId, PROD_REGKEY, LIC_FILE_PATH,
        LIC_FILE_NAME, regName, isDemo, useProductKey, putLicenseInUserHomeFolder, userHomeLicenseFilePath, testLicense, OEM_NO_ERRORS_ON_ACTIVATION);
  }

  /**
   * Returns "" for null or empty input, so callers never receive null and can test the result with
   * length().
   */
  public static String trimKey(String key) {
    if (key == null || key.equals(""))
      return "";
    else
      return key.trim();
  }

  /**
   * Converts a browser launch exception into error 105 on the listener, passing the URL so the
   * listener can show it to the user.
   */
  private static void openBrowserOrFail(NorvoTix.ErrorListener listener, AutomatedInstallData idata, String url) {

    try {
      openUrlInBrowser(url);
    }
    catch (Exception ex) {
      NSInstallerUtil.logError("[NSInstallerUtil].[openBrowser] " + ex.toString());
      String errorSum = "Failed opening browser, please open your browser and to to " + url + " manually.";
      listener.fireError(105, errorSum, url);
    }
  }

  /**
   * Picks the launch command from os.name: "open" on macOS, the URL protocol handler on Windows,
   * otherwise the first browser that "which" finds on the path.
   */
  public static void openUrlInBrowser(String url) throws Exception {
    String osName = System.getProperty("os.name");
    if (osName.startsWith("Mac OS")) {
      Runtime.getRuntime().exec("open " + url);
    }
    else if (osName.startsWith("Windows")) {
      Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
    }
    else { //assume Unix or Linux
      String[] browsers = {"firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape"};
      String browser = null;
      // The loop stops at the first browser whose "which" lookup exits with 0, so the order of the
      // array is the order of preference.
      for (int count = 0; count < browsers.length && browser == null; count++)
        if (Runtime.getRuntime().exec(new String[]{"which", browsers[count]}).waitFor() == 0)
          browser = browsers[count];
      // Failing to find any listed browser is signalled by an exception, which openBrowserOrFail
      // turns into error 105.
      if (browser == null)
        throw new Exception("Could not find web browser");
      else
        Runtime.getRuntime().exec(new String[]{browser, url});
    }
  }

  /**
   * in case of an FULL install we parse the user selected
   * key file and read the RTK into idata.variables ...
   */
  public static void readRtkIntoData(NSPanelAction action,
                                     AbstractUIHandler handler,
                                     AutomatedInstallData idata) {

    // Non-FULL installs leave RTK untouched.
    String inst_type = idata.getVariable("INST_TYPE");
    if (!"FULL".equalsIgnoreCase(inst_type)) {
      return;
    }

    String LIC_FILE_PATH = getLicenseFilePath(idata);
    String LIC_FILE_NAME = getVariableValue(idata, "LICENSE_FILE_NAME");

    String rtk;
    try {
      // readRtkFromFile returns null when the file or the RTK line is missing, and trimKey turns
      // that into "", so RTK is still set in that case.
      rtk = readRtkFromFile(LIC_FILE_PATH, LIC_FILE_NAME);
      rtk = trimKey(rtk);
      idata.setVariable("RTK", rtk);
    }
    catch (IOException ex) {
      NSInstallerUtil.logError("[NSInstallerUtil].[readRTK] " + ex.toString());
      handler.emitWarning(getVariableValue(idata, "APPNAME"), ex.getMessage());
    }
  }

  /**
   * if STRIP_RTK is set, the license file is
   * overwritten with the RTK read out of it...
   */
  public static void stripToRtk(NSPanelAction action,
                                AbstractUIHandler handler,
                                AutomatedInstallData idata) {

    // Any value other than TRUE, ignoring case, leaves the licence file as it is.
    String strip_rtk = idata.getVariable("STRIP_RTK");
    if (!"TRUE".equalsIgnoreCase(strip_rtk)) {
      return;
    }

    String LIC_FILE_PATH = getLicenseFilePath(idata);
    String LIC_FILE_NAME = getVariableValue(idata, "LICENSE_FILE_NAME");

    try {
      stripLicenseToRtk(LIC_FILE_PATH, LIC_FILE_NAME);
    }
    catch (IOException ex) {
      NSInstallerUtil.logError("[NSInstallerUtil].[stripToRTK] " + ex.toString());
      handler.emitWarning(getVariableValue(idata, "APPNAME"), ex.getMessage());
    }

    return;
  }

  /**
   * Scans lines for the first that begins with "RTK" in quotes and cuts out the value. For a line
   * "RTK":"abc" the cut starts at index 7, just past the opening quote of the value, and ends one
   * character before the end, which drops the closing quote, giving abc. It returns null when the
   * file does not exist or no such line is found.
   */
  private static String readRtkFromFile(String licFilePath, String licFileName) throws IOException {

    File full_path = new File(licFilePath, licFileName);
    if (!full_path.exists()) {
      return null;
    }

    BufferedReader br = new BufferedReader(new FileReader(full_path));

    try {
      String line = null;
      String rtk = null;

      while ((line = br.readLine()) != null) {
        if (line.startsWith("\"RTK\"")) {
          rtk = line.substring(7, line.length() - 1);
          break;
        }
      }
      // Closing inside the try and then setting br to null keeps the finally block from closing
      // the reader a second time on the normal path.
      br.close();
      br = null;
      return rtk;
    }
    finally {
      if (br != null) {
        br.close();
      }
    }
  }

  /**
   * Overwrites the licence file with only the RTK value and no line break; when the file is
   * missing or has no RTK line, the file is left unchanged.
   */
  private static void stripLicenseToRtk(String licFilePath, String licFileName) throws IOException {

    File full_path = new File(licFilePath, licFileName);
    if (!full_path.exists()) {
      return;
    }

    BufferedWriter bw = null;
    try {
      // The value is read before the writer is opened, because FileWriter truncates the file on
      // creation and the content would be lost.
      String rtk = readRtkFromFile(licFilePath, licFileName);
      if (rtk != null) {
        bw = new BufferedWriter(new FileWriter(full_path));
        bw.write(rtk);
      }
    }
    finally {
      if (bw != null) {
        bw.close();
      }
    }
  }

  /**
   * Builds the hidden product directory in the user's home; USER_HOME "/home/u" with PROD_REGKEY
   * "prod" gives "/home/u/.prod". A missing separator is added first so both "/home/u" and
   * "/home/u/" give the same path, and "" is returned when USER_HOME is unset.
   */
  private static String getUserHomeLicensePath(AutomatedInstallData idata) {

    String USER_HOME = getVariableValue(idata, "USER_HOME");
    String PROD_REGKEY = NSInstallerUtil.getVariableValue(idata, "PROD_REGKEY");

    if (USER_HOME != null) {
      if (!USER_HOME.endsWith(File.separator)) {
        USER_HOME += File.separator;
      }

      return USER_HOME + "." + PROD_REGKEY;
    }
    else {
      return "";
    }
  }

  /**
   * writes the realm admin password into the "admin:" line
   * of the realm file in the install path...
   */
  public static boolean updateRealmPassword(AutomatedInstallData idata) {
    // No realm file configured means there is nothing to update, which counts as success; a
    // configured but absent file or an empty password is a failure.
    String realmFileName = NSInstallerUtil.getVariableValue(idata, "REALM_FILE_NAME");
    if (realmFileName == null || realmFileName.length() <= 0) {
      return true;
    }

    File realmFile = new File(idata.getInstallPath(), realmFileName);
    if (!realmFile.exists()) {
      return false;
    }

    String realmAdminPassword = NSInstallerUtil.getVariableValue(idata, "REGDATA_REALM_ADMIN_PASSWORD");
    if (realmAdminPassword == null || realmAdminPassword.length() <= 0) {
      return false;
    }

    BufferedReader fr = null;
    StringBuilder content = new StringBuilder();

    // The whole file is read into memory first and written back afterwards, so every line ends
    // with the platform line separator after the update whatever endings it had.
    try {
      fr = new BufferedReader(new InputStreamReader(new FileInputStream(realmFile)));

      boolean updated = false;
      String lineBreak = System.getProperty("line.separator");

      String line;
      while ((line = fr.readLine()) != null) {

        // For "admin: old,role1,role2" the text after "admin:" splits into " old", "role1" and
        // "role2"; the first part is replaced, giving "admin: NEW,role1,role2". A bare "admin:"
        // line is 6 characters long and is copied as it is.
        if (line.length() > 6 && line.startsWith("admin:")) {
          updated = true;
          String args[] = line.substring(6).split(",");
          content.append("admin: ").append(realmAdminPassword);
          for (int i = 1; i < args.length; i++) {
            content.append(",").append(args[i]);
          }
        }
        else {
          content.append(line);
        }

        content.append(lineBreak);
      }

      // When no admin line had content, a new one with only the password is added at the end of
      // the file.
      if (!updated) {
        content.append("admin: ").append(realmAdminPassword).append(lineBreak);
      }
    }
    catch (Throwable ex) {
      NSInstallerUtil.logError("[NSInstallerUtil].[updatePassword] " + ex.toString());
      return false;
    }
    finally {
      if (fr != null) {
        try {
          fr.close();
        }
        catch (Throwable ex) {
        }
      }
    }

    OutputStreamWriter wr = null;
    try {
      // Opening the stream with append set to false truncates the file before the rebuilt content
      // is written.
      wr = new OutputStreamWriter(new FileOutputStream(realmFile, false));
      wr.append(content);
      wr.flush();
    }
    catch (Throwable ex) {
      NSInstallerUtil.logError("[NSInstallerUtil].[updatePassword] " + ex.toString());
      return false;
    }
    finally {
      if (wr != null) {
        try {
          wr.close();
        }
        catch (Throwable ex) {
        }
      }
    }
    return true;
  }

  /**
   * register all relevant uninstall/deactivation data
   */
  public static void addUninstallData(AutomatedInstallData idata) {
    // Builds the data the uninstaller needs: UNINSTALL_URL with session id and serial number and,
    // for FULL installs, the deactivation target and body plus the licence file locations. Nothing
    // is recorded when LICENSE_FILE_NAME is empty or unset.
    String sid = LicenseManager.getSessionId();
    String sno = "";
    String LIC_FILE_NAME = getVariableValue(idata, "LICENSE_FILE_NAME");

    if (LIC_FILE_NAME != null && LIC_FILE_NAME.length() > 0) {
      String LIC_FILE_PATH = getLicenseFilePath(idata);
      boolean isBetaVersion = "BETA".equalsIgnoreCase(getVariableValue(idata, "INST_TYPE"));

      // BETA installs skip the licence lookup, so their serial number stays "" and urlEncodeParam
      // then leaves the sno parameter out.
      if (!isBetaVersion) {
        String PROD_REGKEY = getVariableValue(idata, "PROD_REGKEY");
        String product = getVariableValue(idata, "PART");

        // read SNO from license file
        sno = LicenseManager.readRegistryValue(LIC_FILE_PATH, LIC_FILE_NAME, PROD_REGKEY, product);

        // The user home copy is read only when the primary file gives no serial number and that
        // folder is enabled.
        if ((sno == null || sno.equals(""))
            && "TRUE".equalsIgnoreCase(getVariableValue(idata, "PUT_LICENSE_FILE_IN_USER_HOME_FOLDER"))) {
          String userHomeLicenseFilePath = getUserHomeLicensePath(idata);
          if (userHomeLicenseFilePath == null || userHomeLicenseFilePath.length() <= 0) {
            sno = "";
          }
          else {
            sno = LicenseManager.readRegistryValue(userHomeLicenseFilePath, LIC_FILE_NAME, PROD_REGKEY, product);
          }
        }
      }

      UninstallData uninstallData = UninstallData.getInstance();
      String url = getVariableValue(idata, "UNINSTALL_URL");
      // Each parameter is appended with a leading "&", so UNINSTALL_URL is expected to already
      // contain a query string.
      url += urlEncodeParam("s", sid);
      url += urlEncodeParam("sno", sno);
      uninstallData.addAdditionalData("UNINSTALL_URL", url);
      String inst_type = getVariableValue(idata, "INST_TYPE");

      if ("FULL".equalsIgnoreCase(inst_type)) {
        url = getVariableValue(idata, "KEYS_URL");
        uninstallData.addAdditionalData("DEACTIVATE_URL", url);

        // The deactivation body has the same form as the activation posts, e.g.
        // "a=deactivate&sno=S&nodeid=N", so the uninstaller can send it unchanged to KEYS_URL.
        String postData = "a=deactivate";
        postData += urlEncodeParam("sno", sno);
        String nodeId = LicenseManager.getNodeId();
        postData += urlEncodeParam("nodeid", nodeId);
        uninstallData.addAdditionalData("DEACTIVATE_POSTDATA", postData);
        uninstallData.addAdditionalData("LIC_FILE_NAME", LIC_FILE_NAME);
        uninstallData.addAdditionalData("LIC_FILE_PATH", LIC_FILE_PATH);

        if ("TRUE".equalsIgnoreCase(getVariableValue(idata, "PUT_LICENSE_FILE_IN_USER_HOME_FOLDER"))) {
          String userHomeLicenseFilePath = getUserHomeLicensePath(idata);
          if (userHomeLicenseFilePath != null && userHomeLicenseFilePath.length() > 0) {
            uninstallData.addAdditionalData("USER_HOME_LIC_PATH", userHomeLicenseFilePath);
          }
        }
      }
    }
  }

  /**
   * Returns "&name=value" with the value encoded as UTF-8 form data, e.g. ("o", "a b") gives
   * "&o=a+b"; a null or empty value gives "", so optional parameters can be appended without any
   * checks.
   */
  public static String urlEncodeParam(String name, String value) {

    if (value == null || value.length() == 0) {
      return "";
    }

    try {
      value = URLEncoder.encode(value, "UTF-8");
    }
    catch (UnsupportedEncodingException ex) {
      NSInstallerUtil.logError("[NSInstallerUtil].[urlEncode] " + ex.toString());
      return "";
    }

    return "&" + name + "=" + value;
  }

  /**
   * Console messages get two CRLFs so that their paragraphs are separated by a blank line; GUI
   * messages get one.
   */
  public static String getLineBreak(boolean forConsole) {
    String lineBreak = "\r\n";
    if (forConsole) {
      lineBreak += "\r\n";
    }
    return lineBreak;
  }

  /**
   * Sends data as a form POST and waits for the response status; the timeout argument is in
   * seconds, so 15 becomes 15000 ms. The response body is not read.
   */
  public static void postRequest(String url, String data, int timeoutSeconds) throws Exception {
    URL url2 = new URL(url);
    HttpURLConnection con = (HttpURLConnection) url2.openConnection();
    con.setConnectTimeout(timeoutSeconds * 1000);
    con.setDoInput(true);

    con.setDoOutput(true);
    con.setInstanceFollowRedirects(true);
    con.setRequestMethod("POST");
    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    con.setRequestProperty("charset", "utf-8");
    // Content-Length is the byte count in the default charset, while writeBytes sends one byte per
    // character, so both agree when the data is ASCII, which URL-encoded parameters are.
    con.setRequestProperty("Content-Length", Integer.toString(data.getBytes().length));
    con.setUseCaches(false);

    // send request...
    DataOutputStream wr = new DataOutputStream(con.getOutputStream());
    wr.writeBytes(data);
    wr.flush();
    wr.close();
    con.disconnect();

    // reading result...
    DataInputStream is = new DataInputStream(con.getInputStream());
    is.close();
  }

  /**
   * PROD_KEYS holds two values split at the first space; "k1 k2 k3" gives keyB "k1" and keyC "k2
   * k3". A VER_INT that is not an integer leaves buildNumber at the license manager's default
   * value.
   */
  private static LicenseManager createLicenseChecker(NorvoTix.ErrorListener listener, AutomatedInstallData idata) {
    String supportName = getVariableValue(idata, "PROD_SUPPORT");
    String keyB = getVariableValue(idata, "PROD_KEYS");
    String product = getVariableValue(idata, "PART");
    String bld = getVariableValue(idata, "VER_INT");

    LicenseManager inst = new LicenseManager(listener);
    int n = keyB.indexOf(' ');
    inst.keyB = keyB.substring(0, n).trim();
    inst.keyC = keyB.substring(n + 1).trim();
    inst.supportName = supportName;
    inst.product = product;

    try {
      inst.buildNumber = Integer.parseInt(bld);
    }
    catch (NumberFormatException ex) {
    }

    return inst;
  }

  /**
   * Returns the first character of ACTIVATION_TYPE, e.g. "O" after error 107, or 'F' when the
   * variable is unset or empty.
   */
  public static char getActivationType(AutomatedInstallData idata) {
    String activationType = getVariableValue(idata, "ACTIVATION_TYPE");
    char type = 'F';
    if (activationType != null && activationType.length() > 0) {
      type = activationType.charAt(0);
    }
    return type;
  }

  /**
   * Results come back through the caller's arrays, which the license manager fills in; only the
   * user home licence location is read here.
   */
  public static void readLicenseFile(NorvoTix.ErrorListener listener, AutomatedInstallData idata,
                                     String regBlockValue[], String regSubsBlockValue[], boolean usingRcLic[]) {

    String PROD_REGKEY = getVariableValue(idata, "PROD_REGKEY");
    String subId = getVariableValue(idata, "SUBID");
    String product = getVariableValue(idata, "PART");
    String userHomeLicenseFilePath = getUserHomeLicensePath(idata);

    LicenseManager.readLicenseFile(userHomeLicenseFilePath, regBlockValue, regSubsBlockValue, usingRcLic,
        subId, PROD_REGKEY, product);
  }

  /**
   * Same lookup order as addUninstallData: primary licence file first, user home copy only when
   * the first gives null or "" and the home folder option is TRUE. The result may still be null.
   */
  public static String getActivationCode(AutomatedInstallData idata) {
    String LIC_FILE_NAME = getVariableValue(idata, "LICENSE_FILE_NAME");
    String LIC_FILE_PATH = getLicenseFilePath(idata);
    String PROD_REGKEY = getVariableValue(idata, "PROD_REGKEY");
    String product = getVariableValue(idata, "PART");
    String code = LicenseManager.readRegistryValue(LIC_FILE_PATH, LIC_FILE_NAME, PROD_REGKEY, product);

    if ((code == null || code.equals(""))
        && "TRUE".equalsIgnoreCase(getVariableValue(idata, "PUT_LICENSE_FILE_IN_USER_HOME_FOLDER"))) {
      String userHomeLicenseFilePath = getUserHomeLicensePath(idata);
      if (userHomeLicenseFilePath != null && userHomeLicenseFilePath.length() > 0) {
        code = LicenseManager.readRegistryValue(userHomeLicenseFilePath, LIC_FILE_NAME, PROD_REGKEY, product);
      }
    }

    return code;
  }

  public static int serialToBuildNumber(String serialNo) {
    return LicenseManager.serialToBuildNumber(serialNo);
  }

  /**
   * Removes the licence files, records the current status letter as ACTIVATION_TYPE and clears
   * LICENSE_ACTIVATED, so a later panel run tries activation again. When a deletion fails, the
   * message deleteLicenseFiles reported through the action is shown as a warning.
   */
  public static boolean activateAndStore(NSPanelAction action,
                                         AutomatedInstallData idata, AbstractUIHandler handler) {
    if (deleteLicenseFiles(action, idata)) {
      idata.setVariable("ACTIVATION_TYPE", "" + checkLicenseActivation(action, idata));
      idata.setVariable("LICENSE_ACTIVATED", "");
      return true;
    }
    else {
      handler.emitWarning(getVariableValue(idata, "APPNAME"), action.getPendingException());
      return false;
    }
  }

  public static String getKeysUrl(AutomatedInstallData idata) {
    // PART is appended without encoding, and nodeid only when the license manager returns a
    // non-empty id.
    String url = getVariableValue(idata, "KEYS_URL") + "?prod=" + getVariableValue(idata, "PART");
    url += urlEncodeParam("nodeid", LicenseManager.getNodeId());
    return url;
  }

  /**
   * Runs the signature check and, on any pending code other than -1, shows the pending message
   * through runPanelConsole, whose return value decides whether the panel proceeds.
   */
  public static boolean runPostActivation(NSPanelPostAction action, AutomatedInstallData idata, AbstractUIHandler handler) {

    checkSignature(action, idata, handler);
    int pendingCode = action.getPendingCode();
    String pendingException = action.getPendingException();

    if (pendingCode != -1) {
      return runPanelConsole(action, idata, getVariableValue(idata, "APPNAME"),
          pendingException, handler);
    }
    return true;
  }

  /**
   * Offline counterpart of activateLicensePanel: returns at once when already activated, activates
   * offline unless the status is 'A', and on failure stores up to 2000 characters of the error and
   * resets the licence files. Every failing code builds the same error message and hands it to
   * runPanelConsole.
   */
  public static boolean handleActivationResult(NSPanelPostAction action, AutomatedInstallData idata, AbstractUIHandler handler) {

    String APPNAME = NSInstallerUtil.getVariableValue(idata, "APPNAME");
    String activated = getVariableValue(idata, "LICENSE_ACTIVATED");

    if ("TRUE".equalsIgnoreCase(activated)) {
      return true;
    }

    // The pending fields must be reset before checkLicenseActivation, which reports its errors
    // through the same action.
    action.setPendingException(null);
    action.setPendingCode(-1);
    action.setPendingURL(null);

    char activationCheck = checkLicenseActivation(action, idata);

    if (activationCheck != 'A') {
      printConsoleMessage(handler, idata, "NSLicPanel2", "console.activatingLicense");
      activateOffline(action, idata, handler);
    }

    int pendingCode = action.getPendingCode();
    String pendingException = action.getPendingException();

    if (pendingCode != -1) {
      // Long server answers are capped at 2000 characters before being stored and shown in the
      // error dialog.
      if (pendingException.length() > 2000) {
        pendingException = pendingException.substring(0, 2000);
      }
      idata.setVariable("ERROR_ACTIVATION_MSG", pendingException);
      // The status is recorded before activateAndStore, which deletes the licence files and
      // records the status again.
      idata.setVariable("ACTIVATION_TYPE", "" + checkLicenseActivation(action, idata));
      activateAndStore(action, idata, handler);

      if (pendingCode == 104) {
        String errorMessage = buildErrorMessage(idata, NSInstallerUtil.isConsoleHandler(handler));
        return runPanelConsole(action, idata, APPNAME, errorMessage, handler);
      }
      else if (pendingCode == 101) {
        String errorMessage = buildErrorMessage(idata, NSInstallerUtil.isConsoleHandler(handler));
        return runPanelConsole(action, idata, APPNAME, errorMessage, handler);
      }
      else if (pendingCode == 106) {
        String errorMessage = buildErrorMessage(idata, NSInstallerUtil.isConsoleHandler(handler));
        return runPanelConsole(action, idata, APPNAME, errorMessage, handler);
      }
      else {
        String errorMessage = buildErrorMessage(idata, NSInstallerUtil.isConsoleHandler(handler));
        return runPanelConsole(action, idata, APPNAME, errorMessage, handler);
      }
    }
    else {
      // Success work runs once: LICENSE_ACTIVATED is set to TRUE last, so a repeated call skips
      // it.
      if (!"TRUE".equalsIgnoreCase(getVariableValue(idata, "LICENSE_ACTIVATED"))) {
        idata.setVariable("ACTIVATION_TYPE", "" + checkLicenseActivation(action, idata));

        addUninstallData(idata);
        // Order matters: the RTK is read into the variables before stripToRtk may overwrite the
        // file with the bare value.
        readRtkIntoData(action, handler, idata);
        stripToRtk(action, handler, idata);

        printConsoleMessage(handler, idata, "NSLicPanel2", "console.licenseActivated");
        idata.setVariable("LICENSE_ACTIVATED", "TRUE");
      }
    }

    return true;
  }

  /**
   * Drives online activation for the licence panels: skip if already activated, activate unless
   * the status is 'A', then branch on the pending code. Code 105 with a product key switches to
   * access-code entry and moves on; 103 and 104 offer a retry with purchase text; 101 and 107 go
   * to the console panel, 107 also forcing ACTIVATION_TYPE to "O".
   */
  public static boolean activateLicensePanel(NSPanelPostAction action, AutomatedInstallData idata, AbstractUIHandler handler) {

    String APPNAME = NSInstallerUtil.getVariableValue(idata, "APPNAME");
    logInfo("NSInstallerUtil.doActiveLicense: AppName=" + APPNAME);

    String activated = getVariableValue(idata, "LICENSE_ACTIVATED");

    if ("TRUE".equalsIgnoreCase(activated)) {
      return true;
    }

    action.setPendingException(null);
    action.setPendingCode(-1);
    action.setPendingURL(null);

    char activationCheck = checkLicenseActivation(action, idata);

    logInfo("NSInstallerUtil.doActiveLicense: activationCheck result=" + activationCheck);

    if (activationCheck != 'A') {
      printConsoleMessage(handler, idata, "NSLicPanel2", "console.activatingLicense");
      activateFull(action, idata, handler);
    }

    int pendingCode = action.getPendingCode();
    String pendingException = action.getPendingException();
    String pendingUrl = action.getPendingURL();

    if (pendingCode != -1) {
      if (pendingException.length() > 2000) {
        pendingException = pendingException.substring(0, 2000);
      }
      idata.setVariable("ERROR_ACTIVATION_MSG", pendingException);
      // A console user gets the URL the server returned, while a GUI user gets the generic keys
      // URL built from KEYS_URL, PART and the node id.
      if (pendingUrl != null &&  pendingUrl.length() > 0) {
        if (isConsoleHandler(handler)) {
          idata.setVariable("MANUALLY_ACTIVATION_URL", pendingUrl);
        }
        else {
          idata.setVariable("MANUALLY_ACTIVATION_URL", getKeysUrl(idata));
        }
      }
      else {
        idata.setVariable("MANUALLY_ACTIVATION_URL", "");
      }
      idata.setVariable("ACTIVATION_TYPE", "" + checkLicenseActivation(action, idata));
      activateAndStore(action, idata, handler);

      // Returns true so the next panel can ask for an access code instead of treating this as a
      // failed activation.
      if (pendingCode == 105 && "TRUE".equalsIgnoreCase(getVariableValue(idata, "USE_PRODUCT_KEY"))) {
        idata.setVariable("USE_PRODUCT_KEY", "FALSE");
        idata.setVariable("NEED_ACCESS_CODE", "TRUE");
        return true; //SKIP activate of user for this case, just go to the next Panel
      }
      else if (pendingCode == 103 || pendingCode == 104) {
        // For codes 103 and 104 the message includes the purchase text, and handleWarningResult
        // lets a console user retry activation.
        String continueMessage = buildContinueMessage(idata, NSInstallerUtil.isConsoleHandler(handler), true);
        return handleWarningResult(action, idata, APPNAME, continueMessage, handler);
      }
      else if (pendingCode == 106) {
        String continueMessage = buildContinueMessage(idata, NSInstallerUtil.isConsoleHandler(handler), false);
        return handleWarningResult(action, idata, APPNAME, continueMessage, handler);
      }
      else if (pendingCode == 101 || pendingCode == 107) {
        if (pendingCode == 107) {
          // Setting "O" after activateAndStore overrides the status letter it recorded.
          idata.setVariable("ACTIVATION_TYPE", "O");
        }
        String continueMessage = buildContinueMessage(idata, NSInstallerUtil.isConsoleHandler(handler), false);
        return runPanelConsole(action, idata, APPNAME, continueMessage, handler);
      }
      else {
        String continueMessage = buildContinueMessage(idata, NSInstallerUtil.isConsoleHandler(handler), false);
        return runPanelConsole(action, idata, APPNAME, continueMessage, handler);
      }
    }
    else {
      if (!"TRUE".equalsIgnoreCase(getVariableValue(idata, "LICENSE_ACTIVATED"))) {
        idata.setVariable("ACTIVATION_TYPE", "" + checkLicenseActivation(action, idata));

        addUninstallData(idata);
        readRtkIntoData(action, handler, idata);
        stripToRtk(action, handler, idata);

        printConsoleMessage(handler, idata, "NSLicPanel2", "console.licenseActivated");
        idata.setVariable("LICENSE_ACTIVATED", "TRUE");
      }
    }
    return true;
  }

  /**
   * In GUI mode a warning is shown, and if the user accepts it and the action holds a URL, that
   * URL is opened; the panel never advances, as false is returned. In console mode the message is
   * printed as an error and the panel's own console loop decides whether to continue.
   */
  public static boolean runPanelConsole(NSPanelPostAction action, AutomatedInstallData idata,
                                        String APPNAME, String message, AbstractUIHandler handler) {

    if (!NSInstallerUtil.isConsoleHandler(handler)) {
      boolean result = handler.emitWarning(APPNAME, message);
      if (result && action.getPendingURL() != null && action.getPendingURL().length() > 0) {
        NSInstallerUtil.openBrowserForPanel(action, idata, handler, action.getPendingURL());
      }
      return false;
    }
    handler.emitError(APPNAME, message);
    boolean showNextPanel = false;

    if (handler instanceof NSLicPanel2ConsoleHelper) {
      NSLicPanel2ConsoleHelper helper = (NSLicPanel2ConsoleHelper) handler;
      showNextPanel = helper.runConsole(idata);
    }
    else if (handler instanceof NSLicKeyPanelConsoleHelper) {
      NSLicKeyPanelConsoleHelper helper = (NSLicKeyPanelConsoleHelper) handler;
      showNextPanel = helper.runConsole(idata);
    }
    else if (handler instanceof NSCheckExistKeyPanelConsoleHelper) {
      NSCheckExistKeyPanelConsoleHelper helper = (NSCheckExistKeyPanelConsoleHelper) handler;
      showNextPanel = helper.runConsole(idata);
    }
    else if (handler instanceof NSOfflinePanelConsoleHelper) {
      NSOfflinePanelConsoleHelper helper = (NSOfflinePanelConsoleHelper) handler;
      showNextPanel = helper.runConsole(idata);
    }
    else {
      // The final cast cannot fail because the console check above already established that the
      // handler extends the base console helper.
      NSBasePanelConsoleHelper helper = (NSBasePanelConsoleHelper) handler;
      showNextPanel = helper.runConsole(idata);
    }
    return showNextPanel;
  }

  /**
   * Shows the message as a warning; in console mode an accepted warning runs activateLicensePanel
   * again, which can recurse for as long as the user keeps retrying. In GUI mode acceptance only
   * opens the pending URL, and the panel never advances.
   */
  public static boolean handleWarningResult(NSPanelPostAction action, AutomatedInstallData idata,
                                            String APPNAME, String message, AbstractUIHandler handler) {

    boolean result = handler.emitWarning(APPNAME, message);
    if (NSInstallerUtil.isConsoleHandler(handler)) {
      if (result) {
        return activateLicensePanel(action, idata, handler);
      }
      else {
        return false;
      }
    }

    if (result && action.getPendingURL() != null && action.getPendingURL().length() > 0) {
      NSInstallerUtil.openBrowserForPanel(action, idata, handler, action.getPendingURL());
    }
    return false;
  }

  /**
   * Joins three parts, the localized error heading, the stored ERROR_ACTIVATION_MSG and the
   * offline continue text, with the line break for the current mode.
   */
  private static String buildErrorMessage(AutomatedInstallData idata, boolean forConsole) {
    String message = "";
    message = getLocalizedMessage(idata, "NSLicPanel2", "downloadingErrorContinue") + getLineBreak(forConsole);
    message += getVariableValue(idata, "ERROR_ACTIVATION_MSG") + getLineBreak(forConsole);
    message += getLocalizedMessage(idata, "NSOfflinePanel", "continueMessage");
    return message;
  }

  /**
   * Starts like buildErrorMessage, then adds manual-activation text only when
   * MANUALLY_ACTIVATION_URL is set, choosing the console, purchase-URL or no-URL wording, optional
   * purchase text, and always a closing line.
   */
  private static String buildContinueMessage(AutomatedInstallData idata, boolean forConsole, boolean showBuyButton) {
    String message = "";
    message = getLocalizedMessage(idata, "NSLicPanel2", "downloadingErrorContinue") + getLineBreak(forConsole);
    message += getVariableValue(idata, "ERROR_ACTIVATION_MSG") + getLineBreak(forConsole);

    String manuallyActivationUrl = getVariableValue(idata, "MANUALLY_ACTIVATION_URL");
    if (manuallyActivationUrl != null && manuallyActivationUrl.length() > 0) {
      if (forConsole) {
        message += getLocalizedMessage(idata, "NSLicPanel2", "downloadingErrorContinue2Console") + getLineBreak(forConsole);
      }
      else {
        if (showBuyButton) {
          message += getLocalizedMessage(idata, "NSLicPanel2", "downloadingErrorContinue2Url") + getLineBreak(forConsole);
        }
        else {
          message += getLocalizedMessage(idata, "NSLicPanel2", "downloadingErrorContinue2NoUrl") + getLineBreak(forConsole);
        }
      }
    }

    if (showBuyButton) {
      message += getLocalizedMessage(idata, "NSLicPanel2", "downloadDesc") + getLineBreak(forConsole);
      if (forConsole) {
        message += getLocalizedMessage(idata, "NSLicPanel2", "downloadingErrorContinue5Console") + getLineBreak(forConsole);
      }
    }

    message += getLocalizedMessage(idata, "NSLicPanel2", "downloadingErrorContinue3");
    return message;
  }

  /**
   * Prints the two numbered choices and reads one console line: "1" stores YES, "2" stores NO in
   * the named variable and returns true. Any other input prompts again recursively, while end of
   * input or a read error returns false.
   */
  public static boolean getUserChoice(String choiceName1, String choiceName2, String additionalHint, AutomatedInstallData idata, String userVarToSetName) {
    //display a choices for user input

    String choice = "";
    String strChoiceMessage = getLocalizedMessage(idata, "NSCheckKeyPanel", "choiceDesc");
    strChoiceMessage += "\r\n";
    strChoiceMessage += "[1] " + choiceName1;
    strChoiceMessage += "\r\n";
    strChoiceMessage += "[2] " + choiceName2;
    strChoiceMessage += "\r\n";

    if (additionalHint != null && additionalHint.length() > 0) {
      strChoiceMessage += additionalHint;
      strChoiceMessage += "\r\n";
    }

    strChoiceMessage += getLocalizedMessage(idata, "NSCheckKeyPanel", "pleaseSelectDesc");
    System.out.println(strChoiceMessage);

    // the reader is not closed, closing it would close System.in
    BufferedReader sin = null;

    try {
      sin = new BufferedReader(new InputStreamReader(System.in));
      choice = sin.readLine();
      if (choice == null)
        return false;
      choice = choice.trim();
      if (choice.length() == 0)
        choice = "";
      if (choice.equalsIgnoreCase("1")) {
        idata.setVariable(userVarToSetName, "YES");
        return true;
      }
      else if (choice.equalsIgnoreCase("2")) {
        idata.setVariable(userVarToSetName, "NO");
        return true;
      }
      else
        return getUserChoice(choiceName1, choiceName2, additionalHint, idata, userVarToSetName);

    }
    catch (IOException e) {
      NSInstallerUtil.logError("[NSInstallerUtil].[getChoice] " + e.toString());
      e.printStackTrace();

    }

    return false;
  }

  /**
   * When CHANGE_ANDROID_DEMO_LIB_PATH is TRUE, replaces the relative library path with the
   * absolute one in the .classpath file of each direct subdirectory of the demo folder. All three
   * paths are substituted first, and a missing demo folder ends the method quietly.
   */
  public static void changeAndroidDemoLibPath(AutomatedInstallData idata) throws Exception {
    String changePath = NSInstallerUtil.getVariableValue(idata, "CHANGE_ANDROID_DEMO_LIB_PATH");
    if (!"TRUE".equalsIgnoreCase(changePath)) {
      return;
    }

    VariableSubstitutor vs = new VariableSubstitutor(idata.getVariables());
    String android_lib_relative_path = NSInstallerUtil.getVariableValue(idata, "ANDROID_LIB_RELATIVE_PATH");
    android_lib_relative_path = vs.substitute(android_lib_relative_path, null);
    String android_lib_absolute_path = NSInstallerUtil.getVariableValue(idata, "ANDROID_LIB_ABSOLUTE_PATH");
    android_lib_absolute_path = vs.substitute(android_lib_absolute_path, null);
    String android_demo_path = NSInstallerUtil.getVariableValue(idata, "ANDROID_DEMO_PATH");
    android_demo_path = vs.substitute(android_demo_path, null);

    File file = new File(android_demo_path);
    if (!file.exists() || !file.isDirectory()) {
      return;
    }

    for (File demoDir : file.listFiles()) {
      if (demoDir.isDirectory()) {
        replaceInClassPath(demoDir, android_lib_relative_path, android_lib_absolute_path);
      }
    }
  }

  /**
   * Rewrites .classpath with every occurrence of sourceString replaced by targetString; each line
   * is written back ending in CRLF. Errors are logged and rethrown to the caller, and a directory
   * without .classpath is skipped.
   */
  private static void replaceInClassPath(File dir, String sourceString, String targetString) throws Exception {
    File file = new File(dir, ".classpath");
    if (!file.exists()) {
      return;
    }

    BufferedReader br = null;
    PrintWriter pw = null;
    String line;
    try {
      StringBuilder sb = new StringBuilder();
      br = new BufferedReader(new FileReader(file));
      while ((line = br.readLine()) != null) {
        if (line.indexOf(sourceString) != -1) {
          line = line.replace(sourceString, targetString);
        }
        sb.append(line + "\r\n");
      }
      // The reader is closed before the PrintWriter is opened, because that constructor truncates
      // the same file.
      br.close();
      pw = new PrintWriter(file);
      pw.write(sb.toString());
    }
    catch (Exception ex) {
      NSInstallerUtil.logError("[NSInstallerUtil].[changeClassPathFile] Exception:" + ex.toString());
      throw ex;
    }
    finally {
      if (br != null) {
        try {
          br.close();
        }
        catch (IOException ex) {
          NSInstallerUtil.logError("[NSInstallerUtil].[changeClassPathFile] IOException:" + ex.toString());
        }
      }

      if (pw != null) {
        pw.flush();
        pw.close();
      }
    }
  }
}
