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

/**
 * Picks one of three layouts from the license activation state. Only the layouts with buttons
 * write CHECK_KEY_PANEL_RADIO_BUTTON.
 */
public class NSCheckKeyPanel extends NSBasePanel implements ActionListener
{
    private JRadioButton useButton;

    private JRadioButton newLicenseButton;

	private ButtonGroup buttonGroup;

    public NSCheckKeyPanel(InstallerFrame parent, InstallData idata)
    {
        super(parent, idata);
    }

    @Override
    public void buildPanel()
    {
        // determine what kind of screen to display by looking at activation
        // variables
        char activationState = NSInstallerUtil.checkLicenseActivation(this, idata);

        // 'A' and 'x' each have their own layout. Every other state, unknown ones included, falls
        // to the unactivated layout.
        if (activationState == 'A')
        {
            buildExistingKeyPanel();
        }
        else if (activationState == 'x')
        {
            buildExpiringKeyPanel();
        }
        else
        {
            buildUnactivatedKeyPanel();
        }
    }

    /**
     * Notifies the user of an existing activated key and provides a choice between using that key
     * or getting a new license
     */
    private void buildExistingKeyPanel()
    {
    	// Each builder sets the layout itself because resetPanel supplies a plain JPanel.
    	panel.setLayout(new IzPanelLayout());
        addSpace();
        addDescription(getText("existingKeysDesc"));
        addDescription(getText("existingKeysOpts"));

        useButton = new JRadioButton(getText("useExistingOpt"));
        useButton.setMargin(new Insets(3, 25, 3, 15));
        useButton.addActionListener(this);

        newLicenseButton = new JRadioButton(getText("getNewLicenseOpt"));
        newLicenseButton.setMargin(new Insets(3, 25, 3, 15));
        newLicenseButton.addActionListener(this);

        buttonGroup = new ButtonGroup();
        buttonGroup.add(useButton);
        buttonGroup.add(newLicenseButton);

        panel.add(useButton, "nextLine");
        panel.add(newLicenseButton, "nextLine");

        // select the first button by default
        useButton.doClick();
        // Added after the buttons so the note sits below them.
        addDescription(getText("newLicenseNote"), 15, 10, 0, 15);
    }

    /**
     * Notifies the user of an expiring key; with INCLUDE_ACTIVATE_ONLY it provides a choice
     * between installing updated keys or installing keys only
     */
    private void buildExpiringKeyPanel()
    {
    	panel.setLayout(new IzPanelLayout());
		addSpace();
        addDescription(getText("expiringKeysDesc"));

        // The expiring layout offers a choice only with INCLUDE_ACTIVATE_ONLY; otherwise it shows
        // text only.
        if ("TRUE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(idata, "INCLUDE_ACTIVATE_ONLY")))
        {
            addDescription(getText("expiringKeysOptsJPN"));

            // On this path YES means installUpdateKeys and NO means installKeysOnly.
            useButton = new JRadioButton(getText("installUpdateKeys"));
            useButton.setMargin(new Insets(3, 25, 3, 15));
            useButton.addActionListener(this);

            newLicenseButton = new JRadioButton(getText("installKeysOnly"));
            newLicenseButton.setMargin(new Insets(3, 25, 3, 15));
            newLicenseButton.addActionListener(this);

            buttonGroup = new ButtonGroup();
            buttonGroup.add(useButton);
            buttonGroup.add(newLicenseButton);

            panel.add(useButton, "nextLine");
            panel.add(newLicenseButton, "nextLine");

            // select the first button by default
            useButton.doClick();
        }
        else
        {
            // This path has no buttons, so the panel leaves CHECK_KEY_PANEL_RADIO_BUTTON as it
            // was.
            addDescription(getText("expiringKeysOpts"));
            addDescription(getText("expiredLicenseNote"), 15, 10, 0, 15);
        }
    }

    /**
     * Notifies the user that a key is not activated and provides information on installing a new
     * key
     */
    private void buildUnactivatedKeyPanel()
    {
    	panel.setLayout(new IzPanelLayout());
        addSpace();
        addDescription(getText("unactivatedKeysDesc"));
        // Reuses the expiring-key option text and the expired-license note.
        addDescription(getText("expiringKeysOpts"));
        addDescription(getText("expiredLicenseNote"), 15, 10, 0, 15);
    }

    private String getText(String key)
    {
        return parseText(frame.langpack.getString("NSCheckKeyPanel." + key));
    }

    public void actionPerformed(ActionEvent event)
    {
        // useButton is null until a layout with buttons has been built.
        if (useButton != null && useButton.isSelected())
        {
            idata.setVariable("CHECK_KEY_PANEL_RADIO_BUTTON", "YES");
        }
        else
        {
            idata.setVariable("CHECK_KEY_PANEL_RADIO_BUTTON", "NO");
        }
    }
}
