package com.pelvora.Flick.UI;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Panel that draws its image stretched over its whole size, under its children.
 */
public class ImageContainer extends JPanel {

	Image image = null;

	public ImageContainer(LayoutManager layout) {
		super(layout);
	}

	public void setImage(Image img) {
		image = img;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image != null) g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
	}
}
