/*
 * Shows a contact as a grid, with a fixed contacts icon on the left and the formatted name above
 * an email caption and value on the right. doSetup builds the labels once into the inherited
 * contentPanel using GridBagLayout. updateUI then parses dataFile as vCard text and fills the name
 * and email labels. Until doSetup has run the labels are null, so the failure is only printed.
 */
package com.pelvora.Flick.UI;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class FlickContactObject extends FlickObject {
	JLabel imgView = null;
	JLabel titleLbl = null;
	JLabel emailLbl = null;
	
	@Override
	void doSetup() {
		contentPanel.setLayout(new GridBagLayout());
		
		imgView = new JLabel();
		try {
			imgView.setIcon(new ImageIcon(ImageIO.read(getClass().getResource("/contacts.png"))));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The icon takes column 0 and spans all six rows, with weightx 0.25 against the title's
		// 0.75, so the text side gets the larger share of extra width.
		GridBagConstraints cons = new GridBagConstraints(0, 0, 1, 6, 0.25, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
	
		contentPanel.add(imgView, cons);
		
		// Set up title
		titleLbl = new JLabel();
		
		cons = new GridBagConstraints(1, 0, 3, 1, 0.75, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
		
		contentPanel.add(titleLbl, cons);

		// Set up email subtitle
		JLabel lbl = new JLabel("email");

		cons = new GridBagConstraints(1, 1, 1, 1, 0.25, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
	
		contentPanel.add(lbl, cons);
		
		emailLbl = new JLabel("");
		
		// The caption holds column 1 and the value spans columns 2 and 3, lining up under the
		// title's three-column span in row 0.
		cons = new GridBagConstraints(2, 1, 2, 1, 0.50, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
		
		contentPanel.add(emailLbl, cons);
	}
	
	@Override
	public void updateUI() {
		try {
			// Only the first card is read. Any failure, such as a missing name, is just printed
			// and the labels keep their text.
			VCard vCard = Ezvcard.parse(dataFile).first();
			titleLbl.setText(vCard.getFormattedName().getValue());
			// Only the first email is used. A card with a name but no email still updates titleLbl
			// before get(0) fails, so emailLbl keeps its old text.
			emailLbl.setText(vCard.getEmails().get(0).getValue());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
}
