/*
 * Builds a registration form with absolute pixel positions and mirrors every field into REGDATA_*
 * install variables as the user types. Each text field's document listener calls storeAllFields,
 * which rewrites all ten variables from their trimmed text, and the consent checkbox's item
 * listener writes REGDATA_CAN_EMAIL. isValidated requires a non-empty name and email; on failure
 * it sets showErrors and calls panelActivate, and buildPanel reads showErrors to draw the name and
 * email fields and their stars in red.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.NSInstallerUtil;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class NSRegisterPanel extends NSBasePanel implements ItemListener, DocumentListener {
    /**
     * Pixel metrics; every bound in buildPanel is derived from them, so changing one moves every
     * row placed after it.
     */
    private static int labelHeight = 19;
    private static int fieldHeight = 19;
    private static int fieldWidth = 210;
    private static int shortFieldWidth = 110;
    private static int zipFieldWidth = 45;
    private static int starWidth = 15;
    private static int gap = 5;
    private static int panelWidth = 500;
    private static int panelHeight = 250;

    /**
     * firstRowY is where both columns start, below the description placed at topMargin.
     */
    private static int topMargin = 4;
    private static int leftMargin = 15;
    private static int firstRowY = 38;

    private JTextField nameField;
    private JLabel nameStar;
    private JTextField pNumField;
    private JTextField companyField;
    private JTextField addressField;
    private JTextField titleField;
    private JTextField cityField;
    private JTextField stateField;
    private JTextField zipField;
    private JTextField emailField;
    private JLabel emailStar;
    private JTextField countryField;
    private JCheckBox canEmailCheckBox;
    /**
     * Set only by a failed isValidated and never cleared here, so once set every later build draws
     * the error styling.
     */
    private boolean showErrors = false;

    public NSRegisterPanel(InstallerFrame parent, InstallData idata) {
        super(parent, idata);
    }

    @Override
    public void buildPanel() {
        this.panel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        // With a null layout each component's setBounds alone decides its place, and nothing
        // resizes with the panel.
        this.panel.setLayout(null);
        this.panel.setSize(NSRegisterPanel.panelWidth, NSRegisterPanel.panelHeight);

        int row0x = NSRegisterPanel.leftMargin;
        int row0y = NSRegisterPanel.topMargin;
        // The description spans both columns: 2 × 210 + 15 = 435 pixels wide and two label
        // heights, 38, tall.
        addLabel(getLocalizedString("desc"), row0x, row0y, NSRegisterPanel.fieldWidth * 2
                + NSRegisterPanel.starWidth, NSRegisterPanel.labelHeight * 2);

        // Rows alternate label then field, each step adding 19 pixels: name label at y 38 and
        // field at 57, company 76/95, title 114/133, email 152/171.
        int row1x = row0x;
        int row1y = NSRegisterPanel.firstRowY;
        addLabel(getLocalizedString("name"), row1x, row1y, NSRegisterPanel.fieldWidth,
                NSRegisterPanel.labelHeight);

        int row2x = row1x;
        int row2y = row1y + NSRegisterPanel.labelHeight;
        this.nameField = createTextField(row2x, row2y, NSRegisterPanel.fieldWidth,
                NSRegisterPanel.fieldHeight);

        this.nameStar = new JLabel("*");
        // gap / 2 is integer division, so the star sits at x 15 + 210 + 2 = 227, just right of the
        // name field.
        this.nameStar.setBounds(row2x + NSRegisterPanel.fieldWidth + NSRegisterPanel.gap / 2, row2y,
                NSRegisterPanel.starWidth, NSRegisterPanel.fieldHeight);
        this.panel.add(this.nameStar);

        int row3x = row2x;
        int row3y = row2y + NSRegisterPanel.fieldHeight;
        addLabel(getLocalizedString("company"), row3x, row3y, NSRegisterPanel.fieldWidth,
                NSRegisterPanel.labelHeight);

        int row4x = row3x;
        int row4y = row3y + NSRegisterPanel.labelHeight;
        this.companyField = createTextField(row4x, row4y, NSRegisterPanel.fieldWidth,
                NSRegisterPanel.fieldHeight);

        int row5x = row4x;
        int row5y = row4y + NSRegisterPanel.fieldHeight;
        addLabel(getLocalizedString("title"), row5x, row5y, NSRegisterPanel.fieldWidth,
                NSRegisterPanel.labelHeight);

        int row6x = row5x;
        int row6y = row5y + NSRegisterPanel.labelHeight;
        this.titleField = createTextField(row6x, row6y, NSRegisterPanel.fieldWidth,
                NSRegisterPanel.fieldHeight);

        int row7x = row6x;
        int row7y = row6y + NSRegisterPanel.fieldHeight;
        addLabel(getLocalizedString("email"), row7x, row7y, NSRegisterPanel.fieldWidth,
                NSRegisterPanel.labelHeight);

        int row8x = row7x;
        int row8y = row7y + NSRegisterPanel.labelHeight;
        this.emailField = createTextField(row8x, row8y, NSRegisterPanel.fieldWidth,
                NSRegisterPanel.fieldHeight);

        this.emailStar = new JLabel("*");
        this.emailStar.setBounds(row8x + NSRegisterPanel.fieldWidth + NSRegisterPanel.gap / 2,
                row8y, NSRegisterPanel.starWidth, NSRegisterPanel.fieldHeight);
        this.panel.add(this.emailStar);

        // right column
        int row1xr = NSRegisterPanel.leftMargin + NSRegisterPanel.starWidth + fieldWidth;
        int row1yr = NSRegisterPanel.firstRowY;

        addLabel(getLocalizedString("phoneNumber"), row1xr, row1yr, fieldWidth, labelHeight);

        int row2xr = row1xr;
        int row2yr = row1yr + labelHeight;
        this.pNumField = createTextField(row2xr, row2yr, fieldWidth, fieldHeight);

        int row3xr = row1xr;
        int row3yr = row2yr + fieldHeight;
        addLabel(getLocalizedString("address"), row3xr, row3yr, fieldWidth, labelHeight);

        int row4xr = row3xr;
        int row4yr = row3yr + labelHeight;
        this.addressField = createTextField(row4xr, row4yr, fieldWidth, fieldHeight);

        int row5xr = row1xr;
        int row5yr = row4yr + fieldHeight;
        addLabel(getLocalizedString("city"), row5xr, row5yr, shortFieldWidth, labelHeight);

        int row6xr = row5xr;
        int row6yr = row5yr + labelHeight;
        this.cityField = createTextField(row6xr, row6yr, shortFieldWidth, fieldHeight);

        int row7xr = row6xr;
        int row7yr = row6yr + fieldHeight;
        addLabel(getLocalizedString("country"), row7xr, row7yr, shortFieldWidth, labelHeight);

        int row8xr = row7xr;
        int row8yr = row7yr + labelHeight;
        // The country field uses the full field width, while its label uses the short width; it
        // sits at y 171, level with the email field.
        this.countryField = createTextField(row8xr, row8yr, fieldWidth, fieldHeight);
        // state and zip, beside the city field
        int row3xs = row8xr + gap + NSRegisterPanel.shortFieldWidth;
        int row3ys = row8yr - (labelHeight * 2 + fieldHeight);

        addLabel(getLocalizedString("state"), row3xs, row3ys, zipFieldWidth, labelHeight);

        int row4xs = row3xs;
        int row4ys = row3ys + labelHeight;
        this.stateField = createTextField(row4xs, row4ys, zipFieldWidth, fieldHeight);

        // Zip moves one zip width and gap further right, to x 355 + 5 + 45 = 405, and stepping
        // back up by labelHeight returns to y 114 so its label lines up with the state label.
        int row5xs = row4xs + gap + zipFieldWidth;
        int row5ys = row4ys - labelHeight;
        addLabel(getLocalizedString("zip"), row5xs, row5ys, zipFieldWidth, labelHeight);

        int row6xs = row5xs;
        int row6ys = row5ys + labelHeight;
        this.zipField = createTextField(row6xs, row6ys, zipFieldWidth, fieldHeight);

        int row10x = NSRegisterPanel.leftMargin + gap;
        // The consent row lands at x 20 and y 133 + (19 + 38 + 4) = 194, below the fields ending
        // at 190.
        int row10y = row6ys + (fieldHeight + labelHeight * 2 + topMargin);

        // Outside Windows the consent text is a separate pane two label heights tall beside a bare
        // checkbox; on Windows it is the checkbox's own one-line label.
        if (!System.getProperty("os.name").startsWith("Windows")) {
            this.canEmailCheckBox = new JCheckBox();
            this.canEmailCheckBox.setBounds(row10x, row10y, NSRegisterPanel.starWidth * 2,
                    NSRegisterPanel.labelHeight);
            addLabel(getLocalizedString("canemail"), row10x + NSRegisterPanel.starWidth * 2,
                    row10y - 2, NSRegisterPanel.fieldWidth * 2 - NSRegisterPanel.starWidth * 2
                            + NSRegisterPanel.starWidth, NSRegisterPanel.labelHeight * 2);
        } else {
            this.canEmailCheckBox = new JCheckBox(getLocalizedString("canemail"));
            this.canEmailCheckBox.setBounds(row10x, row10y, NSRegisterPanel.fieldWidth * 2
                    + NSRegisterPanel.starWidth, NSRegisterPanel.labelHeight);
        }

        this.canEmailCheckBox.addItemListener(this);
        this.panel.add(this.canEmailCheckBox);
        // setSelected(false) on the new box fires nothing; doClick then toggles it to selected and
        // fires itemStateChanged, so each build starts with consent ticked and REGDATA_CAN_EMAIL
        // set to TRUE.
        this.canEmailCheckBox.setSelected(false);
        this.canEmailCheckBox.doClick();
        if (this.showErrors) {
            this.nameField.setBorder(BorderFactory.createLineBorder(Color.red));
            this.emailField.setBorder(BorderFactory.createLineBorder(Color.red));
            this.nameStar.setForeground(Color.red);
            this.emailStar.setForeground(Color.red);
        }
    }

    @Override
    public boolean isValidated() {
        // Only name and email are checked; the other fields may stay empty.
        String strName = NSInstallerUtil.trimKey(this.nameField.getText());

        String strEmailAddr = NSInstallerUtil.trimKey(this.emailField.getText());
        if (strName.length() == 0 || strEmailAddr.length() == 0) {
            emitError(NSInstallerUtil.getVariableValue(this.idata, "APPNAME"),
                    getLocalizedString("nameAndEmailRequired"));
            // SKIP_PANEL is set to FALSE before panelActivate is called on failure.
            this.idata.setVariable("SKIP_PANEL", "FALSE");
            this.showErrors = true;
            panelActivate();
            return false;
        }
        return super.isValidated();
    }

    private JTextField createTextField(int x, int y, int width, int height) {
        JTextField field = new JTextField();
        // Every field uses the same listener, so typing in any one rewrites all REGDATA_*
        // variables.
        field.getDocument().addDocumentListener(this);
        field.setBounds(x, y, width, height);
        field.setFocusable(true);
        this.panel.add(field);
        return field;
    }

    private void addLabel(String text, int x, int y, int width, int height) {
        JTextPane area = new JTextPane();
        area.setEditable(false);
        area.setText(text);
        area.setBackground(UIManager.getColor("Label.background"));

        area.setBounds(x, y, width, height);
        // Labels are read-only and unfocusable, so focus traversal moves only between the input
        // fields and the checkbox.
        area.setFocusable(false);
        this.panel.add(area);
    }

    public void changedUpdate(DocumentEvent ev) {
        storeAllFields();
    }

    public void removeUpdate(DocumentEvent ev) {
        storeAllFields();
    }

    public void insertUpdate(DocumentEvent ev) {
        storeAllFields();
    }

    private void storeFieldValue(String tag, JTextField field) {
        // A null field or tag is skipped, leaving that variable as it was.
        if ((field == null) || (tag == null) || (tag.length() < 0)) {
            return;
        }
        String strValue = NSInstallerUtil.trimKey(field.getText());
        this.idata.setVariable(tag, strValue);
    }

    /**
     * Rewrites all ten variables on any edit, keeping them in step with the form even when only
     * one field changed; the country key is REGDATA_Country as spelled here.
     */
    private void storeAllFields() {
        storeFieldValue("REGDATA_NAME", this.nameField);
        storeFieldValue("REGDATA_PHONE_NUMBER", this.pNumField);
        storeFieldValue("REGDATA_COMPANY", this.companyField);
        storeFieldValue("REGDATA_ADDRESS", this.addressField);
        storeFieldValue("REGDATA_TITLE", this.titleField);
        storeFieldValue("REGDATA_CITY", this.cityField);
        storeFieldValue("REGDATA_STATE", this.stateField);
        storeFieldValue("REGDATA_ZIP", this.zipField);
        storeFieldValue("REGDATA_EMAIL", this.emailField);
        storeFieldValue("REGDATA_Country", this.countryField);
    }

    /**
     * Reads the box's state rather than the event, so the stored value matches what is shown.
     */
    public void itemStateChanged(ItemEvent ev) {
        if (this.canEmailCheckBox.isSelected()) {
            this.idata.setVariable("REGDATA_CAN_EMAIL", "TRUE");
        } else {
            this.idata.setVariable("REGDATA_CAN_EMAIL", "FALSE");
        }
    }

    private String getLocalizedString(String key) {
        // Parse the langpack
        return parseText(this.frame.langpack.getString("NSRegisterPanel." + key));
    }
}
