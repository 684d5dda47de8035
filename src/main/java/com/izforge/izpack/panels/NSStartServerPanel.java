/*
 * Final panel offering to start the server and linking to a product page. buildPanel adds notes, a
 * checkbox whose state itemStateChanged saves to REGDATA_START_SERVER, and a clickable label that
 * opens the productURL text in a browser. It then finds the installer's quit button by its
 * langpack text, may rename it, and wraps its listeners so a click runs
 * NSStartServerPanelPostAction when the box is ticked before handing the event to the original
 * handlers. isValidated always lets the user move on.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.gui.TwoColumnConstraints;
import com.izforge.izpack.gui.TwoColumnLayout;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.NSInstallerUtil;
import com.izforge.izpack.installer.NSStartServerPanelPostAction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.UIManager;

public class NSStartServerPanel extends NSBasePanel implements ItemListener {
    private JCheckBox serverCheckBox = null;

    public NSStartServerPanel(InstallerFrame parent, InstallData idata) {
        super(parent, idata);
    }

    @Override
    public void buildPanel() {
        this.panel.setLayout(new TwoColumnLayout(1, 10, 5, 0, TwoColumnLayout.LEFT));

        // Important msg
        addSpacers(1);
        addDescription(getLocalizedString("note1"));
        addSpacers(1);
        addDescription(getLocalizedString("note2"));

        // start server
        addSpacers(4);
        this.serverCheckBox = new JCheckBox(getLocalizedString("startServerLabel"));
        this.serverCheckBox.addItemListener(this);
        this.serverCheckBox.setFocusable(true);
        String strCmd = NSInstallerUtil.trimKey(this.idata.getVariable("START_SERVER_COMMAND"));
        // An empty or missing START_SERVER_COMMAND disables the box, so it stays unticked and the
        // quit button never runs the post action.
        if ((strCmd == null) || (strCmd.length() <= 0)) {
            // disable start server comp
            this.serverCheckBox.setEnabled(false);
        }
        // The same constraints object is reused for the link below, so both take full-width rows.
        TwoColumnConstraints cons = new TwoColumnConstraints();
        cons.position = TwoColumnConstraints.BOTH;
        this.panel.add(this.serverCheckBox, cons);

        // add link
        addSpacers(12);
        final String productUrl = getLocalizedString("productURL");
        JLabel link = new JLabel("<HTML><U>" + productUrl + "</U></HTML>");
        link.setForeground(Color.BLUE);
        link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        link.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                try {
                    NSInstallerUtil.openUrlInBrowser("http://" + productUrl);
                } catch (Throwable e) {
                    NSInstallerUtil.logError(e.getMessage());
                }
            }
        });
        this.panel.add(link, cons);

        // hook the installer's quit button
        JButton finishButton = findButton((JPanel) this.parent.getContentPane(),
                this.parent.langpack.getString("installer.quit"));
        // Only an enabled, default-capable button is hooked; otherwise the quit button keeps its
        // normal behaviour and ticking the box has no effect.
        if (finishButton != null && finishButton.isEnabled() && finishButton.isDefaultCapable()) {
            // alter button text if specific text has been set
            String name = getLocalizedString("quitButtonText");
            if (name != null && name.length() > 0) {
                finishButton.setText(name);
            }
            // Existing listeners are copied and removed, then replayed from the new listener, so
            // the post action runs before the installer's own quit handling.
            final ActionListener[] listeners = finishButton.getActionListeners();
            for (ActionListener l : listeners) {
                finishButton.removeActionListener(l);
            }

            finishButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    if (NSStartServerPanel.this.serverCheckBox.isSelected()) {
                        new NSStartServerPanelPostAction().executePostAction(
                                NSStartServerPanel.this.idata, NSStartServerPanel.this);
                    }

                    // Replays the original listeners in their array order with the same event.
                    for (ActionListener l : listeners) {
                        l.actionPerformed(event);
                    }
                }
            });
        }
    }

    @Override
    public boolean isValidated() {
        return true;
    }

    public void itemStateChanged(ItemEvent e) {
        // Written only when the box changes state; if it is never toggled, this panel leaves
        // REGDATA_START_SERVER unset.
        String strValue = this.serverCheckBox.isSelected() ? "TRUE" : "FALSE";
        this.idata.setVariable("REGDATA_START_SERVER", strValue);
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

    /**
     * Adds intCount empty full-width rows; zero or a negative count adds none.
     */
    private void addSpacers(int intCount) {
        TwoColumnConstraints cons = new TwoColumnConstraints();
        cons.position = TwoColumnConstraints.BOTH;
        cons.stretch = true;
        while ((intCount--) > 0) {
            this.panel.add(new JPanel(), cons);
        }
    }

    /**
     * Depth-first search that descends only into nested JPanels, so buttons inside other container
     * types are not found; returns the first JButton whose text equals name, or null.
     */
    private JButton findButton(JPanel panel, String name) {
        if (panel == null) {
            return null;
        }
        Component[] components = panel.getComponents();
        for (Component component : components) {
            if (component != null) {
                if (component instanceof JPanel) {
                    JButton found = findButton((JPanel) component, name);
                    if (found != null) {
                        return found;
                    }
                } else if ((component instanceof JButton)) {
                    JButton button = (JButton) component;

                    if (button.getText().equals(name)) {
                        return button;
                    }
                }
            }
        }
        return null;
    }

    private String getLocalizedString(String key) {
        // Parse the langpack
        return parseText(this.frame.langpack.getString("NSStartServerPanel." + key));
    }

}
