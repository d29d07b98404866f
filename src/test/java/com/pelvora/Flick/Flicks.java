package com.pelvora.Flick;

import com.pelvora.Flick.Network.FlickServer;
import com.pelvora.Flick.UI.FlickPeerView;

import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * The tests' Flick, started as the program starts it once its first run is over, and the ways a
 * user reaches it: drops onto the bar, clicks on a tile, answers to its dialogs.
 */
public class Flicks {
	static Main main;

	public static synchronized Main main() {
		if (main == null) {
			Preferences.userNodeForPackage(Main.class).putBoolean("firstRun", false);
			main = new Main();
		}
		return main;
	}

	public static FlickServer server() { return main().svr; }
	public static List<FlickPeerView> peerViews() { return main().peerViews; }
	public static JWindow bar() { return main().peerWindow; }

	public static void click(FlickPeerView view) {
		main().mouseClicked(new MouseEvent(view, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, 1, false));
	}

	/** Drops data of one flavour onto the bar, as the desktop's drag and drop hands it over. */
	public static void drop(DataFlavor flavor, Object data) {
		Transferable t = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { flavor }; }
			public boolean isDataFlavorSupported(DataFlavor f) { return f.equals(flavor); }
			public Object getTransferData(DataFlavor f) { return data; }
		};
		main().drop(new DropTargetDropEvent(bar().getDropTarget().getDropTargetContext(), new Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			public boolean isDataFlavorSupported(DataFlavor f) { return t.isDataFlavorSupported(f); }
			public Transferable getTransferable() { return t; }
			public void acceptDrop(int action) {}
			public void dropComplete(boolean success) {}
		});
	}

	/** Waits up to ten seconds for the condition and gives its last value. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
		return condition.getAsBoolean();
	}

	/**
	 * Waits until the bar has stopped sliding: a slide takes a second, and starts too slowly to be
	 * seen at once; its last step may wait on a busy event thread.
	 */
	public static void settle() throws Exception {
		Thread.sleep(1100);
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** The option pane that a JOptionPane dialog shows. */
	public static JOptionPane pane(JDialog dialog) {
		return (JOptionPane) dialog.getContentPane().getComponent(0);
	}

	/** Waits for a showing dialog with this title. */
	public static JDialog dialog(String title) throws InterruptedException {
		JDialog[] found = new JDialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) found[0] = (JDialog) w;
			return found[0] != null;
		});
		if (found[0] == null) throw new AssertionError("no dialog " + title);
		return found[0];
	}
}
