/*
 * Base class for the installer's GUI panels. On each activation it either skips the panel when
 * SKIP_PANEL is TRUE, or discards its children, creates a new content JPanel, lets the subclass
 * fill it in buildPanel, and wraps it in a borderless scroll pane. Validation fails while
 * PANEL_VALIDATED is FALSE. It also keeps an error code, message and URL as pending values that
 * are read through the accessors.
 */
package com.izforge.izpack.panels;

import NorvoTix.ErrorListener;

import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.IzPanel;
import com.izforge.izpack.installer.NSInstallerUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class NSBasePanel extends IzPanel implements ErrorListener
{

    /**
     * Content container that resetPanel replaces on every activation; subclasses must add to it
     * only inside buildPanel.
     */
    protected JPanel panel;
    
    protected InstallerFrame frame;
    
    protected String pendingException = null;
    
    /**
     * Stays -1 until an error code is set.
     */
    protected int pendingCode = -1;
    
    protected String pendingURL = null;
    
    protected boolean demoMode = false;

    public NSBasePanel(InstallerFrame parent, InstallData idata)
    {
        super(parent, idata, new IzPanelLayout());
        
        this.frame = parent;
        // Evaluated once at construction, so later changes to INST_TYPE do not update it.
        this.demoMode = "DEMO".equalsIgnoreCase(NSInstallerUtil.getVariableValue(this.idata, "INST_TYPE"));
    }

    @Override
    public void panelActivate() 
    {
	    String sSkipPanel = idata.getVariables().getProperty("SKIP_PANEL");
	    
	    if("TRUE".equalsIgnoreCase(sSkipPanel))
	    {
	    	getInstallerFrame().skipPanel();
	    	// Returning here leaves the previous contents in place, since nothing is rebuilt.
	    	return;
	    }
	    
	    // Order matters: buildPanel writes into the panel that resetPanel creates, and
	    // addScrollPane wraps that finished panel.
	    resetPanel();
	    
	    buildPanel();
	    
	    addScrollPane();
    }
	
	public void buildPanel(){}
	
	protected void resetPanel()
    {
        // Removing the old scroll pane keeps repeated activations from stacking content.
        super.removeAll();
        
        setLayout(new BorderLayout());
    
        panel = new JPanel();
    }
	
	protected void addScrollPane()
    {
        JScrollPane scrollPane = new JScrollPane(panel);
        
        Border empty = BorderFactory.createEmptyBorder();
        
        scrollPane.setViewportBorder(empty);
        scrollPane.getVerticalScrollBar().setBorder(empty);
        scrollPane.getHorizontalScrollBar().setBorder(empty);
        
        add(scrollPane, BorderLayout.CENTER);
    }

    @Override
    public boolean isValidated()
    {
    	String sPanelValidate = idata.getVariables().getProperty("PANEL_VALIDATED");
    	
    	if ("FALSE".equalsIgnoreCase(sPanelValidate))
    	{
	    	return false;
    	}
    	
    	// Any other value, including an absent one, defers to the inherited check.
    	return super.isValidated();
    }
	  
	public void addDescription(String desc)
	{
		this.addDescription(desc, 0, 10, 0, 15);
	}
	  
	public void addDescription(String desc, int top, int left, int bottom, int right)
	{
		JTextPane pane = new JTextPane();
		   
		pane.setEditable(false);
		pane.setText(desc);
		pane.setBackground(UIManager.getColor("Label.background"));
		// Each description gets the same preferred size of 450 by 50, whatever the text length.
		pane.setPreferredSize(new Dimension(450, 50));
		pane.setMargin(new Insets(top, left, bottom, right));
	
		// The nextLine constraint assumes the panel uses IzPanelLayout, as the key panels set in
		// buildPanel.
		panel.add(pane, "nextLine");	
	}

	public void addSpace()
	{
		panel.add(new JPanel(), "nextLine");
	}
	
	/**
     * implements the ErrorListener's function;
     * stores the error code and message as pending.
     */
    public void fireError(int code, String excp, String url) {
        // Only the code and message are stored here; the URL is set only through setPendingURL.
        this.pendingCode = code;
    	this.pendingException = excp;
    }
    
    public void setPendingCode(int code) {
        this.pendingCode = code;
    }
    
    public int getPendingCode() {
        return this.pendingCode;
    }
    
    public void setPendingException(String excp){
        this.pendingException = excp;
    }
    
    public String getPendingException(){
        return this.pendingException;
    }
    
    public void setPendingURL(String url) {
        this.pendingURL = url;
    }
    
    public String getPendingURL() {
        return this.pendingURL;
    }
        
}
