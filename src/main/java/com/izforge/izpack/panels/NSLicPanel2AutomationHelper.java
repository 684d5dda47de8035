/*
 * Carries license entries between the graphical panel and automated installs, and activates the
 * license when run from an automation file. makeXMLData turns the values map into a lic_options
 * element with one entry child per key; runAutomated reads those entries back into install
 * variables and then calls activateLicense. The helper is its own ErrorListener: activation calls
 * receive it, and a message sent to fireError is kept in the error field and turned into an
 * InstallerException.
 */
package com.izforge.izpack.panels;

import NorvoTix.ErrorListener;

import com.izforge.izpack.adaptator.IXMLElement;
import com.izforge.izpack.adaptator.impl.XMLElementImpl;
import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.InstallerException;
import com.izforge.izpack.installer.NSInstallerUtil;
import com.izforge.izpack.installer.PanelAutomation;
import com.izforge.izpack.installer.PanelAutomationHelper;
import com.izforge.izpack.util.Debug;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class NSLicPanel2AutomationHelper extends PanelAutomationHelper
		implements ErrorListener, PanelAutomation
{

    /**
     * Set only by the map constructor and read only by makeXMLData, so makeXMLData needs an
     * instance built with a non-null map.
     */
    private Map values;
    /**
     * Element name used both when writing and when reading, so both sides find the same node.
     */
    public static final String AUTO_KEY_NSLIC = "lic_options";
    
    /**
     * Last message passed to fireError; cleared before each activation attempt.
     */
    private String error;

    public NSLicPanel2AutomationHelper() {
        values = null;
    }
    
    public NSLicPanel2AutomationHelper(Map values) {
    	this.values = values;
    }

    public void makeXMLData( AutomatedInstallData idata, IXMLElement panelRoot ) {

        IXMLElement el = new XMLElementImpl( AUTO_KEY_NSLIC, panelRoot );
        panelRoot.addChild( el );
        // Entry order follows the map's iteration order; a map holding SNO and KEY yields two
        // entry children with key and value attributes.
        for( Iterator i = values.keySet().iterator(); i.hasNext(); ) {
            String key = (String)i.next();
            String value = (String)values.get( key );
            IXMLElement sel = new XMLElementImpl( "entry", el );
            sel.setAttribute( "key", key );
            sel.setAttribute( "value", value );
            el.addChild( sel );
        }
    }

    private String getVariable( AutomatedInstallData idata, String id )
    {
    	// Reads the raw property, so an unset variable yields null; the callers compare with
    	// equalsIgnoreCase or check for null.
    	return idata.getVariables().getProperty( id );
    }
    
    /**
     * Copies the license entries of the automation XML into the install data
     * and then activates the license.
     * 
     * @param idata The data of the installation process.
     * @param panelRoot The panel node of the automation XML.
     */
    public void runAutomated( AutomatedInstallData idata, IXMLElement panelRoot ) throws InstallerException
    {
        IXMLElement el = panelRoot.getFirstChildNamed( AUTO_KEY_NSLIC );

        if( el == null ) {
            throw new InstallerException( "Missing " + AUTO_KEY_NSLIC + " element on line " + panelRoot.getLineNr() );
        }

        // Entries are copied in document order, so a key that appears twice ends with the later
        // value.
        Vector children = el.getChildrenNamed( "entry" );
        if( children == null ) {
            throw new InstallerException( "Missing entry element(s) on line " + panelRoot.getLineNr() );
        }

        for( int i = 0; i < children.size(); i++ )
        {
            IXMLElement xmlKey = (IXMLElement)children.elementAt( i );
            String key = xmlKey.getAttribute( "key" );
            String val = xmlKey.getAttribute( "value" );
			Debug.trace("NSLicPanel2: setting variable " + key + " to " + val);
            idata.setVariable( key, val );
        }
        
        activateLicense(idata);
    }

    /**
     * Activates the license.
     * @param idata The InstallData
     * @throws InstallerException Throws an exception if activating the license failed.
     */
	private void activateLicense(AutomatedInstallData idata)
			throws InstallerException {
		String sno = "", key = "";
		// INST_TYPE equal to DEMO in any case means a trial activation, which skips the SNO and
		// KEY checks below.
		boolean isTrialActivation = "DEMO".equalsIgnoreCase(getVariable(idata, "INST_TYPE"));
		boolean useProductKey = "TRUE".equalsIgnoreCase(getVariable(idata, "USE_PRODUCT_KEY"));
		
		// Validate values.
		if (!isTrialActivation)
		{
			sno = getVariable(idata, "SNO");
			
			// Product key mode needs only a non-empty SNO; otherwise both must be non-empty, so
			// SNO abc with an empty KEY fails with the serial number message.
			if (!useProductKey)
			{
				key = getVariable(idata, "KEY");
				if (sno == null || sno.length() == 0 || key == null || key.length() == 0)
					throw new InstallerException("You must enter a valid Serial Number and Key in order to continue.");
			}
			else
			{
				if (sno == null || sno.length() == 0)
					throw new InstallerException("You must enter a valid Product Key in order to continue.");
			}
		}
		
		try 
		{
			// reset the error
			error = null;
			if (!isTrialActivation)
			{
				String msg = "Activating license for ";
				if (useProductKey)
				{
					msg += "Product Key: " + sno;
				}
				else
				{
					msg += "Serial Number: " + sno + ", Key: " + key;
				}
				System.out.println(msg);
				// This helper is passed as the listener, so a fireError call made during
				// activation sets error for the check after the try block.
				NSInstallerUtil.activateWithSavedKeys(this, idata);
			}
			else 
			{
				System.out.println("Activating trial license");
				NSInstallerUtil.activateDemoLicense(this, idata);
			}
		} 
		catch (Exception e) 
		{
			// Any exception from activation is rethrown as an InstallerException carrying only its
			// message.
			throw new InstallerException(e.getMessage());
		}
		
		// An activation that returns normally still fails if a message was reported through
		// fireError.
		if (error != null)
		{
			throw new InstallerException(error);
		}
		else
		{
			System.out.println("License activated.");
		}
	}

	/**
	 * Keeps only msg; id and detail are ignored, and a later call overwrites an earlier one.
	 */
	public void fireError(int id, String msg, String detail) {
		// Copy the error message to local field so we can use it to
		// give an error to Izpack upon failure to activate the license.
		error = msg;
	}
}
