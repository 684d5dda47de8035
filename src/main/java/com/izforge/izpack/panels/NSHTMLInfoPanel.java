/*
 * Graphical info panel that shows an HTML resource in a scrollable, read-only editor pane under a
 * heading label. The page URL comes from getInfoPageUrl, which prefers a resource named after the
 * panel id, and the page is loaded in the constructor and again on every panelActivate. Page text
 * passes through this panel's parseText via internalParseText, which NSHTMLInfoEditorPane calls
 * while loading.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.gui.LabelFactory;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.IzPanel;
import com.izforge.izpack.installer.ResourceManager;
import com.izforge.izpack.installer.ResourceNotFoundException;

import java.awt.Component;
import java.io.IOException;
import java.net.URL;

import javax.swing.JScrollPane;

public class NSHTMLInfoPanel extends IzPanel {

	private Component infoLabel;
	private NSHTMLInfoEditorPane editorPane;

	public NSHTMLInfoPanel(InstallerFrame parent, InstallData idata) {
		super(parent, idata, new IzPanelLayout());
		infoLabel = LabelFactory.create(parent.langpack.getString("InfoPanel.info"),
				parent.icons.getImageIcon("edit"), LEADING);
		add(infoLabel);
		editorPane = new NSHTMLInfoEditorPane(this);
		editorPane.setEditable(false);
		editorPane.setContentType("text/html; charset=utf-8");
		JScrollPane infoScroller = new JScrollPane(editorPane);
		// Load failures are swallowed so the panel is still built, just without content.
		try {
			editorPane.setPage(getInfoPageUrl());
		} catch (Exception e) {
		}
		add(infoScroller, NEXT_LINE);
	}

	/**
	 * Exposes the inherited parseText to NSHTMLInfoEditorPane, which holds a reference to this
	 * panel.
	 */
	public String internalParseText(String s)
	{
		return parseText(s);
	}
	
	/**
	 * For panel id intro, NSHTMLInfoPanel.intro is used when that text resource exists, otherwise
	 * NSHTMLInfoPanel.info; without a panel id, or when getURL throws, the result is null rather
	 * than the default.
	 */
	private URL getInfoPageUrl()
    {
		// Default resource to display
	    String infoResourceKey = "NSHTMLInfoPanel.info";
	    // metadata may be not set => NPE security
	    String panelId = getMetadata() == null ? null : getMetadata().getPanelid();
	    if (panelId != null) {
	        try  {
	            String panelResourceKey = "NSHTMLInfoPanel." + panelId;
	            try {
	                if (ResourceManager.getInstance().getTextResource(panelResourceKey) != null) {
	            	    infoResourceKey = panelResourceKey;
	                }
	            } catch (ResourceNotFoundException e) { /* falls back to the default */ }
	            return ResourceManager.getInstance().getURL(infoResourceKey);
	        }  catch (Exception e) { /* Nothing to do */ }
	    }
	    return null;
    }

	@Override
	public boolean isValidated() {
		// The panel has no input, so it never blocks moving on.
		return true;
	}
	
    public void panelActivate()
    {
        try {
			// Reloading on activation reruns parseText on the page as it stands at that moment,
			// and the caret reset scrolls the view back to the top.
			editorPane.setPage(getInfoPageUrl());
			editorPane.setCaretPosition(0);
		} catch (IOException e) {
		}
    }

}
