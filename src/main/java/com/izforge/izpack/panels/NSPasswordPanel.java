/*
 * Collects an administrator password twice through two masked fields and stores the trimmed first
 * entry in REGDATA_REALM_ADMIN_PASSWORD on every edit. Both fields share this panel as
 * DocumentListener, and each document event is routed to itemStateChanged, which rereads only the
 * first field, so typing in the confirm field never changes the stored value. isValidated checks
 * in a fixed order, non-empty, matching, then strong, showing one error for the first failure and
 * deferring to the base check only when all three pass.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.gui.TwoColumnConstraints;
import com.izforge.izpack.gui.TwoColumnLayout;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.NSInstallerUtil;

import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class NSPasswordPanel extends NSBasePanel implements ItemListener, DocumentListener {
    private JPasswordField passwordField;
    private JPasswordField confirmPasswordField;

    public NSPasswordPanel(InstallerFrame parent, InstallData idata) {
        super(parent, idata);
    }

    @Override
    public void buildPanel() {
        this.panel.setLayout(new TwoColumnLayout(1, 10, 5, 0, TwoColumnLayout.LEFT));
        addSpace();
        addDescription(getLocalizedString("note1"));
        addSpace();
        addDescription(getLocalizedString("note2"));
        addSpace();
        addSpace();
        addSpace();

        this.passwordField = createPasswordField(getLocalizedString("passwordLabel"), 25);
        addSpace();
        this.confirmPasswordField = createPasswordField(getLocalizedString("confirmPasswordLabel"), 25);
    }

    @Override
    public boolean isValidated() {
        // getPassword returns a char array, copied into a String so trimKey can be applied; every
        // test below works on the trimmed value.
        String strPwd = NSInstallerUtil.trimKey(new String(this.passwordField.getPassword()));
        String strPwdConfirm = "";
        if (strPwd == null || strPwd.length() == 0) {
            emitError(NSInstallerUtil.getVariableValue(this.idata, "APPNAME"),
                    getLocalizedString("emptyPassword"));
            return false;
        }

        // trimKey is applied to both values before comparing, so both go through the same step.
        strPwdConfirm = NSInstallerUtil.trimKey(new String(this.confirmPasswordField.getPassword()));
        // Compared only after the emptiness check, so a blank first entry reports emptyPassword
        // even when the confirm field holds text.
        if (!strPwd.equals(strPwdConfirm)) {
            emitError(NSInstallerUtil.getVariableValue(this.idata, "APPNAME"),
                    getLocalizedString("passwordsNoMatch"));
            return false;
        }

        // Strength comes last, so entries that differ report passwordsNoMatch before any strength
        // message.
        if (!isStrongPassword(strPwd)) {
            emitError(NSInstallerUtil.getVariableValue(this.idata, "APPNAME"),
                    getLocalizedString("passwordsNoStrong"));
            return false;
        }
        return super.isValidated();
    }

    public void changedUpdate(DocumentEvent ev) {
        // Passes null because itemStateChanged ignores its event argument; an edit in either field
        // resaves the first field's value.
        itemStateChanged(null);
    }

    public void removeUpdate(DocumentEvent ev) {
        itemStateChanged(null);
    }

    public void insertUpdate(DocumentEvent ev) {
        itemStateChanged(null);
    }

    @Override
    public void addDescription(String strDesc) {
        TwoColumnConstraints cons = new TwoColumnConstraints();
        cons.position = TwoColumnConstraints.BOTH;
        cons.stretch = true;
        JTextPane area = new JTextPane();
        area.setEditable(false);

        area.setText(strDesc);
        area.setBackground(UIManager.getColor("Label.background"));
        area.setMargin(new Insets(3, 0, 3, 0));
        area.getPreferredSize();
        this.panel.add(area, cons);
    }

    @Override
    public void addSpace() {
        TwoColumnConstraints cons = new TwoColumnConstraints();
        cons.position = TwoColumnConstraints.BOTH;
        cons.stretch = true;
        this.panel.add(new JPanel(), cons);
    }

    /**
     * Called directly from the document callbacks with a null event as well as through
     * ItemListener, so it must not use e.
     */
    public void itemStateChanged(ItemEvent e) {
        String strPwd = NSInstallerUtil.trimKey(new String(this.passwordField.getPassword()));
        this.idata.setVariable("REGDATA_REALM_ADMIN_PASSWORD", strPwd);
    }

    private JPasswordField createPasswordField(String title, int length) {
        JLabel titleLabel = new JLabel(title);
        // Starts empty; an earlier REGDATA_REALM_ADMIN_PASSWORD value is not shown back in the
        // field.
        JPasswordField pwdField = new JPasswordField("", length);
        TwoColumnConstraints cons = new TwoColumnConstraints();
        cons.position = TwoColumnConstraints.WEST;
        this.panel.add(titleLabel, cons);
        cons = new TwoColumnConstraints();
        cons.position = TwoColumnConstraints.EAST;
        this.panel.add(pwdField, cons);
        // Each field built here feeds the same three listener methods, so both fields trigger the
        // same store.
        pwdField.getDocument().addDocumentListener(this);
        return pwdField;
    }

    /**
     * Needs at least six characters and at least two of three classes: ASCII letters or space,
     * ASCII digits, and anything else. For example abc123 passes with letters and digits, abcdef
     * fails with letters only, and a1! fails on length; é counts as other.
     */
    private boolean isStrongPassword(String password) {
        if (password == null || password.length() < 6) {
            return false;
        }
        char c;
        boolean[] classFound = {false, false, false};
        for (int i = 0; i < password.length(); i++) {
            c = password.charAt(i);
            // Space is grouped with letters, so pass word still has only one class and fails.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == ' ') {
                classFound[1] = true; // Letter or space
                continue;
            } else if (c >= '0' && c <= '9') {
                classFound[0] = true; // Number
                continue;
            } else {
                classFound[2] = true; // Other
            }
        }

        // Any pair of classes is enough; all three are not required.
        return (classFound[0] && classFound[1]) || (classFound[0] && classFound[2]) || (classFound[1] && classFound[2]);
    }

    private String getLocalizedString(String key) {
        return parseText(this.frame.langpack.getString("NSPasswordPanel." + key));
    }
}
