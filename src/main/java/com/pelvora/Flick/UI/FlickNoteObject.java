/*
 * Shows a text file as a yellow note that cannot be edited in place. doSetup builds a wrapping,
 * unfocusable JTextArea in contentPanel's center and forwards every mouse and motion event from it
 * to this object's own handler methods. Without this, events over the text would be delivered to
 * the text area rather than reaching this object. updateUI rereads the whole file into the text
 * area each time it is called.
 */
package com.pelvora.Flick.UI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;

import org.apache.commons.io.FileUtils;

public class FlickNoteObject extends FlickObject {
	JTextArea textArea = null;
	
	@Override
	void doSetup() {
		// _obj holds the outer object because inside the anonymous listeners this refers to the
		// listener itself.
		final FlickObject _obj = this;
		
		MouseListener passthroughListener = new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
				_obj.mouseClicked(e);
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				_obj.mouseEntered(e);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				_obj.mouseExited(e);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				_obj.mousePressed(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				_obj.mouseReleased(e);
			}
			
		};
		
		MouseMotionListener passthroughMotionListener = new MouseMotionListener() {
			@Override
			public void mouseMoved(MouseEvent e) {
				_obj.mouseMoved(e);
			}
			
			@Override
			public void mouseDragged(MouseEvent e) {
				_obj.mouseDragged(e);
			}
		};
		
		textArea = new JTextArea();
		// Post-it note look: 0xFFFF99 background with a black border and padding.
		textArea.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		textArea.setBackground(Color.decode("0xFFFF99"));
		
		// Not focusable, so the text area is not edited in place.
		textArea.setFocusable(false);
		textArea.setFont(Font.decode("Verdana, Arial 12"));
		// Wrapping breaks at any character, not at word boundaries, since setWrapStyleWord is left
		// off.
		textArea.setLineWrap(true);
		
		// Forward mouse events on the text area to this object.
		textArea.addMouseListener(passthroughListener);
		textArea.addMouseMotionListener(passthroughMotionListener);
		
		contentPanel.add(textArea, BorderLayout.CENTER);
	}
	
	@Override
	public void updateUI()
	{
		try {
			// With no charset given, the file is decoded in the platform default encoding. Any
			// read failure is printed and the previous text stays.
			String text = FileUtils.readFileToString(getDataFile());
			textArea.setText(text);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
