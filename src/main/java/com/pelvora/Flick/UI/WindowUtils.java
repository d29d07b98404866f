package com.pelvora.Flick.UI;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JWindow;
import javax.swing.Timer;

/**
 * Timer-driven animation of a window's bounds and opacity, from their current values to the given
 * targets.
 */
public class WindowUtils {
	
	// Animates a window and disposes of it afterwards if the boolean is true
	public static Timer animateWindow(final JFrame window, final float endX, final float endY, final float endW,
						   final float endH, final float endO, final float duration, final int animCurve,
						   final boolean disposeAfter) {
		// Start values are read only once, so changes made to the window mid-animation are
		// overwritten on the next tick.
		final float startX = window.getX();
		final float startY = window.getY();
		final float startW = window.getWidth();
		final float startH = window.getHeight();
		final float startO = window.getOpacity();
		
		// duration is in seconds: 0.5 ends 500 ms after this time.
		final long startTime = System.currentTimeMillis();
		
		// Create animation timer and start looping
		Timer t = new Timer(5, new ActionListener() {
			// Swing timers fire on the event thread, so each tick runs there. Progress is elapsed
			// time over duration, 0 to 1, and stays linear for any animCurve other than 1 or 2.
			@Override
			public void actionPerformed(ActionEvent e) {
				// Check if finished, then just set variables and stop timer
				long endTime = startTime + (long)(duration * 1000l);
				// The last tick sets the exact targets, so truncation in earlier steps never
				// leaves the window short.
				if(endTime < System.currentTimeMillis()) { // Safety check
					((Timer)e.getSource()).stop();
					
					window.setBounds((int)endX, (int)endY, (int)endW, (int)endH);
					window.setOpacity(endO);
					
					if(disposeAfter)
						window.dispose();
					
					return;
				}
				
				// Otherwise, animate based on specified type
				double offset = (double)(System.currentTimeMillis() - startTime)
							  / (duration * 1000.f);
				
				// 1: sine ease-out
				if(animCurve == 1)
					offset = Math.sin(offset / 4.0 * 6.28318);
				
				// 2: sine ease-in
				if(animCurve == 2)
					offset = Math.sin((.75 + offset / 4.0) * 6.28318) + 1.0;
				
				// Now adjust all five variables as needed
				double nX = startX + (endX - startX) * offset;
				// Curve 1 is sin(offset·π/2), where 0.5 gives 0.707 and motion slows at the end.
				// Curve 2 is sin(3π/2 + offset·π/2) + 1, where 0.5 gives 0.293 and motion starts
				// slow. Both map 0 to 0 and 1 to 1.
				double nY = startY + (endY - startY) * offset;
				double nW = startW + (endW - startW) * offset;
				double nH = startH + (endH - startH) * offset;
				double nO = startO + (endO - startO) * offset;
				
				window.setBounds((int)nX, (int)nY, (int)nW, (int)nH);
				window.setOpacity((float)nO);
			}
		});
		
		t.setRepeats(true);
		// Ticks that queue up while the event thread is busy are merged into one.
		t.setCoalesce(true);
		t.start();
		
		// Stopping the returned timer early leaves the window at its last step and skips the final
		// bounds and dispose.
		return t;
	}
	
	// Animates a window and disposes of it afterwards if the boolean is true
	public static Timer animateWindow(final JWindow window, final float endX, final float endY, final float endW,
						   final float endH, final float endO, final float duration, final int animCurve,
						   final boolean disposeAfter) {
		// Same steps as the JFrame overload, applied to a JWindow.
		final float startX = window.getX();
		final float startY = window.getY();
		final float startW = window.getWidth();
		final float startH = window.getHeight();
		final float startO = window.getOpacity();
		
		final long startTime = System.currentTimeMillis();
		
		// Create animation timer and start looping
		Timer t = new Timer(5, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Check if finished, then just set variables and stop timer
				long endTime = startTime + (long)(duration * 1000l);
				if(endTime < System.currentTimeMillis()) { // Safety check
					((Timer)e.getSource()).stop();
					
					window.setBounds((int)endX, (int)endY, (int)endW, (int)endH);
					window.setOpacity(endO);
					
					if(disposeAfter)
						window.dispose();
					
					return;
				}
				
				// Otherwise, animate based on specified type
				double offset = (double)(System.currentTimeMillis() - startTime)
							  / (duration * 1000.f);
				
				// 1: sine ease-out
				if(animCurve == 1)
					offset = Math.sin(offset / 4.0 * 6.28318);
				
				// 2: sine ease-in
				if(animCurve == 2)
					offset = Math.sin((.75 + offset / 4.0) * 6.28318) + 1.0;
				
				// Now adjust all five variables as needed
				double nX = startX + (endX - startX) * offset;
				double nY = startY + (endY - startY) * offset;
				double nW = startW + (endW - startW) * offset;
				double nH = startH + (endH - startH) * offset;
				double nO = startO + (endO - startO) * offset;
				
				window.setBounds((int)nX, (int)nY, (int)nW, (int)nH);
				window.setOpacity((float)nO);
			}
		});
		
		t.setRepeats(true);
		t.setCoalesce(true);
		t.start();
		
		return t;
	}
	
}
