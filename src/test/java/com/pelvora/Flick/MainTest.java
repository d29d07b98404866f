/*
 * Tests Main's first start after an update, the tray menu items and quitting, using the shared
 * Flick from Flicks or, for quitting, a child JVM that runs this class's main. A dialog is shown
 * from a separate thread; the test waits for it by title, keeps its message, disposes it on the
 * event thread and then joins that thread. Several tests create an empty Flick.jar in the working
 * folder, and the autostart checks expect registering to depend on that file.
 */
package com.pelvora.Flick;

import static org.junit.Assert.*;

import com.pelvora.Flick.UI.FlickObject;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class MainTest {
	static final String NAME = "Flick for Java";

	static String message(JDialog dialog) {
		return Flicks.pane(dialog).getMessage().toString();
	}

	/**
	 * showsDialog runs on its own thread so this one can wait for the dialog; it may be a no-op
	 * when another thread already shows the dialog, and the join gives up after 20 s rather than
	 * hang.
	 */
	static void closeAfterwards(Runnable showsDialog, String title, List<String> messages) throws Exception {
		Thread t = new Thread(showsDialog);
		t.start();
		JDialog dialog = Flicks.dialog(title);
		messages.add(message(dialog));
		SwingUtilities.invokeAndWait(dialog::dispose);
		t.join(20000);
	}

	@Test
	public void firstUpdatedStartWelcomesRegistersAutostartAndShowsTrayBarAndServer() throws Exception {
		File jar = new File("Flick.jar");
		jar.createNewFile();
		Preferences prefs = Preferences.userNodeForPackage(Main.class);
		// firstRun is set and autostart removed, so the start below counts as a first one and the
		// registration can be seen to happen.
		prefs.putBoolean("firstRun", true);
		NativeUtils.removeAutoStart(NAME);
		List<String> messages = new ArrayList<>();
		// With the argument updated, the test expects an Update Complete dialog to follow the
		// welcome.
		Thread t = new Thread(() -> Main.main(new String[] { "updated" }));
		t.start();
		JDialog welcome = Flicks.dialog("Welcome to Flick");
		// Checked while the welcome is still showing, so registering must happen before the
		// welcome is answered.
		assertTrue(NativeUtils.isAutoStarted(NAME));
		SwingUtilities.invokeAndWait(welcome::dispose);
		// A no-op is enough here because Main's own thread shows this dialog.
		closeAfterwards(() -> {}, "Update Complete", messages);
		t.join(20000);
		jar.delete();
		assertTrue(messages.get(0).contains("updated to version " + Main.version));
		assertFalse(prefs.getBoolean("firstRun", true));

		TrayIcon icon = null;
		// The last icon in the tray is taken to be Flick's.
		for (TrayIcon i : SystemTray.getSystemTray().getTrayIcons()) icon = i;
		assertEquals("Flick", icon.getToolTip());
		PopupMenu menu = icon.getPopupMenu();
		String labels = "";
		for (int i = 0; i < menu.getItemCount(); i++) labels += menu.getItem(i).getLabel() + ";";
		// The AWT label of a menu separator is -, so the separator shows up here as that label.
		assertEquals("Start automatically;-;Hide All;About;Quit;", labels);
		assertTrue(((java.awt.CheckboxMenuItem) menu.getItem(0)).getState());
		assertTrue(Flicks.waitFor(() -> Flicks.bar().isShowing()));
		assertEquals(Toolkit.getDefaultToolkit().getScreenSize().width, Flicks.bar().getWidth());
	}

	void toggleAutostart(Main main) {
		// The event always says SELECTED; the test expects Main to flip the setting from its
		// current state, not to follow the event.
		main.itemStateChanged(new ItemEvent(main.startAutomatically, ItemEvent.ITEM_STATE_CHANGED, "Start automatically", ItemEvent.SELECTED));
	}

	@Test
	public void startAutomaticallyTicksWithFlickJarAndStaysOffWithout() throws Exception {
		Main main = Flicks.main();
		NativeUtils.removeAutoStart(NAME);
		File jar = new File("Flick.jar");
		jar.createNewFile();
		toggleAutostart(main);
		assertTrue(main.startAutomatically.getState());
		assertTrue(NativeUtils.isAutoStarted(NAME));
		toggleAutostart(main);
		assertFalse(main.startAutomatically.getState());
		assertFalse(NativeUtils.isAutoStarted(NAME));
		jar.delete();
		// Without Flick.jar, the toggle must leave autostart off.
		toggleAutostart(main);
		assertFalse(main.startAutomatically.getState());
		assertFalse(NativeUtils.isAutoStarted(NAME));
	}

	@Test
	public void getLocalFileGivesTheFirstThatExists() throws Exception {
		File jar = new File("Flick.jar");
		jar.createNewFile();
		// Flick.exe does not exist, so the first existing name is Flick.jar; when neither exists,
		// the result is null.
		assertEquals(jar, NativeUtils.getLocalFile("Flick.exe", "Flick.jar"));
		jar.delete();
		assertNull(NativeUtils.getLocalFile("Flick.exe", "Flick.jar"));
	}

	@Test
	public void aboutShowsVersionAndOs() throws Exception {
		Main main = Flicks.main();
		List<String> messages = new ArrayList<>();
		closeAfterwards(() -> main.actionPerformed(new ActionEvent(this, 0, "About")), "Flick for Java", messages);
		assertTrue(messages.get(0).startsWith("Version " + Main.version));
		assertTrue(messages.get(0).contains("Flick for " + System.getProperty("os.name")));
	}

	@Test
	public void hideAllHidesObjectsAndBarThenShowsThem() throws Exception {
		Main main = Flicks.main();
		Flicks.drop(DataFlavor.stringFlavor, "hide me");
		// A y of -10 is where the bar rests once it is lowered for an object; elsewhere, a y below
		// -60 counts as hidden.
		assertTrue(Flicks.waitFor(() -> main.svr.numObjects() > 0 && main.peerWindow.getY() == -10));
		Flicks.settle();
		// The item's state is set before the event is sent, as it is when a user ticks the item.
		main.hideAll.setState(true);
		main.itemStateChanged(new ItemEvent(main.hideAll, ItemEvent.ITEM_STATE_CHANGED, "Hide All", ItemEvent.SELECTED));
		// Hiding the objects is expected at once, while the bar's slide is polled.
		for (FlickObject o : main.svr.objects) assertFalse(o.getWindow().isVisible());
		assertTrue(Flicks.waitFor(() -> main.peerWindow.getY() < -60));
		Flicks.settle(); // the window manager's answer comes later, and a user's next click later still
		main.hideAll.setState(false);
		main.itemStateChanged(new ItemEvent(main.hideAll, ItemEvent.ITEM_STATE_CHANGED, "Hide All", ItemEvent.DESELECTED));
		for (FlickObject o : main.svr.objects) assertTrue(o.getWindow().isVisible());
		assertTrue(Flicks.waitFor(() -> main.peerWindow.getY() == -10)); // the window manager answers later
		// The shared Flick is left with no objects for later tests.
		main.svr.deleteAllObjects();
		Flicks.settle();
	}

	/** A Flick in its own JVM, that quits when told on standard input. */
	public static void main(String[] args) throws Exception {
		Main main = Flicks.main();
		// Blocks until a line or the end of input arrives.
		new BufferedReader(new InputStreamReader(System.in)).readLine();
		main.actionPerformed(new ActionEvent(main, 0, "Quit"));
	}

	@Test
	public void quitFinishesTheServerAndExits() throws Exception {
		// The child shares this JVM's preferences root and update URL, and net.mdns.interface
		// gives it 127.0.0.1.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
				"-Dnet.mdns.interface=127.0.0.1", "-Dflick.updateUrl=" + System.getProperty("flick.updateUrl"), MainTest.class.getName())
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.startsWith("Registered service on port ")) ;
		int port = Integer.parseInt(line.substring("Registered service on port ".length()).trim());
		// Any line ends the child's readLine and makes it quit.
		p.getOutputStream().write("quit\n".getBytes());
		p.getOutputStream().flush();
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		try {
			// Once the child has exited, a refused connection shows the listening socket was
			// closed.
			new Socket("127.0.0.1", port).close();
			fail("the server still listens");
		} catch (ConnectException e) {
		}
	}
}
