/*
 * Shows a read-only notice about expired keys in the graphical installer and locks the Next button
 * once the notice is built.
 */
package com.izforge.izpack.panels;

import com.izforge.izpack.installer.InstallData;
import com.izforge.izpack.installer.InstallerFrame;

import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class NSExpiredCheckPanel extends NSBasePanel {

    public NSExpiredCheckPanel( InstallerFrame parent, InstallData idata ) {
        super( parent, idata );
    }

    @Override
	public void buildPanel() {

        panel.setLayout( new BoxLayout( panel, BoxLayout.PAGE_AXIS ) );

    	// A word-wrapping JTextArea holds the two langpack texts separated by a blank line; the
    	// label background makes it look like static text rather than an input.
    	JTextArea textArea = new JTextArea();
    	textArea.setEditable( false );
    	textArea.setLineWrap( true );
    	textArea.setWrapStyleWord( true );
    	textArea.append( loadText( "expiredKeysFound1" ) );
    		textArea.append( "\r\n" ); 
    		textArea.append( "\r\n" ); 
    	textArea.append( loadText( "expiredKeysFound2" ) );

        textArea.append( "\r\n\r\n" );

	    textArea.setBackground( UIManager.getColor( "Label.background" ) );

        textArea.setMargin( new Insets( 15, 10, 15, 15 ) );

        panel.add( textArea );

        // Called after the content is added; nothing in this class unlocks the button again.
        parent.lockNextButton();
    }
    
    /**
     * Reads NSExpiredCheckPanel.<id> from the frame's langpack and runs it through parseText.
     */
    private String loadText( final String id ) {
        
        String text = frame.langpack.getString( "NSExpiredCheckPanel." + id );
        return parseText( text );
    }
}
