/*
 * Stand-in for JDK 8's com.sun.awt.AWTUtilities, which the JDK dropped in version 11.
 * Only the member that Flick calls.
 */
package com.sun.awt;

import java.awt.Color;
import java.awt.Window;

public final class AWTUtilities {

	/** A window that is not opaque gets a fully transparent background; an opaque one, its colour without alpha. */
	public static void setWindowOpaque(Window window, boolean isOpaque) {
		Color bg = window.getBackground();
		if (bg == null) bg = Color.BLACK;
		window.setBackground(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), isOpaque ? 255 : 0));
	}
}
