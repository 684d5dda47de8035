/*
 * Lets an HTML info page be rewritten before display: the editor pane reads each page it loads
 * fully into memory, hands the UTF-8 text to the owning NSHTMLInfoPanel's internalParseText and
 * serves the result as a new UTF-8 stream.
 */
package com.izforge.izpack.panels;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.JEditorPane;

public class NSHTMLInfoEditorPane extends JEditorPane {
	private NSHTMLInfoPanel infoPanel;
	/**
	 * Reusable 1024-byte read buffer shared by every getStream call on this pane.
	 */
	private byte[] buffer = new byte[1024];
	public NSHTMLInfoEditorPane(NSHTMLInfoPanel infoPanel) {
		this.infoPanel = infoPanel;
	}
	
	@Override
	protected InputStream getStream(URL page) throws IOException
    {
        InputStream pageStream = super.getStream(page);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Copies chunks until read returns -1 at end of stream.
        for (int count = pageStream.read(buffer, 0, buffer.length); count>0; count = pageStream.read(buffer, 0, buffer.length)) {
        	baos.write(buffer, 0, count);
        }
        pageStream.close();
        String html = infoPanel.internalParseText(baos.toString("utf8"));
        return new ByteArrayInputStream(html.getBytes("utf8"));
    }
}
