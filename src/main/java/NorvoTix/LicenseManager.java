/*
 * Drives installer licensing: it validates a serial number and key (or a combined product key),
 * builds activation or trial URLs, saves the server's registry-export response into one or two
 * licence files, and then re-reads those files to verify them. A licence file holds a
 * "[HKEY_LOCAL_MACHINE\SOFTWARE\<base>\RT\<product>]" section whose "key"="value" lines run to a
 * blank line; "@" holds the licence block and a node id or "*" holds its key. The fields product,
 * keyB, keyC, buildNumber and supportName must be set before any call; product needs at least five
 * characters and keyB and keyC at least sixteen. Result codes become letters by adding 65 (0 gives
 * 'A', 9 gives 'J'). Errors reach the ErrorListener first, then the method throws or returns.
 */
package NorvoTix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Set;

public class LicenseManager extends LicenseBase {
	/**
	 * Receives every error; most paths fire it before throwing or returning.
	 */
	private ErrorListener listener;
	/**
	 * Characters 2 and 4 are the mask shifts, and character 3 is the version code every block must
	 * carry at index 4.
	 */
	public String product;
	/**
	 * Once masked, its text is the HMAC secret that licence keys are checked against.
	 */
	public String keyB;
	/**
	 * Once masked, its first 16 characters are the AES key behind the RTK values.
	 */
	public String keyC;
	/**
	 * Compared against the last build a block covers; a block covering older builds gets code 14.
	 */
	public int buildNumber;
	public String supportName;
	
	public LicenseManager(ErrorListener listener) {
		this.listener = listener;
	}
	
	void fillKeyB(byte[] buffer, int mask) {
		// The 16 bytes are written with no NUL, so maskBytes masks all of them; buffer must hold
		// at least 16 bytes.
		for (int i = 0; i < 16; i++) {
			buffer[i] = (byte)keyB.charAt(i);
		}
		if (mask != 0) {
			maskBytes(buffer, (byte)product.charAt(2), (byte)product.charAt(4));
		}
	}

	void fillKeyBMasked(byte[] buffer) {
		fillKeyB(buffer, 1);
	}
	
	void fillKeyC(byte[] buffer, int mask) {
		for (int i = 0; i < 16; i++) {
			buffer[i] = (byte)keyC.charAt(i);
		}
		if (mask != 0) {
			maskBytes(buffer, (byte)product.charAt(2), (byte)product.charAt(4));
		}
	}
	
	void fillKeyCMasked(byte[] buffer) {
		fillKeyC(buffer, 1);
	}

	/**
	 * Returns 'F' when the file is missing, the code letter when resolveLicense fails, 'A' for a
	 * valid licence, and lower-case 'x' for a valid expiring status.
	 */
	public char getLicenseStatus(String softwareBase, String licenseFile, String licenseDir) {
		int[] result = new int[1];
		int pos = 0;
		String[] errorBuffer = new String[1];
		errorBuffer[0] = new String();

		File lf  = new File(licenseDir, licenseFile);

		if (!lf.exists()) {
			return 'F';
		}	

		char local_result = 'A';

		try {
			// The leading 0 reaches lookupLicenseCode as its build number, so an activated block
			// with build digits other than "00" also triggers the per-build subsection lookup.
			resolveLicense(0, null, result, errorBuffer, false, softwareBase, product, lf.getAbsolutePath());
			// result[0] is set before resolveLicense throws, so the catch below can still turn it
			// into a letter, e.g. 9 gives 'J'.
			local_result = (char)(result[0]+65);
		} catch (Exception e) {
			local_result = (char)(result[0]+65);
		}
		if (local_result!='A') {
			return local_result;
		}


		// local_result == 'A'
		if (errorBuffer[0].charAt(5) == 'X' || errorBuffer[0].charAt(5) == 'Z') {
			local_result = 'x';
		}
		return local_result;
	}


	/**
	 * Builds the shared query: prod, nodeid, bld, uid (skipped when empty), the caller's
	 * reginfoEntries appended raw, c (the processor count) and setup=true. Any exception stops
	 * adding parameters and returns the URL built so far.
	 */
	private String buildBaseUrl(String canonicalUrl, String buildDate, String reginfoEntries) {
		String returnUrl = canonicalUrl + "?prod=" + product;
		String nodeId = getNodeId();
		String user = System.getProperty("user.name");

		try {
			returnUrl += encodeParam("nodeid", nodeId);
			returnUrl += encodeParam("bld", buildDate);
			if (!user.equals("")) 	returnUrl += encodeParam("uid", user);
			// reginfoEntries is not encoded here, so it must already start with "&" and be
			// URL-encoded.
			if ( reginfoEntries != null && !"".equals(reginfoEntries) ) returnUrl += reginfoEntries;
			returnUrl += encodeParam("c", ""+Runtime.getRuntime().availableProcessors());
			// install and sendActivationRequest later replace "setup=true" with setup=fail or
			// setup=help to build follow-up links.
			returnUrl += encodeParam("setup", "true");
		} catch (Exception  e) {}

		return returnUrl;
	}

	public String buildTrialUrl(String canonicalUrl, String buildDate, String reginfoEntries, int extended_trial) {
		// Trial request: a=itrial, with exp carrying the extended-trial code found in existing
		// licence files (0, 9 or 12).
		String returnUrl = buildBaseUrl(canonicalUrl, buildDate, reginfoEntries);

		try {		
			returnUrl += encodeParam("a", "itrial");
			returnUrl += encodeParam("exp", ""+extended_trial);
		} catch (Exception e) {}

		return returnUrl;
	}

	public String buildActivationUrl(String canonicalUrl, String buildDate, String serialNo, String keyB, String reginfoEntries, boolean subSno) {
		// Activation request: sno, then key only when non-empty, then rtk=true and a=xset.
		String returnUrl = buildBaseUrl(canonicalUrl, buildDate, reginfoEntries);
		try {
			returnUrl += encodeParam("sno", serialNo);

			if (keyB.length() > 0) {
				returnUrl += encodeParam("key", keyB);
			}

			returnUrl += encodeParam("rtk", "true");
			returnUrl += encodeParam("a", "xset");
		} catch (Exception e) {
		}

		return returnUrl;
	}


	/**
	 * Returns true when the text contains a listed subscription id, which skips the key checks,
	 * and false when the key checks pass; otherwise it fires an error and throws. A block whose
	 * status byte is 'B' is written straight to the licence files, and isValidating then tells
	 * install to skip the network.
	 */
	public boolean validateKey(String canonicalURL, String serialNo, String keyB, String subs, boolean hasProductKey,
			boolean isValidating[], String softwareBase, File licFile1, File licFile2) throws Exception {

		// A trailing NUL is added so decodeBytes and the checks stop there; getBytes uses the
		// platform charset.
		byte[] ek = (keyB + "\0").getBytes();
		byte[] validationKey = (this.keyB + "\0").getBytes();
		// The masked text of this.keyB is the HMAC secret for checkLicenseBlock.
		maskBytes(validationKey, (byte)product.charAt(2), (byte)product.charAt(4));

		byte[] licBlock = (serialNo + "\0").getBytes();
		decodeBytes(licBlock, 0);
		decodeBytes(ek, 0);

		// Space-separated subscription ids, each normalised like the serial so that the text
		// search below compares like with like.
		String[] subIdsList = (subs==null) ? new String[0] : subs.split(" ");
		for (int i = 0; i < subIdsList.length; i++) {
			byte[] subId = (subIdsList[i] + "\0").getBytes();
			decodeBytes(subId, 0);
			subIdsList[i] = new String(subId).trim();
		}


		int len = 0;
		String lStr = new String(licBlock);
		len = lStr.trim().length();
		// Fewer than seven real characters are rejected; trim also removes the appended NUL. The
		// link carries code 66 as a number.
		if (len < 7) {
			String msg = "You must enter a valid Product Key in order to continue.";
			listener.fireError(101, msg, canonicalURL + "?a=help&step=ver&code=" + 66);
			throw new RuntimeException(msg);
		}

		// A combined product key begins with 'X' and is entered without a separate key. For
		// "XABCDEFGH123456" (len 15), the key is "123456" and the block is the 8 characters
		// "ABCDEFGH" in a 9-byte array ending in NUL.
		if (hasProductKey && ek[0] == 0 && licBlock[0] == 'X') {
			// Product key: the trailing six characters hold the key
			byte[] extractedKey = new byte[7];
			System.arraycopy(licBlock, len - 6, extractedKey, 0, 6);
			ek = extractedKey;

			byte[] tmpKey = new byte[len - 6];
			tmpKey[len - 6 - 1] = 0;
			System.arraycopy(licBlock, 1, tmpKey, 0, len - 6 - 1);
			licBlock = tmpKey;


			// Drops the leading 'X' so the subscription search below sees the block text.
			if (lStr.length() >= 1) {
				lStr = lStr.substring(1);
			}
		}

		boolean validated = false;
		int i;
		for (i = 0; i < subIdsList.length; i++) {
			// The first id found anywhere in the text wins; a product key without an access code
			// fails with 105 instead.
			if (lStr.indexOf(subIdsList[i]) > -1) {
				if (hasProductKey && ek[0] == 0) {
					String msg = "A Subscription Access Code is required for this Subscription Id.";
					listener.fireError(105, msg, "");
					throw new RuntimeException(msg);
				} else {
					validated = true;
					break;
				}
			}
		}

		if (!validated) {
			// The empty node array makes this the unbound check. Codes: 1 bad key, 13 wrong
			// version, 14 build not covered.
			i = checkLicenseBlock(licBlock, new byte[0], ek, validationKey);

			if (i==0) {
				i = checkVersionCode(licBlock, product.charAt(3));
				com.izforge.izpack.installer.NSInstallerUtil.logInfo("LicenseInstaller2.checkLicense:  LIC_CHECK_DTKEY_VERSION result="+(char)(i + 65));
			}


			if (i==0) {
				i = checkBuildDate(licBlock, buildNumber);
				com.izforge.izpack.installer.NSInstallerUtil.logInfo("LicenseInstaller2.checkLicense:  LIC_CHECK_DTKEY_BLDDATE result="+(char)(i + 65));
			}

			// For a product key, code 14 gets the build-coverage message and error 107; every
			// other failure uses 101. The link carries 65 + i as a number, so 14 gives "code=79".
			if (i != 0) {
				String emsg = "";
				int error_code = 101;
				if (hasProductKey) {
					// 14: the key does not cover the current build
					if( i == 14 ) {

						int key_build_number = extractBuildNumber(licBlock);
						// key_build_number is the block's characters 8..11, the same value
						// checkBuildDate just compared.
						emsg = "The specified product key is only valid for use with builds " + key_build_number
						+ " and earlier. The current build, " + buildNumber
						+ ", is not covered by this product key.";
						error_code = 107;
					} else {
						emsg = "You must enter a valid Product Key in order to continue.";
					} 
				} else {
					emsg = "You must enter a valid Serial Number and Key in order to continue.";
				}
				listener.fireError(error_code, emsg, canonicalURL + "?a=help&step=ver&code=" + (int)(65+ i));
				throw new RuntimeException(emsg);
			}
		}

		// Status 'B' (66): the licence is written locally from the block and key, so no activation
		// request is needed.
		if (66==(int)(licBlock[5])) {
			isValidating[0]=true;
			writeLicenseFiles(softwareBase, licBlock, ek, licFile1, licFile2);
		}
		return validated;
	}

	/**
	 * Runs the same key, version and build checks as validateKey, but without subscription ids,
	 * file writing or a return value; any failure fires 101 with the code letter in the message
	 * and then throws.
	 */
	public void checkSignature(String serialNo, String keyB,  boolean hasProductKey)
	{	
		
		byte[] ek = (keyB + "\0").getBytes();
		byte[] validationKey = (this.keyB+ "\0").getBytes();
		maskBytes(validationKey, (byte)product.charAt(2), (byte)product.charAt(4));

		byte[] licBlock = (serialNo + "\0").getBytes();
		decodeBytes(licBlock, 0);
		decodeBytes(ek, 0);

		String lStr = new String(licBlock);
		int len = lStr.trim().length();
		if (len < 7) {
			String msg = "You must enter a valid Product Key in order to continue.";
			listener.fireError(101, msg, "");
			throw new RuntimeException(msg);
		}

		int i = 0;
		// Splits a product key the same way validateKey does: the last six characters are the key
		// and characters 1..len-7 are the block.
		if (hasProductKey && ek[0] == 0 && licBlock[0] == 'X') {
			// Product key: the trailing six characters hold the key
			byte[] extractedKey = new byte[7];
			System.arraycopy(licBlock, len - 6, extractedKey, 0, 6);
			ek = extractedKey;

			byte[] tmpKey = new byte[len - 6];
			tmpKey[len - 6 - 1] = 0;
			System.arraycopy(licBlock, 1, tmpKey, 0, len - 6 - 1);

			licBlock = tmpKey;

			if (lStr.length() >= 1) {
				lStr.substring(1);
			}
		}
		


		i = checkLicenseBlock(licBlock, new byte[0], ek, validationKey);
		if (i==0) {
			i = checkVersionCode(licBlock, product.charAt(3));
			com.izforge.izpack.installer.NSInstallerUtil.logInfo("LicenseInstaller2.checkSig:  LIC_CHECK_DTKEY_VERSION result="+(char)(i + 65));
		}
		if (i==0) {
			i = checkBuildDate(licBlock, buildNumber);
			com.izforge.izpack.installer.NSInstallerUtil.logInfo("LicenseInstaller2.checkSig:  LIC_CHECK_DTKEY_BLDDATE result="+(char)(i + 65));
		}
		if (i != 0) {
			// The code letter is 65 + i, e.g. 13 gives 'N'.
			String emsg = "Invalid Product Key: [code: " + (char)(65 + i) + "].\r\n";
			if (hasProductKey) {
				emsg += "You must enter a valid Product Key in order to continue.";
			} else {
				emsg += "You must enter a valid Serial Number and Key in order to continue.";
			}
			listener.fireError(101, emsg, "");
			throw new RuntimeException(emsg);
		}	
	}

	public static int serialToBuildNumber(String serialNo)	{
		// Only the presence of the serial is logged, never its text.
		com.izforge.izpack.installer.NSInstallerUtil.logInfo("LicenseInstaller2.LIC_DATE_TO_BUILD_NUM sno="+(serialNo == null ? null : "***"));
		int buildNumber = 0;
		// A null serial becomes the text "null", which is too short to hold a build number, so the
		// result is 0.
		byte[] licBlock = (serialNo + "\0").getBytes();
		decodeBytes(licBlock, 0);
		buildNumber = extractBuildNumber(licBlock);
		return buildNumber; 
	}

	/**
	 * Offline install: keyText carries the product key whose block is checked, and serialNo
	 * carries the node-bound key. The key must match the block hashed with "@" plus this machine's
	 * node id, and then the block is written under the node id.
	 */
	public void installOffline(String keyText, String serialNo,
							   String software_base,
							   String licenseFileDir, String licenseFileName,
							   boolean putLicenseFileInHomeFolder, String licensePathForHiddenFile) throws Exception {
		int i = 0;
		File licFile1 = new File(licenseFileDir, licenseFileName);
		File licFile2 = null;

		// A second file is written only when the home-folder flag is set and a path is given.
		if ( putLicenseFileInHomeFolder && 
			 licensePathForHiddenFile != null && licensePathForHiddenFile.length() > 0) {
			licFile2= new File( licensePathForHiddenFile, licenseFileName );
		}

	

		byte[] sno = (serialNo + "\0").getBytes();
		byte[] k = (this.keyB + "\0").getBytes();
		byte[] nodeid = (getNodeId() + "\0").getBytes();
		// Masked just as fillKeyBMasked masks its buffer, so the secret matches what
		// resolveLicense uses later.
		maskBytes(k, (byte)product.charAt(2), (byte)product.charAt(4));

		byte[] ek = (keyText + "\0").getBytes();
		decodeBytes(ek, 0);
		decodeBytes(sno, 0);
		String tmpStr = new String(ek);
		tmpStr = tmpStr.trim();
		int len = tmpStr.length();
		if (len < 7) {
			String msg = "You must enter a valid Product Key in order to continue.";
			listener.fireError(101, msg, "");
			throw new RuntimeException(msg);
		}

		// Keeps characters 1..len-7: normalised "XABCDEFGH123456" becomes block "ABCDEFGH", and
		// the last six characters are not used here.
		byte[] tmpKey = new byte[len - 6];
		tmpKey[len - 6 - 1] = 0;
		System.arraycopy(ek, 1, tmpKey, 0, len - 6 - 1);
		ek = tmpKey;

		// Argument order: block, node id, key, secret, so sno (the serial) is the key being
		// checked.
		i = checkLicenseBlock(ek, nodeid, sno, k);

		if (i==0) {
			i = checkVersionCode(ek, product.charAt(3));
			com.izforge.izpack.installer.NSInstallerUtil.logInfo("LicenseInstaller2.installOffline:  LIC_CHECK_DTKEY_VERSION result="+(char)(i + 65));
		}
		if (i==0) {	
			i = checkBuildDate(ek, buildNumber);
			com.izforge.izpack.installer.NSInstallerUtil.logInfo("LicenseInstaller2.installOffline:  LIC_CHECK_DTKEY_BLDDATE result="+(char)(i + 65));
		}

		if (i != 0) {
			String emsg = "You must enter a valid Serial Number and Key in order to continue.";
			listener.fireError(101, emsg, "");
			throw new RuntimeException(emsg);
		}

		// The key is written from serialNo as typed rather than from the normalised copy;
		// writeLicenseFilesWithKey only trims it.
		writeLicenseFilesWithKey(software_base, ek, (serialNo + "\0").getBytes(), nodeid, licFile1, licFile2);
	}



	public void install(String canonicalURL, String buildDate, String serialNo, String keyB, String subs, String softwareBase,
						String licenseFileDir, String licenseFileName,
						String reginfoEntries, boolean isTrial, boolean hasProductKey, boolean putLicenseFileInHomeFolder,
						String licensePathForHiddenFile, 
						boolean isConsoleMode, boolean silent) throws Exception {

		// The serial and key are masked in the log; every other argument is logged as given.
		com.izforge.izpack.installer.NSInstallerUtil.logInfo("LicenseInstaller2.install: baseUrl="+canonicalURL+", bld="+buildDate+", sno="+(serialNo == null ? null : "***")+", key="+(keyB == null ? null : "***")+", subId="+subs+
								", prodRegKey="+softwareBase+", folder="+licenseFileDir+", fileName="+licenseFileName+", regData="+reginfoEntries+
								", isTrial="+isTrial+", useProductKey="+hasProductKey+", putLicenseFileInHomeFolder="+putLicenseFileInHomeFolder+
								", userHomeTargetFolder="+licensePathForHiddenFile+
								", isConsoleMode="+isConsoleMode);

		File licFile1 = new File(licenseFileDir, licenseFileName);
		File licFile2 = null;

		if ( putLicenseFileInHomeFolder && 
			 licensePathForHiddenFile != null && licensePathForHiddenFile.length() > 0) {

			licFile2= new File( licensePathForHiddenFile, licenseFileName );

		}



		int extended_trial = 0;
		boolean validateOK = false;
		File hiddenFile = null; //file name ".rc.lic"

		String urlRequest = null;


		boolean[] isValidating = new boolean[1];
		isValidating[0] = false;

		// Order: build the request URL, validate the input or read existing trial state, activate
		// unless files were already written offline, copy the RT entry to .rt.lic, move any
		// subscription entry to .rc.lic, and finally verify the licence files.
		try {
			if (!isTrial) {
				urlRequest = buildActivationUrl(canonicalURL, buildDate, serialNo, keyB, reginfoEntries, hasProductKey);

				try {
					// validateKey fires its own error before throwing, so the exception is dropped
					// here and install simply stops.
					validateOK = validateKey(canonicalURL, serialNo, keyB, subs, hasProductKey, isValidating,  softwareBase, licFile1, licFile2);
					if (validateOK) {
						// .rc.lic in the hidden-file folder; used further down only when a
						// subscription id matched.
						hiddenFile = new File (licensePathForHiddenFile, ".rc.lic");
					}					
				} catch (Exception e) {
					return;
				}
			} else {
				extended_trial = 0;

				// An existing licence reading 'J' (9, expired trial) or 'M' (12) gives
				// extended_trial 9 or 12; the home-folder copy is checked second, so its code
				// wins.
				char local_result = getLicenseStatus(softwareBase, licenseFileName, licenseFileDir);
				if ((local_result == 'J') || (local_result == 'M')) {
					extended_trial = local_result - 65;
				}

				if(putLicenseFileInHomeFolder && 
				   licensePathForHiddenFile != null && licensePathForHiddenFile.length() > 0) {
					local_result = getLicenseStatus(softwareBase, licenseFileName, licensePathForHiddenFile);
					if ((local_result == 'J') || (local_result == 'M')) {
						extended_trial = local_result - 65;
					}
				}
				
				urlRequest = buildTrialUrl(canonicalURL, buildDate, reginfoEntries, extended_trial);
			}
		} catch (Exception e) {
			// Failures while building the URL or reading the trial state are reported as 102, with
			// supportName added.
			String msg = "Error validating user input: " + e.getMessage() + "\r\nContact " +
			this.supportName + " for further help.";
			listener.fireError(102, msg, "");
			return;
		}

		// True only when validateKey already wrote 'B' licence files, so nothing is sent to the
		// server.
		if (isValidating[0]) {
		} else {
			// False when the server answered with a message or the request failed; the error was
			// already fired, or suppressed when silent.
			boolean sent = sendActivationRequest(isTrial, urlRequest, licFile1, licFile2, isConsoleMode, silent);
			
			if ( !sent ) {
				//Activation failed; any error report has already been made
				return;				
			}
			
			String[] ea = new String[1]; //one slot array as a ptr to string
			File rtlicFile= new File (licensePathForHiddenFile, ".rt.lic");
			
			// ea is reused, so when licFile2 has the tag but no value, its lookup leaves
			// licFile1's value in place and that value is saved again.
			if ( findRegistryEntry(licFile1, softwareBase, ea) ) {
				saveRegistryEntry(rtlicFile, ea[0]);
			}
			
			if ( licFile2 != null && findRegistryEntry(licFile2, softwareBase, ea) ) {
				saveRegistryEntry(rtlicFile, ea[0]);
			}

			if (validateOK) {
				//Move the subscription entry into the hidden .rc.lic file
				writeRegistryFiles(licFile1, hiddenFile, subs, softwareBase);
				if (licFile2 != null) {
					writeRegistryFiles(licFile2, hiddenFile, subs, softwareBase);
				}
			}
			
		}


		// Verify the written license files
		int[] result = new int[1];
		// resolveLicense throws on any non-zero code; result is replaced before the second file so
		// errorCode belongs to the file that failed.
		try {
			resolveLicense(0, null, result, new String[1], false, softwareBase, product, licFile1.getAbsolutePath());
			if (null != licFile2) {
				result = new int[1];
				resolveLicense(0, null, result, new String[1], false, softwareBase, product, licFile2.getAbsolutePath());
			}
		} catch (Exception e) {
			// E.g. code 8 gives 'I'.
			char errorCode = (char)(65 + result[0]);
			if ( licFile1.exists() ) {
				// A licence file that fails verification is removed, whichever path wrote it.
				licFile1.delete(); //delete or it will cause more problems
			}
			if ( licFile2 != null && licFile2.exists() ) {
				licFile2.delete(); //delete or it will cause more problems
			}
			
			String emsg = "License verification failed [code: " + errorCode + "].";
			// urlRequest is always set here, since both branches assign it before any later step
			// runs.
			String failureURL = urlRequest.replace("setup=true", "setup=fail");

			listener.fireError(104, emsg, failureURL);
			return;
		}
		return;
	}

	/**
	 * Sends the request and copies each response line into both licence files, truncating them
	 * first, while also collecting the lines. Returns true when the response is empty or contains
	 * "REGEDIT4"; any other response is a server message, reported as 106, and the method returns
	 * false, leaving that text in the files.
	 */
	private boolean sendActivationRequest(boolean isTrial, String urlRequest, File licFile1, File licFile2, boolean isConsoleMode, boolean silent) {
		BufferedReader in = null;
		PrintWriter fw1 = null;
		PrintWriter fw2 = null;
		
		try {
			//Send the request and read the response
			URL url = new URL(urlRequest);
			in = new BufferedReader( new InputStreamReader(url.openStream(), "UTF-8") );
			
			//The response is written to the license file
			fw1 = new PrintWriter(new FileWriter(licFile1));	
			//and to the copy in the home folder, if any
			if(licFile2!=null) fw2 = new PrintWriter(new FileWriter(licFile2));	
			
			String inputLine = null;
			StringBuilder response = new StringBuilder();
			
			while ((inputLine = in.readLine()) != null) {

				fw1.println(inputLine);
				if(fw2!=null)	fw2.println(inputLine);
				
				response.append("\r\n");
				// Every line is preceded by "\r\n", so the text begins with a line break, which
				// the first scan below skips.
				response.append(inputLine);
			}

			// E.g. "\r\nhelp-page\r\nKey expired" gives msg1 "help-page" (passed as the link) and
			// msg2 "Key expired".
			if (response.length() > 0 && response.indexOf("REGEDIT4") == -1) {
				//Skip all \r \n <TAB> <SPACE> from the start of the string
				int endIndex = 0;
				char ch = response.charAt(endIndex);
				while ((ch == '\r') || (ch == '\n') || (ch == '\t') || (ch == ' ')) {
					ch = response.charAt(++endIndex);
				}
				int startIndex = endIndex;
	
				//Scan to the first occurrence of either \r or \n
				while ((ch != '\r') && (ch != '\n')) {
					ch = response.charAt(++endIndex);
				}
	
				//The first line
				String msg1 = response.substring(startIndex, endIndex);
	
				//Scan remaining \r \n from the rest of the string
				while ((ch == '\r') || (ch == '\n')) {
					ch = response.charAt(++endIndex);
				}
	
				//The rest of the response
				String msg2 = response.substring(endIndex);
	
				//Report the server's message
				listener.fireError(106, msg2, msg1);
	
	        	return false;
			}
		} catch (Exception e) {
			// Any failure (bad URL, network, file write) becomes 103 unless silent; console mode
			// gets the URL unchanged, while the GUI gets setup=help.
			if (!silent) {
				String emsg = (isTrial) ? ("A communications error was encountered during trial activation.") :
				("A communications error was encountered during product activation.");
				String url = null;
				if(isConsoleMode) url=urlRequest;
				else url = urlRequest.replace("setup=true", "setup=help");
				listener.fireError(103, emsg, url);
	        }
	        return false;
	    } finally {
	    	//Close all streams
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}

			if (fw1 != null) {
				fw1.flush();
				fw1.close();
				fw1 = null;
			}

			if (fw2 != null) {
				fw2.flush();
				fw2.close();
				fw2 = null;
			}
	    }
	    return true;
	}

	/**
	 * Looks for the first line containing the product-less "...\RT\]" tag, reads the next line,
	 * and stores the text after its '=' with quotes stripped. Returns true whenever the tag is
	 * found; entryValue[0] is only overwritten with a non-empty value.
	 */
	private boolean findRegistryEntry(File licFile, String softwareBase, String[] entryValue) {
		String search_tag = String.format("[HKEY_LOCAL_MACHINE\\SOFTWARE\\%s\\RT\\]", softwareBase );

		BufferedReader reader = null;
		FileReader freader = null;
		String ea = "";
		boolean success = false;
		String line = "";
		
		try {
			freader = new FileReader(licFile);
			reader = new BufferedReader(freader);

			while ((line = reader.readLine()) != null) {
				if (line.indexOf(search_tag)!=-1) {
					break;
				}
			}
			
			// A tag on the last line, or one followed by an empty line, still counts as found but
			// supplies no value.
			if (line != null) {
				 line = reader.readLine();
				 success = true;
			}
			else {
				success = false; //no matching entry
			}

			if (line != null && line.length() != 0) {
				ea = trimChars(line.substring(line.indexOf("=") + 1), "\"");
			}
			
		} catch(IOException e) {
			success = false; //file can't be read
		} finally {
			try {
				// When FileReader fails, freader is null and this throws; the catch absorbs it, so
				// reader is not closed either.
				freader.close();
				reader.close();
			} catch (Exception e) {
			}
			freader = null;
			reader=null;
		}

		if (ea!=null && ea.length() != 0) {
			entryValue[0] = ea;
		}
		return success;
	}

	/**
	 * Merges "product"=txt into .rt.lic, a flat file of quoted pairs without a section header: it
	 * reads the existing pairs up to the first blank line, replaces or adds the product's pair,
	 * and rewrites the whole file. An empty txt changes nothing.
	 */
	private void saveRegistryEntry(File rtlicFile, String txt) {
		if (txt!=null && txt.length() != 0) { //valid
			// The file is created first so that the read below finds something; if creation fails,
			// nothing is saved.
			if (!rtlicFile.exists()) {
				try {
					if (!rtlicFile.createNewFile()) {
						return;
					}
				} catch (IOException e) {
					return;
				}
			}			

			BufferedReader hrdr= null;
			FileReader frdr=null;
			Hashtable<String, String> entries = new Hashtable<String, String>();
			try {
				frdr  = new FileReader(rtlicFile);
				hrdr = new BufferedReader(frdr);
				String key, value, line, tchrs="\"";
				int ndx;
				while ( (line=hrdr.readLine())!=null ) {
					if ( line.length() == 0 ) {
						break;
					}
					ndx = line.indexOf("=");
					if ( ndx != -1 ) {
						key = trimChars(line.substring(0,ndx), tchrs);
						value = trimChars(line.substring(ndx+1), tchrs);
						entries.put(key, value);
					}
				}
			} catch(IOException e) {
			} finally {
				try {
					frdr.close();
					hrdr.close();
				} catch (Exception e) {
				}
				frdr=null;
				hrdr=null;
			}
			
			// An existing pair for this product is replaced, so each product keeps one line.
			entries.put(product, txt);
				
			//rewrite the .rt.lic cache with the updated entries
			PrintWriter pw = null;
			StringBuilder oldhiddenText = new StringBuilder();
			
			// Hashtable iteration order is unspecified, so line order may change from one rewrite
			// to the next.
			Set<String> keys = entries.keySet();
			for(String key: keys){
				String value = entries.get(key);
			    oldhiddenText.append(String.format("\"%s\"=\"%s\"\r\n", key, value));
			}
			
			try {
				pw = new PrintWriter(new FileWriter(rtlicFile));
				pw.write(oldhiddenText.toString());
			} catch (IOException e) {
			} finally {
				try {
					pw.flush(); 
					pw.close();
				} catch (Exception e) {
				}
				pw = null;
			}
		}
	}

	/**
	 * Finds the first line containing any subscription section tag, takes the value on the line
	 * right after it, then re-reads the product section. hiddenFile receives the matched tag with
	 * "@" set to that value, and fatfile is rewritten with only the product section. Nothing is
	 * written when no tag matches, the value line is empty, or the product section is missing.
	 */
	private void writeRegistryFiles(File fatfile, File hiddenFile, String subIds, String softwareBase ) {
		
		BufferedReader reader = null;
		PrintWriter fw1 = null;
		PrintWriter fw2 = null;
		String ea="";
		FileReader freader = null;
		String line=null;		
		

		//tag of the product's own entry
		String registry_tag = String.format("[HKEY_LOCAL_MACHINE\\SOFTWARE\\%s\\RT\\%s]", softwareBase, product );
		
		//tags of the subscription entries
		String prefixes[] = subIds==null ? new String[0] : subIds.split(" ");
		String[] firstTag = new String[prefixes.length];
		for (int i=0; i<prefixes.length; i++) {
			firstTag[i] = String.format("[HKEY_LOCAL_MACHINE\\SOFTWARE\\%s\\RT\\%s]", softwareBase, prefixes[i] );				
		}	
		
		int i;
		
		try {
			freader = new FileReader(fatfile);
			reader = new BufferedReader(freader);
			boolean firstTagMatchFound = false;
			
			while ((line = reader.readLine()) != null) {
				for (i=0; i<firstTag.length; i++) {
					if (line.indexOf(firstTag[i])!=-1 ) { 
						firstTagMatchFound = true;
						// firstTag[0] now remembers which tag matched, for the header written to
						// hiddenFile.
						firstTag[0]=firstTag[i];
						// The value line is read at once, so after the loop line holds the line
						// that follows the tag.
						line = reader.readLine();
						break;
					}
				}
				
				if ( firstTagMatchFound ) {
					break;
				}
			}
			
			if (!firstTagMatchFound) {
				return; //no subscription entry in the file
			}
		
			if (line==null || line.length()==0)	{
				return;
			} else {
				ea = trimChars(line.substring(line.indexOf("=") + 1), "\"");
			}
		} catch(IOException e) {
			return;
		} finally {
			try{
				freader.close();
				reader.close();
			} catch (IOException e) {
			}
			freader = null;
			reader=null;
		}

		BufferedReader oldhrdr= null;
		Hashtable<String, String> entries = new Hashtable<String, String>();
		try {
			// A second pass from the top of the file, because the product section may come before
			// the subscription section.
			oldhrdr  = new BufferedReader(new FileReader(fatfile));
		
			while ( (line=oldhrdr.readLine())!=null ) {
				if( line.indexOf(registry_tag) > -1 )	break;				
			}
	
			if ( line == null ) {
				//no product entry
				return;
			}

			String key, value, tchrs="\"";
			int ndx;
			// Pairs run until a blank line; keys and values lose their surrounding quotes, and "@"
			// is kept as a key.
			while ( (line=oldhrdr.readLine())!=null ) {
				if ( line.length() == 0 ) {
					break;
				}
				ndx = line.indexOf("=");
				key = trimChars(line.substring(0,ndx), tchrs);
				value = trimChars(line.substring(ndx+1), tchrs);
				entries.put(key, value);
			}
		} catch(IOException e) {
		} finally {
			try {
				oldhrdr.close();
			} catch (IOException e) {
			}
			oldhrdr=null;
		}
		
		StringBuilder hiddenText = new StringBuilder();
		hiddenText.append("REGEDIT4\r\n\r\n");
		hiddenText.append(firstTag[0]).append("\r\n");
		hiddenText.append(String.format("@=\"%s\"\r\n", ea));
		
		StringBuilder oldhiddenText = new StringBuilder();		
		oldhiddenText.append("REGEDIT4\r\n\r\n");
		oldhiddenText.append(registry_tag).append("\r\n");
		
		Set<String> keys = entries.keySet();
		for(String key: keys){
			String value = entries.get(key);
			// "@" is written unquoted, as the default value; all other pairs are quoted.
			if (key.equals("@")) {
				oldhiddenText.append(String.format("@=\"%s\"\r\n", value));
			}else{
				oldhiddenText.append(String.format("\"%s\"=\"%s\"\r\n", key, value));
			}
		}

		try {
			// hiddenFile is written first; if opening it throws, fatfile is left as it was.
			fw1 = new PrintWriter(new FileWriter(hiddenFile));
			fw1.write(hiddenText.toString());
			
			fw2 = new PrintWriter(new FileWriter(fatfile));
			fw2.write(oldhiddenText.toString());
		} catch (IOException e) {
		} finally {
			if (fw1 != null) {
				fw1.flush();
				fw1.close();
				fw1 = null;
			}

			if (fw2 != null) {
				fw2.flush();
				fw2.close();
				fw2 = null;
			}
		}
	}

	//Write the license entry without a node id
	private void writeLicenseFiles(String softwareBase, byte[] licBlock, byte []ek, File licFile1, File licFile2) {
		// Passing a null subVal stores the key under "*", the unbound form that
		// readRegistryLicense looks up for 'B' and 'Z'.
		writeLicenseFilesWithKey(softwareBase, licBlock, ek, null, licFile1, licFile2);
	}

	//write the license entry:
	//@="<licBlock>"
	//"<subVal or *>"="<ek>"
	//"RTK"="<encrypted licBlock>"
	private void writeLicenseFilesWithKey(String softwareBase, byte[] licBlock, byte [] ek, byte []subVal, File licFile1, File licFile2) {
		// 128 hex characters plus NUL.
		byte[] cryptBuf = new byte[129];

		// cryptBuf <- licBlock encrypted with keyC
		byte[] keyC = new byte[16];
		fillKeyCMasked(keyC);
		// The trimmed block is space-padded; encryptBlock then takes exactly 64 characters, so a
		// block longer than that is cut.
		encryptBlock(cryptBuf, toKeyBytes(new String(licBlock).trim() + "                                           \0"), keyC);

		// Get rtKey from cryptBuf
		String rtKey = encodeBytes(cryptBuf, 0, 128);

		// Write to fatfile
		StringBuilder fileText = new StringBuilder();
		fileText.append("\r\nREGEDIT4\r\n\r\n");
		
		// Lines: the section header, "@" with the block, node id or "*" with the key, and "RTK"
		// with the encrypted block.
		fileText.append(String.format("[HKEY_LOCAL_MACHINE\\SOFTWARE\\%s\\RT\\%s]",softwareBase, product ));
		fileText.append(String.format("\r\n@=\"%s\"\r\n\"%s\"=\"%s\"\r\n\"RTK\"=\"%s\"\r\n" , new String(licBlock).trim(),
					(subVal!=null)? new String(subVal).trim() : "*",
					new String(ek).trim(),
					rtKey));
			
		PrintWriter pw = null;
		PrintWriter pw2 = null;
		try {
			// Both files are overwritten; a write failure is swallowed, and install's final
			// verification is what detects it.
			pw = new PrintWriter(new FileWriter(licFile1));
			pw.write(fileText.toString());
			if ( licFile2 != null ) {
				pw2 = new PrintWriter(new FileWriter(licFile2));
				pw2.write(fileText.toString());
			}
		} catch (IOException e) {
		} finally {
			if (pw != null) {
				pw.flush();
				pw.close();
				pw = null;
			}
			if (pw2 != null) {
				pw2.flush();
				pw2.close();
				pw2 = null;
			}	
		}
	}

	private String encodeParam(String param, String val) throws IOException {
	   // Prefixes "&" and encodes with UTF-8, so ("uid", "a b") gives "&uid=a+b".
	   return "&"+param+"="+URLEncoder.encode(val, "UTF-8");
	}

	/**
	 * Reads the licence from the file and stores its code in result[0]; a non-zero code throws
	 * with the letter and node id. Otherwise, with verName false, it returns the "@" text or an
	 * expiring-trial note. With verName true it returns the RTK hex for 'R' blocks and null for
	 * everything else.
	 */
	private String resolveLicense(int error_handler, Class exception, int[] result, String[] value,
			boolean verName, String softwareBase, String product, String licenseFilePath)
	throws Exception {
		String errorString = "";
		// The product parameter only builds this section path; the version and build checks
		// further down use the product field.
		String product_string = "SOFTWARE\\" + softwareBase + "\\RT\\" + product;
		byte[] keyB = new byte[16];

		fillKeyBMasked(keyB);

		byte[][] newBlock = new byte[1][];
		// error_handler reaches lookupLicenseCode as its build number.
		result[0] = lookupLicenseCode(product_string, licenseFilePath, keyB, error_handler, value, newBlock);

		if (result[0] != 0) {
			char errorCode = (char)(65 + result[0]);
			String nodeID = getNodeId();
			throw new RuntimeException("[code: " + errorCode + ", nodeid: " + nodeID + "].");
		}

		if (!verName) {
			if (isTrialStatus(newBlock[0][5])) {
				// E.g. "EXPIRING TRIAL [12 DAYS LEFT]".
				return "EXPIRING TRIAL [" + getDaysLeft( newBlock[0] ) + " DAYS LEFT]";
			}
			return value[0];
		}

		if (isTrialStatus(newBlock[0][5])) {
			return null;
		}
		if (!isRuntimeKeyStatus(newBlock[0][5])) {
			return null;
		}

		// Runtime key: the license value encrypted with keyC
		byte[] keyC = new byte[16];
		fillKeyCMasked(keyC);
		byte[] cryptBuf = new byte[129];
		// Encrypts the raw "@" text with the same padding that writeLicenseFilesWithKey uses for
		// RTK.
		encryptBlock(cryptBuf, toKeyBytes(value[0] + "                                           \0"), keyC);
		return encodeBytes(cryptBuf, 0, 128);
	}

	private int lookupLicenseCode(String regLoc, String licenseFile, byte[] keyB, int buildDate,
			String[] errorString, byte[][] newBlock) throws java.io.IOException {
		// An activated block whose build digits differ from buildDate sends the lookup to a
		// per-build subsection: "07" reads as 0*10 + 7 = 7, so for build 12 it reads
		// "...\RT\<product>\12".
		int error = readRegistryLicense(regLoc, licenseFile, keyB, errorString, newBlock);

		if (error == 0
				&& newBlock[0] != null	&& isActivatedStatus(newBlock[0][5])
				&& buildDate != ((newBlock[0][6] - 48) * 10 + (newBlock[0][7] - 48))) {

			//Prev error;
			int error0 = error;

			//Lookup for the specific build number
			regLoc = regLoc + "\\" + buildDate;
			error = readRegistryLicense(regLoc, licenseFile, keyB, errorString, newBlock);

			if (error == 0) {
				//Check for validity requirements
				if (!isActivatedStatus(newBlock[0][5])) {
					// The subsection's block must itself be activated (10 if not) and carry the
					// requested build digits (11 if not).
					return 10;
				} else if (buildDate != ((newBlock[0][6] - 48) * 10 + (newBlock[0][7] - 48))) {
					return 11;
				}
			}
			else if (error == 5) {
				//Report prev error
				error = error0;
			}
		}
		return error;
	}

	/**
	 * Codes: 6 when there is no path or no "@" entry, 7 for an empty block, 10 for an unknown
	 * status, 8 for a missing key entry or a failed key check, 13 and 14 from the version and
	 * build checks, 9 for an expired trial, 0 when valid. A missing file throws.
	 */
	private int readRegistryLicense(String regLoc, String licenseFilePath, byte[] keyB,
			String[] errorString, byte[][] newBlock)
	throws IOException {
		// Starts as "*", the unbound lookup name.
		byte[] nodeID = new byte[20];
		nodeID[0] = '*';
		nodeID[1] = 0;

		int result = 0;

		if (licenseFilePath == null) {
			return 6;
		}

		//Key Value Map
		Hashtable<String, String> entries = new Hashtable<String, String>();

		//Open the Reader
		BufferedReader reader = new BufferedReader(new FileReader(licenseFilePath));
		try {
			//Jump to first occurrence of the desired location
			String line=null, tchrs ;
			String regLocString = "[HKEY_LOCAL_MACHINE\\" + regLoc + "]";
			while ((line = reader.readLine()) != null) {
				// The section header must match the whole line; the other readers in this class
				// accept it anywhere in a line.
				if (line.equals(regLocString)) {
					break;
				}
			}

			if (line != null) {
				//[KEY]="Value"
				tchrs = "\"";
				String rawKey;
				String rawValue;
				int ndx;
				while( (line=reader.readLine())!=null ) {
					// A section ends at a blank line or at the end of the file.
					if (line.length() == 0) {
						break;
					}
					ndx = line.indexOf("=");
					rawKey = line.substring(0, ndx);
					rawValue = line.substring(ndx + 1);

					//Trim '"' from both sides of the key
					rawKey = trimChars(rawKey, tchrs);

					//Trim '"' from both sides of the value
					rawValue = trimChars(rawValue, tchrs);

					//Add to map
					entries.put(rawKey, rawValue);
				}
			}
		} finally {
			reader.close();
			reader = null;
		}

		//Check if fetched default value
		if (!entries.containsKey("@")) {
			return 6;
		}

		//Get the fetched default value
		errorString[0] = entries.get("@");

		String productSno = errorString[0];

		//Decode it
		byte[] gibberish = toKeyBytes(productSno + "\0");
		decodeBytes(gibberish, 0);
		newBlock[0] = gibberish;


		if (newBlock[0][0] == 0) {
			return 7;
		}


		if (!isValidStatus(newBlock[0][5])) {
			return 10;
		}

		//Check what we use as a nodeid based on licNum
		if ( isUnboundStatus(newBlock[0][5]) ) {
			nodeID[0] = '*';
			nodeID[1] = 0;
		} else {
			// Bound statuses look up their key under this machine's eight-character node id.
			nodeID = toKeyBytes(getNodeId());
		}

		//Fetch the license activation key
		byte[] licBlock = null;
		try {
			//Unbound licenses are stored under the "*" key
			String hashKey = encodeBytes( nodeID, 0, 8 );
			// "*" followed by NUL reads back as "*"; the check here makes that explicit.
			if (hashKey.charAt(0) == '*') {
				hashKey = "*";
			}

			//So use it to obtain the license activation key
			String hLicense = null;
			if (entries != null) {
				hLicense = (String)entries.get(hashKey);
			}

			if (hLicense == null) {
				return 8;
			}

			//Decode the fetched license activation key
			licBlock = toKeyBytes(hLicense + "\0");
		} catch (Exception exc) {
			result = 8;

			return result;
		}

		//We have it; Now, we can proceed with the usual validity tests
		if (nodeID[0] == '*') {
			// Unbound keys are hashed over the block alone; bound keys over "block@nodeid".
			result = checkLicenseBlock(newBlock[0], null, licBlock, keyB);
		} else {
			result = checkLicenseBlock(newBlock[0], nodeID, licBlock, keyB);
		}

		if (result == 0) {
			result = checkVersionCode(newBlock[0], product.charAt(3));
			com.izforge.izpack.installer.NSInstallerUtil.logInfo("LicenseInstaller2.LIC_VERSIGREGK:  LIC_CHECK_DTKEY_VERSION result="+(char)(result + 65));
			if (result != 0) {
				return result;
			}
		}

		if (result == 0) {
			result = checkBuildDate(newBlock[0], buildNumber);
			com.izforge.izpack.installer.NSInstallerUtil.logInfo("LicenseInstaller2.LIC_VERSIGREGK:  LIC_CHECK_DTKEY_BLDDATE result="+(char)(result + 65));
			if (result != 0) {
				return result;
			}
		}
		// Only checkLicenseBlock's code 1 reaches this point, because version and build failures
		// returned above; it is reported as 8.
		if (result != 0) {
			return 8; //the license block check failed
		}

		// 9 for an expired trial, otherwise 0.
		return formatLicenseValue(newBlock[0]);
	}


	// Miscellaneous utils

	// Version of trim() method that lets you specify the chars...
	private static String trimChars(String str, String trimChars) {
		// Strips any of the given characters from both ends: "\"abc\"" gives "abc" and "\"\""
		// gives "". The same string comes back when nothing is removed.
		char[] chars = str.toCharArray();
		int start = 0;
		int end = chars.length;
		int originalLength = chars.length;
		while (start < originalLength) {
			if (trimChars.indexOf(chars[start]) > -1) {
				start++;
			} else {
				break;
			}
		}
		while (end > start) {
			if (trimChars.indexOf(chars[end - 1]) > -1) {
				end--;
			} else {
				break;
			}
		}
		return ((start > 0 || end < chars.length)? (str.substring(start, end)): (str));
	}

	/**
     * Generate a string display of the current user.
     *
     * @return A string display of the current user.
     */
	public static String computeUserKey()
	{
		// Get the user name from the system...
		String charlist = "sekrit0123456789";

		// Every character becomes two list characters, high index first and then low: 'A' (0x41)
		// takes entries 4 and 1. An empty or unset name gives "", and a character above 255 gives
		// an index past the 16-entry list, which throws.
		String username = System.getProperty("user.name");

		if (username == null || username.length() == 0) {
			return "";
		}

		char[] bytes = new char[username.length() * 2];
		int i=username.length();
		while (i-- > 0) {
			char ch = username.charAt(i);
			bytes[(2 * i) + 1] = charlist.charAt(ch & 0xF);
			bytes[ (2 * i)] = charlist.charAt((char)(ch >> 4));
		}

		return new String(bytes);
	}
	
	/**
	 * Opens the file named registryVersion in the given folder, finds the product's section by
	 * substring, and returns its "@" value; a missing file, a missing section or no "@" before a
	 * blank line gives "".
	 */
	public static String readRegistryValue(String licensePathForHiddenFile, String registryVersion, String softwareName, String prodName) {
		// Get "@" value from Registry
		
		File licFile =  new File (licensePathForHiddenFile, registryVersion);
		
		FileReader freader = null;
		String retVal = "";
		try {
			freader= new FileReader(licFile);			
		} catch (FileNotFoundException e1) {
			return retVal;
		}
		
		BufferedReader reader = new BufferedReader(freader);

		try {
			//Jump to first occurrence of the desired location
			String line=null, tchrs;
			
			String regLocString = String.format("[HKEY_LOCAL_MACHINE\\SOFTWARE\\%s\\RT\\%s]", softwareName, prodName);
			
			while ((line = reader.readLine()) != null) {
				if (line.indexOf(regLocString)!=-1) { 
					break;
				}
			}
			
			if (line == null) {
				return retVal;
			}

			//[KEY]="Value"
			tchrs = "\"";
			String rawKey;
			String rawValue;
			int ndx;
			while( (line=reader.readLine())!=null ) {
				if (line.length() == 0) {
					break;
				}
				ndx = line.indexOf("=");
				rawKey = line.substring(0, ndx);
				rawValue = line.substring(ndx + 1);

				//Trim '"' from both sides of the string [key]
				rawKey = trimChars(rawKey, tchrs);

				//Trim '"'
				rawValue = trimChars(rawValue, tchrs);
				if (rawKey.equals("@")) {
					retVal = rawValue;
					break;
				}
			}
		} catch (IOException e) {
			return retVal;
		} finally {
			try{
				reader.close();
			} catch (IOException e) {
			}
			reader = null;
		}
		return retVal;
	}
	
	// Reads the license value from .rc.lic or, failing that, from .rt.lic
	public static void readLicenseFile(String installPath, String []regBlockValue, String []regSubsBlockValue, boolean[] usingRcLic, 
			String subs, String softwareBase, String product) {
		
		// .rc.lic is tried first: the first subscription section found supplies "@" into
		// regBlockValue and "*" into regSubsBlockValue, and a non-empty "@" sets usingRcLic true
		// and returns.
		File hiddenFile =  new File (installPath, ".rc.lic" );
		//try to obtain a value from .rc.lic
		if ( hiddenFile.exists() ) { 
			
			BufferedReader reader = null;
			
			try {
				FileReader freader  = new FileReader(hiddenFile);
				reader = new BufferedReader(freader);
				
				String line=null;
				
				String[] prefixes = subs==null ? new String[0] : subs.split(" ");
				String[] firstTag = new String[prefixes.length];
				for (int i=0; i<prefixes.length; i++) {
					firstTag[i] = String.format("[HKEY_LOCAL_MACHINE\\SOFTWARE\\%s\\RT\\%s]", softwareBase, prefixes[i] );				
				}

				boolean firstTagMatch = false;
SKIP:			while ( (line=reader.readLine())!=null ) {
					for (int i=0; i<firstTag.length; i++) {
						if ( line.indexOf(firstTag[i])!=-1 ) { 
							firstTag[0]=firstTag[i];
							firstTagMatch = true;
							break SKIP;
						}
					}			
				}

				// line is non-null only when the loop broke on a matching tag.
				if ( line != null ) { // found something
					String key, value, tchrs="\"";
					int ndx;
					while ((line=reader.readLine())!=null) {
						if ( line.length() == 0 ) {
							break;
						}
						
						ndx = line.indexOf("=");
						key = trimChars(line.substring(0,ndx), tchrs);
						value = trimChars(line.substring(ndx+1), tchrs);
						
						if(key.equals("@"))	regBlockValue[0]=value;						
						else if(key.equals("*"))	regSubsBlockValue[0]=value;
					}
				} else {
					// no subscription entry: .rt.lic is not consulted
					return;
				}
			} catch(IOException e) { } finally {
				try{
					reader.close();
				} catch (IOException e) {
				}
				reader = null;
			}
			// A matched section whose "@" is empty falls through to .rt.lic.
			if ( regBlockValue[0] != null && regBlockValue[0].length() != 0 ) {
				usingRcLic[0] = true;
				return;
			}
		}
		
		// .rt.lic holds flat quoted pairs; the value of the pair named after product is used, and
		// usingRcLic becomes false.
		File rtLicFile = new File (installPath, ".rt.lic" );
		if (rtLicFile.exists() ) { //try to obtain a value from .rt.lic

			BufferedReader reader = null;

			try {
				FileReader freader  = new FileReader(rtLicFile);
				reader = new BufferedReader(freader);

				String line, tchrs = "\"";
				int ndx;
				
				while ( (line=reader.readLine())!=null ) {
					// The scan stops at the first blank line, so pairs after it are never read.
					if ( line.length() == 0 ) {
						break;
					}
					
					ndx = line.indexOf("=");
					if ( ndx != -1 ) {
						String key = trimChars(line.substring(0,ndx), tchrs);
						String value = trimChars(line.substring(ndx+1), tchrs);
						if(key.equals(product)){
							regBlockValue[0]=value;						
							break;
						}
					}
				}
			} catch(IOException e) { } finally {
				try{
					reader.close();
				} catch (IOException e) {
				}
				reader = null;
			}
			
			if ( regBlockValue[0] != null && regBlockValue[0].length() != 0 ) {
				usingRcLic[0] = false;
			}		
		}
	}
}
