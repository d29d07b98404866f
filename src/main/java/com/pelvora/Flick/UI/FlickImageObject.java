/*
 * Shows an image file inside a one-pixel black border. doSetup places an empty label in
 * contentPanel's center, and updateUI decodes getDataFile() and sets a scaled copy as its icon.
 */
package com.pelvora.Flick.UI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.border.LineBorder;

public class FlickImageObject extends FlickObject {
	JLabel imgView = null;
	
	@Override
	void doSetup() {
		imgView = new JLabel();
		imgView.setBorder(new LineBorder(Color.black, 1));
		contentPanel.add(imgView, BorderLayout.CENTER);
	}
	
	@Override
	public void updateUI() {
		try {
			Image img = ImageIO.read(getDataFile());
			// Data that the reader cannot decode leaves the view empty
			if (img == null) return;
		
			// Height is width times ratio, so width 200 and ratio 0.75 give 200x150 whatever the
			// picture's own proportions.
			imgView.setIcon(new ImageIcon(img.getScaledInstance(width, (int)(width * ratio), Image.SCALE_SMOOTH)));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
