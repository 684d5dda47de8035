/*
 * Base for the panel pre- and post-actions, holding the last error reported through the
 * NorvoTix.ErrorListener callback. Subclasses pass themselves to NSInstallerUtil calls and then
 * read pendingCode, pendingException and pendingURL. executeAction and initialize do nothing here.
 */
package com.izforge.izpack.installer;

import com.izforge.izpack.util.AbstractUIHandler;

public class NSPanelAction implements NorvoTix.ErrorListener, PanelAction
{
    protected String pendingException = null;
    /**
     * -1 means no error code is pending. NSAutomaticTrialPostAction tests for this value, and
     * NSAutomaticTrialPreAction resets the field to it.
     */
    protected int pendingCode = -1;
    protected String pendingURL = null;
    
    /**
     * Replaces all three fields together, so a report without a URL clears the URL from an earlier
     * one.
     */
    public void fireError(int code, final String errorMsg, final String url) {        
        pendingCode = code;        
        pendingException = errorMsg;        
        pendingURL = url;
    }   
    
    public void setPendingCode(int code) {
        pendingCode = code;
    }    
    public int getPendingCode() {
        return pendingCode;
    }
        
    public void setPendingException(String pendingException) {
        this.pendingException = pendingException;
    }
    public String getPendingException() {
        return pendingException;
    }
    
    public void setPendingURL(String pendingURL) {
        this.pendingURL = pendingURL;
    }
    public String getPendingURL() {
        return pendingURL;
    }
        
    public void executeAction(AutomatedInstallData adata, AbstractUIHandler handler){};

    /* (non-Javadoc)
     * @see com.izforge.izpack.installer.PanelAction#initialize(com.izforge.izpack.installer.PanelActionConfiguration)
     */
    public void initialize(PanelActionConfiguration configuration)
    {
    }
    
}
