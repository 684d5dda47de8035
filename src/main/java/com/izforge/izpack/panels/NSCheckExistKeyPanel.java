/*
 * Panel offering a choice between using keys already found and getting a new license, and
 * recording the choice as YES or NO in CHECK_KEY_PANEL_RADIO_BUTTON. GET_RC_KEY set to TRUE
 * selects the red carpet wording. Any other value, including none, selects the existing
 * unactivated key wording. Both layouts put two radio buttons in one group and select the first,
 * so the variable holds YES as soon as the panel is built.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.gui.IzPanelLayout;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.NSInstallerUtil;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class NSCheckExistKeyPanel extends NSBasePanel
    implements ActionListener
{
    private JRadioButton useKeyButton;

    private JRadioButton newLicenseButton;

    private ButtonGroup buttonGroup;

    public NSCheckExistKeyPanel(InstallerFrame parent, InstallData idata)
    {
        super(parent, idata);
    }

    @Override
    public void buildPanel()
    {
        // IzPanelLayout is needed because addSpace and addDescription add with the nextLine
        // constraint.
        panel.setLayout(new IzPanelLayout());

        // determine what kind of screen to display by looking at variables
    	if ("TRUE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(idata, "GET_RC_KEY")))
    	{
    		// red carpet key exists
    		buildRedCarpetPanel();
    	}
    	else {
            buildExistingKeyPanel();
        }
    }

    /**
     * Offers to use the existing unactivated keys or to get a new license
     */
    private void buildExistingKeyPanel()
    {
        addSpace();
        addDescription(getText("existingUnactivatedKeysDesc"));
        addDescription(getText("existingUnactivatedKeysOpts"));

        useKeyButton = new JRadioButton(getText("useExistingUnactivatedKeysOpt"));
        useKeyButton.setMargin(new Insets(3, 25, 3, 15));
        // The listener is attached before the default doClick below, so that click already writes
        // the variable.
        useKeyButton.addActionListener(this);

        newLicenseButton = new JRadioButton(getText("getNewLicenseOpt"));
        newLicenseButton.setMargin(new Insets(3, 25, 3, 15));
        newLicenseButton.addActionListener(this);

        buttonGroup = new ButtonGroup();
        // The group keeps the two options exclusive, so actionPerformed sees at most one selected.
        buttonGroup.add(useKeyButton);
        buttonGroup.add(newLicenseButton);

        panel.add(useKeyButton, "nextLine");
        panel.add(newLicenseButton, "nextLine");

        // select the first button by default
        useKeyButton.doClick();
    }

    /**
     * Offers to use the red carpet keys or to get a new license
     */
    private void buildRedCarpetPanel()
    {
        addSpace();
        addDescription(getText("redCarpetKeysDesc"));
        addDescription(getText("redCarpetKeysOpts"));

        useKeyButton = new JRadioButton(getText("useRedCarpetOpt"));
        useKeyButton.setMargin(new Insets(3, 25, 3, 15));
        useKeyButton.addActionListener(this);

        newLicenseButton = new JRadioButton(getText("getNewLicenseOpt"));
        newLicenseButton.setMargin(new Insets(3, 25, 3, 15));
        newLicenseButton.addActionListener(this);

        buttonGroup = new ButtonGroup();
        buttonGroup.add(useKeyButton);
        buttonGroup.add(newLicenseButton);

        panel.add(useKeyButton, "nextLine");
        panel.add(newLicenseButton, "nextLine");

        // select the first button by default
        useKeyButton.doClick();
    }

    private String getText(String key)
    {
        // Example: key useRedCarpetOpt is looked up as NSCheckExistKeyPanel.useRedCarpetOpt.
        return parseText(frame.langpack.getString("NSCheckExistKeyPanel." + key));
    }

    public void actionPerformed(ActionEvent event)
    {
        // The null check covers events that arrive before any layout is built; in that case, or
        // with the second button selected, NO is stored.
        if (useKeyButton != null && useKeyButton.isSelected())
        {
            idata.setVariable("CHECK_KEY_PANEL_RADIO_BUTTON", "YES");
        }
        else
        {
            idata.setVariable("CHECK_KEY_PANEL_RADIO_BUTTON", "NO");
        }
    }
}
