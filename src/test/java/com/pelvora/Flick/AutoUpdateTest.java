/*
 * Tests the update check against a local HTTP server, which serves the byte arrays in served by
 * request path, either slowed into paced 1 KB pieces or with no length at all. Each check builds
 * an AutoUpdate, cancels its timer and calls timerTick directly, so the check runs at that point
 * on the test's thread. The answer to the "Update available" question is then set on that dialog's
 * option pane on the event thread. The full install runs in a child JVM through this class's main,
 * with its own preferences root and its own working folder.
 */
package com.pelvora.Flick;

import static org.junit.Assert.*;

import com.pelvora.UpdateInstaller.InstallerTest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class AutoUpdateTest {
	Map<String, byte[]> served = new ConcurrentHashMap<>();
	/**
	 * Port 0 lets the system pick a free port, and base reads the bound port back, so the http
	 * field must be initialised before base.
	 */
	HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	String base = "http://127.0.0.1:" + http.getAddress().getPort();
	int pause; // milliseconds between the kilobytes served
	boolean chunked; // served with no length

	public AutoUpdateTest() throws Exception {
		http.createContext("/", exchange -> {
			byte[] body = served.get(exchange.getRequestURI().getPath());
			// A length of -1 tells the server there is no body, used for the 404 case, and a
			// length of 0 asks for chunked transfer with no Content-Length, so the client cannot
			// learn the size in advance.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : chunked ? 0 : body.length);
			if (body != null) try (OutputStream os = exchange.getResponseBody()) {
				// Writes 1024 bytes at a time, flushes each piece and then sleeps pause
				// milliseconds; with pause 150, a 100 KB body takes about 100 × 150 ms = 15 s.
				for (int i = 0; i < body.length; i += 1024) {
					os.write(body, i, Math.min(1024, body.length - i));
					os.flush();
					LockSupport.parkNanos(pause * 1000000L);
				}
			}
			exchange.close();
		});
		http.start();
	}

	@After
	public void stop() {
		http.stop(0);
	}

	void serveInfo(String version, String changes) {
		served.put("/Flick.jar.update", ("AppName: Flick\nappversion: " + version + "\nAPPJARURL: " + base + "/Flick.jar\nappfilename : Flick.jar\n"
				+ "=== changes ===\n" + changes).getBytes());
	}

	/** Checks for an update in its own JVM, answers "Update Now" and prints the question. */
	public static void main(String[] args) throws Exception {
		AutoUpdate au = new AutoUpdate(Main.version, args[0]);
		au.timer.cancel();
		au.timerTick();
		JDialog question = Flicks.dialog("Update available");
		// Goes to standard output, where updateNowDownloadsInstallsAndRestarts looks for both
		// versions and the changes text.
		System.out.println(MainTest.message(question));
		// Set later on the event thread, so main returns without waiting for the answer to be
		// taken.
		SwingUtilities.invokeLater(() -> Flicks.pane(question).setValue("Update Now"));
	}

	/** Offers version 9.0 and gives the question this answer. */
	AutoUpdate answer(String answer) throws Exception {
		serveInfo("9.0", "");
		AutoUpdate au = new AutoUpdate(Main.version, base + "/Flick.jar.update");
		au.timer.cancel();
		au.timerTick();
		JDialog question = Flicks.dialog("Update available");
		// invokeAndWait returns only after the value is set on the event thread, so the caller
		// goes on with the answer already given.
		SwingUtilities.invokeAndWait(() -> Flicks.pane(question).setValue(answer));
		return au;
	}

	@Test
	public void updateNowDownloadsInstallsAndRestarts() throws Exception {
		File dir = Files.createTempDirectory("update").toFile();
		Files.write(new File(dir, "Flick.jar").toPath(), "old".getBytes());
		// The working folder's parent is expected to hold the classes and test-classes folders
		// that the two jars are built from.
		String target = new File("..").getCanonicalPath();
		InstallerTest.jar(new File(dir, "updater.jar"), "com.pelvora.UpdateInstaller.Main", target + "/classes/");
		// The served update is a jar whose main class is InstallerTest; the checks below expect
		// running it after the install to write restarted.txt containing updated.
		byte[] fresh = Files.readAllBytes(InstallerTest.jar(new File(dir, "new.jar"), InstallerTest.class.getName(), target + "/test-classes/").toPath());
		served.put("/Flick.jar", fresh);
		serveInfo("1.0.4", "Faster flicks\n");
		chunked = true;
		// The child gets a preferences root inside the temporary folder and runs there, so its
		// Flick.jar and its stored answers stay apart from this JVM's.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Djava.util.prefs.userRoot=" + dir + "/prefs", AutoUpdateTest.class.getName(), base + "/Flick.jar.update")
				.directory(dir).redirectErrorStream(true).start();
		// All output is read before waitFor, so waitFor then only has to confirm the exit.
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(out, 0, p.exitValue());
		assertTrue(out, out.contains("Your version: " + Main.version + ", new version: 1.0.4\n\nFaster flicks"));
		File restarted = new File(dir, "restarted.txt");
		// The restart may come after the child has exited, so the file is polled for up to ten
		// seconds.
		assertTrue(Flicks.waitFor(restarted::exists));
		assertEquals("updated", new String(Files.readAllBytes(restarted.toPath())));
		// The old three-byte jar must have been replaced by exactly the served bytes.
		assertArrayEquals(fresh, Files.readAllBytes(new File(dir, "Flick.jar").toPath()));
	}

	@Test
	public void updateNowShowsTheDownloadInTheUpdatingWindowAndCancelStopsIt() throws Exception {
		File jar = new File("Flick.jar");
		Files.write(jar.toPath(), "old".getBytes());
		served.put("/Flick.jar", new byte[100 * 1024]);
		pause = 150; // the whole download would take 15 s
		try {
			AutoUpdate au = answer("Update Now");
			// The total is shown in kilobytes with two decimals, 102400 bytes giving 100.00 KB;
			// here the total is known because chunked is false and the length is sent.
			assertTrue(Flicks.waitFor(() -> au.updateWindow.isShowing() && au.updateLabel.getText().endsWith(" of 100.00 KB")));
			// Component 2 of the content pane is taken to be the button row, and its first button
			// is taken to cancel.
			JPanel buttons = (JPanel) au.updateWindow.getContentPane().getComponent(2);
			SwingUtilities.invokeAndWait(((JButton) buttons.getComponent(0))::doClick);
			assertFalse(au.updateWindow.isShowing());
			// Two readings of done taken half a second apart must match; a running download at 150
			// ms per kilobyte would have moved about 3 KB between them.
			Thread.sleep(500);
			int done = au.done;
			Thread.sleep(500);
			assertEquals(done, au.done);
			assertTrue(done < au.total);
			// A cancelled download must leave the existing jar as it was.
			assertEquals("old", new String(Files.readAllBytes(jar.toPath())));
		} finally {
			// Flick.jar is made in the shared working folder, so it is removed even when a check
			// fails.
			jar.delete();
		}
	}

	@Test
	public void versionsCompareByNumberedParts() {
		// Parts compare as numbers, so 1.10 is above 1.9; an extra part does not make a version
		// higher, so 1.0.0 is not above 1.0 and 1.1.9 is not above 1.2.
		assertTrue(AutoUpdate.isVersionHigher("1.0.3", "1.0.4"));
		assertTrue(AutoUpdate.isVersionHigher("1.0.3", "1.1"));
		assertTrue(AutoUpdate.isVersionHigher("1.9", "1.10"));
		assertFalse(AutoUpdate.isVersionHigher("1.2", "1.1.9"));
		assertFalse(AutoUpdate.isVersionHigher("1.0", "1.0.0"));
		assertFalse(AutoUpdate.isVersionHigher("1.0.3", "1.0.3"));
	}

	@Test
	public void updateInfoIsReadInAnyCaseWithTheChangesAfterTheMarker() throws Exception {
		// serveInfo writes the keys in mixed case, one of them with spaces around the colon; the
		// changes are everything after the marker line, with the final newline dropped.
		serveInfo("1.0.2", "Fix: one\nTwo\n");
		AutoUpdate au = new AutoUpdate(Main.version, base + "/Flick.jar.update");
		au.timer.cancel();
		au.timerTick();
		assertEquals("Flick", au.appname);
		assertEquals("1.0.2", au.newversion);
		assertEquals(base + "/Flick.jar", au.newurl);
		assertEquals("Flick.jar", au.appfilename);
		assertEquals("Fix: one\nTwo", au.changes);
	}

	@Test
	public void neverUpdateIsRememberedAndAFailedDownloadIsSaid() throws Exception {
		Preferences prefs = Preferences.userNodeForPackage(AutoUpdate.class);
		File jar = new File("Flick.jar");
		jar.createNewFile();
		try {
			AutoUpdate au = answer("Never Update");
			// The answer is stored apart from this thread, so the flag is polled.
			assertTrue(Flicks.waitFor(() -> prefs.getBoolean("ignoreUpdates", false)));

			// doUpdate runs on a thread of its own so that this one can find and close the error
			// dialog; no /Flick.jar is served, so the download gets a 404.
			new Thread(au::doUpdate).start();
			JDialog error = Flicks.dialog("Update error");
			assertTrue(MainTest.message(error).startsWith("Unable to download update."));
			SwingUtilities.invokeAndWait(error::dispose);
		} finally {
			// Reset so that later tests start with updates not ignored.
			prefs.putBoolean("ignoreUpdates", false);
			jar.delete();
		}
	}
}
