/*
 * Graphical panel that asks for a license key and keeps the installer variable KEY in step with
 * its text field. buildPanel lays out a read-only description, a spacer and a label-and-field row
 * in a two-column layout, prefilling the field from KEY. The panel is its own field's
 * DocumentListener, so each insert, removal or attribute change copies the whole field text into
 * KEY.
 */
package com.izforge.izpack.panels;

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

public class NSLicKeyPanel extends NSBasePanel implements DocumentListener {

    /**
     * Created in buildPanel; the listener methods read it, so they rely on buildPanel having run
     * first.
     */
    private JTextField keyField;

    public NSLicKeyPanel( InstallerFrame parent, InstallData idata ) {
        super( parent, idata );
    }

    @Override
	public void buildPanel() {

        TwoColumnLayout layout = new TwoColumnLayout( 10, 5, 30, 35, TwoColumnLayout.LEFT );
        setLayout( new BorderLayout() );
        // buildPanel creates its own content panel with a TwoColumnLayout, and every later add
        // call, including addSpace, goes to this object.
        panel = new JPanel();
        panel.setLayout( layout );

        String desc = loadText( "topLabel" );

        TwoColumnConstraints cols = new TwoColumnConstraints();
        cols.position = TwoColumnConstraints.BOTH;
        cols.stretch = true;

        JTextPane jtp = new JTextPane();
        jtp.setEditable( false );
        jtp.setText( desc );
        jtp.setBackground( UIManager.getColor( "Label.background" ) );
        jtp.setMargin( new Insets( 3, 0, 3, 0 ) );
        jtp.getPreferredSize();
        panel.add( jtp, cols );

        // An empty JPanel across both columns acts as vertical space between the description and
        // the key row.
        cols = new TwoColumnConstraints();
        cols.position = TwoColumnConstraints.BOTH;
        cols.stretch = true;
        panel.add( new JPanel(), cols );

        JLabel keyLabel = new JLabel( loadText( "keyLabel" ) );

        // The field starts with the current value of KEY.
        String key = NSInstallerUtil.getVariableValue( idata, "KEY" );
        keyField = new JTextField( key, 25 );

        cols = new TwoColumnConstraints();
        cols.position = TwoColumnConstraints.WEST;
        panel.add( keyLabel, cols );

        cols = new TwoColumnConstraints();
        cols.position = TwoColumnConstraints.EAST;
        panel.add( keyField, cols );

        // The listener is added after the field gets its starting text, so that text causes no
        // update; KEY changes only on later edits.
        keyField.getDocument().addDocumentListener( this );
    }

    public void changedUpdate( DocumentEvent e ) {
        updateKeyVariable( e );
    }

    public void removeUpdate( DocumentEvent e ) {
        updateKeyVariable( e );
    }

    public void insertUpdate( DocumentEvent e ) {
        updateKeyVariable( e );
    }

    /**
     * The event is ignored and the full text is read, so clearing the field sets KEY to an empty
     * string.
     */
    private void updateKeyVariable( DocumentEvent e ) {

        String key = keyField.getText();
        idata.setVariable( "KEY", key );
    }

    /**
     * Same spacer as in buildPanel, available to callers; it must run after buildPanel has created
     * panel.
     */
    public void addSpace() {
        TwoColumnConstraints cols = new TwoColumnConstraints();
        cols.position = TwoColumnConstraints.BOTH;
        cols.stretch = true;
        panel.add( new JPanel(), cols );
    }

    private String loadText( final String id ) {
        
        String text = frame.langpack.getString( "NSLicKeyPanel." + id );
        return parseText( text );
    }
}
