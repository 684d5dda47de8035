/*
 * Shows one read-only text block whose content comes from the langpack entry
 * NSAutomaticTrialPanel.desc after parseText.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;

import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * The automatic trial panel class. 
 */
public class NSAutomaticTrialPanel extends NSBasePanel
{ 
	/**
	 * Constructor.
	 * 
	 * @param parent
	 *        The parent.
	 * @param idata
	 *        The installation data.
	 */
	public NSAutomaticTrialPanel(InstallerFrame parent, InstallData idata)
	{
	  super(parent, idata);
	}
	
	@Override
	public void buildPanel()
	{
		// panel is a fresh JPanel created by resetPanel before each buildPanel call, so this
		// layout applies only to the current build.
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		
		JTextArea textArea = new JTextArea();
		
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.append(getText("desc"));
		// Matching the label background makes the text area read as a label rather than an input
		// field.
		textArea.setBackground(UIManager.getColor("Label.background"));
		textArea.setMargin(new Insets(15, 10, 15, 15));

		panel.add(textArea);
	}
	
	private String getText(String key)
    {
        // Example: getText("desc") looks up NSAutomaticTrialPanel.desc.
        return parseText(frame.langpack.getString("NSAutomaticTrialPanel." + key));
    }
}
