/*
 * Shows one network peer as a fixed 300x70 Swing tile with its name, a status line and a device
 * icon picked from the peer's device type. The constructor makes this view the peer's delegate, so
 * the peer's sending callbacks rewrite the status text. Each of those updates is queued onto the
 * Swing event thread with invokeLater. setCurrent brightens or dims the text, and setFirst toggles
 * the left-hand separator.
 */
package com.pelvora.Flick.UI;

import com.pelvora.Flick.Network.FlickPeer;
import com.pelvora.Flick.Network.FlickPeerDelegate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class FlickPeerView extends JPanel implements FlickPeerDelegate {

	FlickPeer peer = null;
	JLabel firstSep = null;
	
	JLabel nameLabel = null;
	JLabel descLabel = null;
	
	public FlickPeerView(FlickPeer flickPeer) {
		// Initialize peer view with generic stuff
		
		peer = flickPeer;
		// Assigning the field replaces any delegate set on this peer before, so only the latest
		// view receives its callbacks.
		peer.delegate = this;
		
		setPreferredSize(new Dimension(300, 70));
		// With no layout manager, each child's setBounds is its absolute position inside the
		// panel.
		setLayout(null);
		
		setOpaque(false);
		
		JLabel sep = new JLabel();
		sep.setBounds(290, 2, 10, 70);
		sep.setIcon(FlickObject.verticalSeparator);
		sep.setHorizontalAlignment(SwingConstants.RIGHT);
		sep.setVerticalAlignment(SwingConstants.CENTER);
		add(sep);
		
		// First separator on left side, only shown when this is the first view
		firstSep = new JLabel();
		firstSep.setBounds(0, 2, 10, 70);
		firstSep.setIcon(FlickObject.verticalSeparator);
		firstSep.setHorizontalAlignment(SwingConstants.LEFT);
		firstSep.setVerticalAlignment(SwingConstants.CENTER);
		firstSep.setVisible(false);
		
		add(firstSep);
		
		nameLabel = new JLabel(peer.name);
		nameLabel.setBounds(10, 0, 240, 50);
		nameLabel.setForeground(Color.decode("0x73ECFB"));
		nameLabel.setFont(Font.decode("Verdana, Arial 13"));
		add(nameLabel);
		
		descLabel = new JLabel("Connected");
		descLabel.setBounds(10, 30, 240, 30);
		descLabel.setForeground(Color.decode("0x73ECFB"));
		descLabel.setFont(Font.decode("Verdana, Arial 11"));
		add(descLabel);
		
		JLabel icon = new JLabel();
		icon.setBounds(220, 0, 80, 70);
		icon.setHorizontalAlignment(SwingConstants.CENTER);
		add(icon);
		
		// deviceType must be non-null. The match ignores case, so "IPAD" gets the tablet icon, and
		// any other value, including an empty one, gets the laptop icon.
		if(peer.deviceType.equalsIgnoreCase("ipad")) {
			icon.setIcon(FlickObject.tabletIcon);
		} else if(peer.deviceType.equalsIgnoreCase("iphone")) {
			icon.setIcon(FlickObject.phoneIcon);
		} else {
			icon.setIcon(FlickObject.laptopIcon);
		}
	}
	
	/**
	 * The current view uses the same bright colour the constructor starts with, and the others use
	 * a darker shade.
	 */
	public void setCurrent(boolean current) {
		if(current) {
			nameLabel.setForeground(Color.decode("0x73ECFB"));
			descLabel.setForeground(Color.decode("0x73ECFB"));
		} else {
			nameLabel.setForeground(Color.decode("0x239CAB"));
			descLabel.setForeground(Color.decode("0x239CAB"));
		}
	}
	
	public FlickPeer getFlickPeer() {
		return peer;
	}

	public void setFirst(boolean first) {
		firstSep.setVisible(first);
	}

	public void peerConnected(FlickPeer peer) {
	}
	
	public void peerDisconnected(FlickPeer peer) {
		// Ignore when disconnected
	}
	
	public void peerGotObject(FlickObject obj) {
	}
	
	public void peerStartedSending(FlickObject obj) {
		// Set "Sending"
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				descLabel.setText("Sending...");
			}
		});
	}
	
	public void peerSendingProgress(FlickObject obj, final long amount, final long total) {
		// Set "Sending X%"
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The division is done in float and then truncated, so amount 512 of total 2048
				// gives 0.25 * 100, shown as "Sending 25%".
				descLabel.setText("Sending " + (int)((float)amount / total * 100.f) + "%");
			}
		});
	}
	
	public void peerSendingFinished(FlickObject obj) {
		// Set "Connected"
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Restores the status text the constructor starts with.
				descLabel.setText("Connected");
			}
		});
	}
	
}
