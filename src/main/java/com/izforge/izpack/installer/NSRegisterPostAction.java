/*
 * Builds a URL query string from the registration variables, stores it in REG_DATA, then starts
 * the activation chosen by the installation variables. Each value is trimmed, encoded by
 * urlEncodeParam and appended as "&key=value". Empty or null values add no pair, and the string
 * starts with "&" whenever any pair is present. The canemail pair is added only when the handler
 * is not the console one. Activation follows the first matching test in a fixed order, and
 * executePostAction returns true in every case.
 */
package com.izforge.izpack.installer;

import com.izforge.izpack.util.AbstractUIHandler;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * RegisterPostAction collects the registration variables into REG_DATA and runs the
 * activation that matches the installation type.
 */
public class NSRegisterPostAction extends NSPanelPostAction 
{
	@Override
	public boolean executePostAction(AutomatedInstallData idata, AbstractUIHandler handler) 
	{
		String regData = "";
		
		String sName = NSInstallerUtil.trimKey(idata.getVariable("REGDATA_NAME"));
		String sCompany = NSInstallerUtil.trimKey(idata.getVariable("REGDATA_COMPANY"));
		String sTitle = NSInstallerUtil.trimKey(idata.getVariable("REGDATA_TITLE"));
		String sEmail = NSInstallerUtil.trimKey(idata.getVariable("REGDATA_EMAIL"));
		String sPhone = NSInstallerUtil.trimKey(idata.getVariable("REGDATA_PHONE_NUMBER"));
		String sAddress = NSInstallerUtil.trimKey(idata.getVariable("REGDATA_ADDRESS"));
		String sCity = NSInstallerUtil.trimKey(idata.getVariable("REGDATA_CITY"));
		String sState = NSInstallerUtil.trimKey(idata.getVariable("REGDATA_STATE"));
		String sZip = NSInstallerUtil.trimKey(idata.getVariable("REGDATA_ZIP"));
		String sCountry = NSInstallerUtil.trimKey(idata.getVariable("REGDATA_Country"));
		
		// Example: name "Ann Lee" with an empty company gives "&name=Ann+Lee" after these two
		// lines, since URLEncoder encodes a space as "+".
		regData += urlEncodeParam("name", sName);
		regData += urlEncodeParam("company", sCompany);
		regData += urlEncodeParam("title", sTitle);
		regData += urlEncodeParam("email", sEmail);
		regData += urlEncodeParam("phone", sPhone);
		regData += urlEncodeParam("address", sAddress);
		regData += urlEncodeParam("city", sCity);
		regData += urlEncodeParam("state", sState);
		regData += urlEncodeParam("zip", sZip);
		regData += urlEncodeParam("country", sCountry);
		
		if (!NSInstallerUtil.isConsoleHandler(handler)) {			
			String sCanEmail = NSInstallerUtil.trimKey(idata.getVariable("REGDATA_CAN_EMAIL"));
			
			// Any value other than TRUE in any letter case, including an absent one, yields
			// canemail=0.
			if ("TRUE".equalsIgnoreCase(sCanEmail)) {
				regData += urlEncodeParam("canemail", "1");
		    } else {
		        regData += urlEncodeParam("canemail", "0");
		    }
		}
		
		idata.setVariable("REG_DATA", regData);
    		
		// BETA is checked first, so a BETA install never reaches the OEM tests, and if no test
		// matches no activation runs at all.
		if ("BETA".equalsIgnoreCase(NSInstallerUtil.getVariableValue(idata, "INST_TYPE")))
    	{
    		NSInstallerUtil.activateBeta(this, idata, handler);
    	}
    	else if ("FREE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(idata, "INST_TYPE")))
    	{
    		NSInstallerUtil.activateFree(this, idata, handler);
    	}
    	else if ("TRUE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(idata, "OEM_NO_ACTIVATION")))
    	{
    		NSInstallerUtil.activateFree(this, idata, handler);
    	}
    	else if ("TRUE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(idata, "OEM_NO_ERRORS_ON_ACTIVATION")))
    	{
    		// When USE_LICENSE_FILE is not TRUE, ret stays 'F', which falls through to
    		// activateTrial.
    		char ret = 'F';
    				
    		if ("TRUE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(idata, "USE_LICENSE_FILE")))
    		{
    			ret = NSInstallerUtil.checkLicenseActivation(this, idata);
    		}
    		
    		if (ret == 'J' || ret == 'x' || ret == 'A')
    		{
    			NSInstallerUtil.activateFree(this, idata, handler);
    		}
    		else
    		{
    			NSInstallerUtil.activateTrial(this, idata, handler);
    		}    		
    	}

        return true;
	}
	
	/**
	 * Returns "" for a null or empty value so the caller can append unconditionally; an encoding
	 * failure is logged and also yields "".
	 */
	private String urlEncodeParam(String paraName, String paraValue) {
		if(paraValue == null || paraValue.length() == 0)
			return "";
		
		String paraInfo = "";
        try {
        	paraInfo +=  "&" + paraName + "=" + URLEncoder.encode(paraValue, "UTF-8");
		} catch (IOException e) {
        	NSInstallerUtil.logError("[" + this.getClass().getName() + "].[urlEncode] " + e.toString());//Should never happen
		}
		return paraInfo;
	}
}
