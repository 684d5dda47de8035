/*
 * Shows the serial number held in the SNO variable and the node id from LicenseManager.getNodeId()
 * as read-only labels, and collects an offline key that is written back to the OFFLINE_KEY install
 * variable as it is typed. buildPanel lays out an intro text, three label/value rows and the key
 * field in a TwoColumnLayout, with an empty spacer row between each. The key field's document
 * listener sends every insert, removal or attribute change to storeOfflineKey, so the variable
 * tracks the field's current text without a separate save step.
 */
package com.izforge.izpack.panels;

import NorvoTix.LicenseManager;

import com.izforge.izpack.gui.TwoColumnConstraints;
import com.izforge.izpack.gui.TwoColumnLayout;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.NSInstallerUtil;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Acts as the DocumentListener for its own key field; the listener is attached only after
 * offlineKeyField is assigned, so the callbacks never see it null.
 */
public class NSOfflinePanel extends NSBasePanel implements DocumentListener {
    private JTextField offlineKeyField = null;

    public NSOfflinePanel(InstallerFrame parent, InstallData idata) {
        super(parent, idata);
    }

    @Override
    public void buildPanel() {
        TwoColumnLayout layout = new TwoColumnLayout(10, 5, 30, 35, TwoColumnLayout.LEFT);
        this.setLayout(new BorderLayout());
        // The panel field gets a fresh JPanel on every build, so components from an earlier build
        // are not carried into the new one.
        this.panel = new JPanel();
        this.panel.setLayout(layout);

        // top label
        String labelString = getLocalizedString("topLabel");
        TwoColumnConstraints cons = new TwoColumnConstraints();
        // BOTH with stretch lets the intro text span both columns and take the full width instead
        // of sitting in one column.
        cons.position = TwoColumnConstraints.BOTH;
        cons.stretch = true;
        JTextPane area = new JTextPane();
        area.setEditable(false);

        area.setText(labelString);
        area.setBackground(UIManager.getColor("Label.background"));
        area.setMargin(new Insets(3, 0, 3, 0));
        area.getPreferredSize();
        this.panel.add(area, cons);

        this.addSpace();

        // serial number
        JLabel snoTitleLabel = new JLabel(getLocalizedString("keyLabel"));
        // SNO is read once at build time; later changes to that variable are not shown in this
        // label.
        JLabel snoValueLabel = new JLabel(NSInstallerUtil.getVariableValue(this.idata, "SNO"));
        TwoColumnConstraints snoCons = new TwoColumnConstraints();
        // WEST holds the title and EAST the value, so each title/value pair forms one row.
        snoCons.position = TwoColumnConstraints.WEST;
        this.panel.add(snoTitleLabel, snoCons);
        snoCons = new TwoColumnConstraints();
        snoCons.position = TwoColumnConstraints.EAST;
        this.panel.add(snoValueLabel, snoCons);

        this.addSpace();

        // node id
        JLabel nodeIdTitleLabel = new JLabel(getLocalizedString("nodeIdLabel"));
        JLabel nodeIdValueLabel = new JLabel(LicenseManager.getNodeId());
        TwoColumnConstraints nodeIdCons = new TwoColumnConstraints();
        nodeIdCons.position = TwoColumnConstraints.WEST;
        this.panel.add(nodeIdTitleLabel, nodeIdCons);
        nodeIdCons = new TwoColumnConstraints();
        nodeIdCons.position = TwoColumnConstraints.EAST;
        this.panel.add(nodeIdValueLabel, nodeIdCons);

        this.addSpace();

        // offline key
        JLabel offlineKeyTitleLabel = new JLabel(getLocalizedString("offlineKeyLable"));
        // The field is pre-filled from NSInstallerUtil.getVariableValue(idata, "OFFLINE_KEY") before any listener exists, so
        // this initial text does not call storeOfflineKey.
        this.offlineKeyField = new JTextField(NSInstallerUtil.getVariableValue(this.idata, "OFFLINE_KEY"), 25);
        TwoColumnConstraints offlineKeyCons = new TwoColumnConstraints();
        offlineKeyCons.position = TwoColumnConstraints.WEST;
        this.panel.add(offlineKeyTitleLabel, offlineKeyCons);
        offlineKeyCons = new TwoColumnConstraints();
        offlineKeyCons.position = TwoColumnConstraints.EAST;
        this.panel.add(this.offlineKeyField, offlineKeyCons);
        this.offlineKeyField.getDocument().addDocumentListener(this);
    }

    public void changedUpdate(DocumentEvent ev) {
        storeOfflineKey(ev);
    }

    public void removeUpdate(DocumentEvent ev) {
        storeOfflineKey(ev);
    }

    public void insertUpdate(DocumentEvent ev) {
        storeOfflineKey(ev);
    }

    /**
     * Ignores the event's details and stores the whole current text untrimmed, so clearing the
     * field stores an empty string in OFFLINE_KEY.
     */
    private void storeOfflineKey(DocumentEvent ev) {
        String key = this.offlineKeyField.getText();
        this.idata.setVariable("OFFLINE_KEY", key);
    }

    @Override
    public void addSpace() {
        TwoColumnConstraints cons = new TwoColumnConstraints();
        cons.position = TwoColumnConstraints.BOTH;
        cons.stretch = true;
        // Each call adds one empty JPanel spanning both columns as vertical spacing.
        this.panel.add(new JPanel(), cons);
    }

    /**
     * Looks up NSOfflinePanel.<key> in the frame's langpack and passes it through parseText;
     * offlineKeyLable is used with that exact spelling here and in the console helper.
     */
    private String getLocalizedString(String key) {
        // Parse the langpack
        return parseText(this.frame.langpack.getString("NSOfflinePanel." + key));
    }

}
