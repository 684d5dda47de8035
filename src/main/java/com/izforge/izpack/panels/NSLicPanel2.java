/*
 * Graphical license panel with two entry modes chosen by USE_PRODUCT_KEY: a serial number plus
 * key, or a single product key. In both modes the first field is stored in SNO; the key field and
 * KEY are used only in serial-and-key mode. buildPanel lays out texts and fields, the panel
 * listens to its fields to keep the variables current, and makeXMLData records the values for
 * automated installs through NSLicPanel2AutomationHelper.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.adaptator.IXMLElement;
import com.izforge.izpack.gui.TwoColumnConstraints;
import com.izforge.izpack.gui.TwoColumnLayout;
import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;
import com.izforge.izpack.installer.NSInstallerUtil;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class NSLicPanel2 extends NSBasePanel implements DocumentListener {

    private JTextField snoField, keyField;
	/**
	 * Fixed per instance; buildPanel, makeXMLData and updateVariables all check it, and keyField
	 * is never created when it is true.
	 */
	private boolean useProductKey = "TRUE".equalsIgnoreCase(NSInstallerUtil.getVariableValue(idata,"USE_PRODUCT_KEY"));

    public NSLicPanel2( InstallerFrame parent, InstallData idata ) {
        super( parent, idata );
    }

    @Override
	public void buildPanel() {

        TwoColumnLayout layout = new TwoColumnLayout( 10, 5, 30, 35, TwoColumnLayout.LEFT );
        setLayout( new BorderLayout() );
        panel = new JPanel();
        panel.setLayout( layout );

        // For activation type O, String.format inserts LIC_VER_INT into the mode's
        // topLabelBuildDateLimited text; every other type uses the plain topLabel text.
        if ('O' == NSInstallerUtil.getActivationType(idata))
        {
        	String topLabelFormat = getModeText("topLabelBuildDateLimited", useProductKey);
        	String topLabel = String.format(topLabelFormat, NSInstallerUtil.getVariableValue(idata,"LIC_VER_INT"));
        	addDescription(topLabel);
        }
        else
        {
        	addDescription(getModeText("topLabel", useProductKey));
        }
        addSpace();
        
        // In product key mode this field holds the product key but still writes to SNO, with its
        // label taken from the productKey texts.
        snoField = createTextField( getModeText("snoLabel", useProductKey), 25, 
                NSInstallerUtil.getVariableValue( idata, "SNO" ));
        
        addSpace();

        if (!useProductKey)
        {
            keyField = createTextField( getModeText("keyLabel", useProductKey), 25, 
                    NSInstallerUtil.getVariableValue( idata, "KEY" ));
        }
        
        // Don't show this on offline mode.
        if (!NSInstallerUtil.isOfflineMode())
        {
        	addSpace();
        	addSpace();
        	addDescription(getModeText("bottomLabel", useProductKey));
        }
    }

    /**
     * Only the keys of the current mode go into the map: product key mode writes a single SNO
     * entry, the other mode SNO and KEY. Values come from the install variables, not from the
     * fields.
     */
    public void makeXMLData( IXMLElement panelRoot ) {

        Map values = new HashMap();
        values.put("SNO", NSInstallerUtil.getVariableValue( idata, "SNO" ));
        
        if (!useProductKey)
        	values.put("KEY", NSInstallerUtil.getVariableValue( idata, "KEY" ));
        
        NSLicPanel2AutomationHelper helper = new NSLicPanel2AutomationHelper(values);
        helper.makeXMLData( idata, panelRoot );
    }
    
    public void changedUpdate( DocumentEvent e ) {
        updateVariables( e );
    }

    public void removeUpdate( DocumentEvent e ) {
        updateVariables( e );
    }

    public void insertUpdate( DocumentEvent e ) {
        updateVariables( e );
    }

    /**
     * Copies whole field texts on every change; the KEY branch mirrors buildPanel so keyField is
     * only read when it was created.
     */
    private void updateVariables( DocumentEvent e ) {

        String sno = snoField.getText();
        idata.setVariable( "SNO", sno );
        
        if (!useProductKey)
        {
	        String key = keyField.getText();
	        idata.setVariable( "KEY", key );
        }
    }

    /**
     * Read-only text pane spanning both columns, given the label background so it reads as plain
     * text.
     */
    public void addDescription( String desc ) {
        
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
    }

    public void addSpace() {
        
        TwoColumnConstraints cols = new TwoColumnConstraints();
        cols.position = TwoColumnConstraints.BOTH;
        cols.stretch = true;
        panel.add( new JPanel(), cols );
    }

    /**
     * Adds the label in the west column and the field in the east, then registers this panel as
     * listener; the starting value is set before the listener exists, so it does not trigger
     * updateVariables.
     */
    private JTextField createTextField( String label, int size, String value ) {

        JLabel jlab = new JLabel( label );
        JTextField txtField = new JTextField( value, size );

        TwoColumnConstraints cols = new TwoColumnConstraints();
        cols.position = TwoColumnConstraints.WEST;
        panel.add( jlab, cols );

        cols = new TwoColumnConstraints();
        cols.position = TwoColumnConstraints.EAST;
        panel.add( txtField, cols );

        txtField.getDocument().addDocumentListener( this );

        return txtField;
    }

    /**
     * Loads the text for the entry mode. For example, "topLabel" loads
     * "NSLicPanel2.snoAndKey.topLabel", or "NSLicPanel2.productKey.topLabel" in product key mode.
     */
    private String getModeText(String baseKey, boolean useProductKey)
    {
    	String key;
		if (!useProductKey)
			key = "snoAndKey." + baseKey;
		else
			key = "productKey." + baseKey;

		return loadText(key); 
    }

    private String loadText( final String id ) {
        
        String text = frame.langpack.getString( "NSLicPanel2." + id );
        return parseText( text );
    }
}
