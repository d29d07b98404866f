/*
 * Checks a remote plain-text description of the application's newest release and, when it lists a
 * higher version, replaces the local file through a separate updater process. The constructor
 * builds a hidden progress window and schedules a timer whose ticks each start a thread running
 * timerTick. timerTick fills the shared fields (name, new version, download URL, file name,
 * changes) and localFile, then either calls doUpdate directly or asks the user on the Swing event
 * thread. doUpdate relies on those fields, so it only makes sense after a tick has set them. Two
 * per-package Preferences flags, ignoreUpdates and alwaysUpdate, skip checks or skip the question.
 */
package com.pelvora.Flick;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Also serves as the listener for the window's Cancel button.
 */
public class AutoUpdate implements ActionListener {
	
	String version = "";
	String updateUrl = "";
	/**
	 * new Timer(String) runs its tasks on one named, non-daemon thread.
	 */
	Timer timer = new Timer("AutoUpdate timer");

	/**
	 * Set by timerTick from the server text; read by the prompt and by doUpdate.
	 */
	String appname = "";
	String newversion = "";
	String newurl = "";
	String appfilename = "";
	String changes = "";

	/**
	 * Target file that the updater process is told to overwrite; found by timerTick from
	 * appfilename.
	 */
	File localFile = null;
	
	// Update window
	JFrame updateWindow = null;
	JLabel updateLabel = null;
	JProgressBar updateProgress = null;
	/**
	 * Reset at the start of each doUpdate, set by actionPerformed and polled once per download
	 * loop pass.
	 */
	boolean cancel = false;
	
	public AutoUpdate(String initialVersion, String url) {
		version = initialVersion;
		updateUrl = url;
		
		Preferences prefs = Preferences.userNodeForPackage(this.getClass());
		// Returning here leaves updateWindow null and schedules no timer, so no check ever runs in
		// this instance.
		if (prefs.getBoolean("ignoreUpdates", false)) return;
		
		// Setup update window
		JPanel panel;
		panel = new JPanel (new BorderLayout (6, 6));
		panel.setBorder(BorderFactory.createEmptyBorder (6, 6, 6, 6));
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		updateWindow = new JFrame("Updating");
		updateWindow.setContentPane(panel);
		// Centres the 400x110 window: on a 1920x1080 screen x = 960 - 200 = 760 and y = 540 - 55 =
		// 485.
		updateWindow.setBounds(dim.width / 2 - 200, dim.height / 2 - 55, 400, 110);
		updateWindow.setVisible(false);
		updateWindow.setResizable(false);
		
		updateLabel = new JLabel("Downloading update...");
		panel.add(updateLabel, BorderLayout.NORTH);
		updateProgress = new JProgressBar();
		updateProgress.setIndeterminate(true);
		panel.add(updateProgress, BorderLayout.CENTER);
		JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		panel.add(btnPanel, BorderLayout.SOUTH);
		JButton btn = new JButton("Cancel");
		btn.addActionListener(this);
		btnPanel.add(btn);
		
		// Check for updates every 24 hours
		timer.schedule(new TimerTask() {
			// First runs 5000 ms after construction, then every 86,400,000 ms (24*60*60*1000).
			public void run() {
				// A fresh thread per tick keeps network reads and a direct download off the
				// timer's own thread.
				Thread updateThread = new Thread("Update Thread") {
					@Override
					public void run() {
						timerTick();
					}
				};
				updateThread.start();
			}
		}, 5000, 24*60*60*1000);
	}
	
	/**
	 * Reads the whole response as text in 1024-char chunks, decoded with the platform default
	 * charset; try-with-resources closes the stream even when a read throws.
	 */
	public static String readURL(String url) throws IOException {
		URL website = new URL(url);
		try (BufferedReader in = new BufferedReader(new InputStreamReader(website.openStream()))) {
			StringBuilder ret = new StringBuilder();
			char buffer[] = new char[1024];
			int read = 0;
			while ((read = in.read(buffer)) != -1) {
				ret.append(buffer, 0, read);
			}
			return ret.toString();
		}
	}
	
	// Compare versions labeled like "1.4.1"; true if v2 is higher than v1
	public static boolean isVersionHigher(String v1, String v2) {
		// The dot is escaped because split takes a regular expression.
		String[] v1split = v1.split("\\.");
		String[] v2split = v2.split("\\.");
		
		// Missing parts count as 0: "1.4" against "1.4.0" ends equal and gives false, while "1.4"
		// against "1.4.1" finds 0 < 1 at index 2 and gives true. A non-numeric or empty part, such
		// as an unset "" version, makes parseInt throw.
		for (int x = 0; x < Math.max(v1split.length, v2split.length); x++) {
			int v1num = 0;
			int v2num = 0;
			if (v1split.length > x) v1num = Integer.parseInt(v1split[x]);
			if (v2split.length > x) v2num = Integer.parseInt(v2split[x]);
			if (v1num < v2num) return true;
			if (v1num > v2num) return false;
		}
		
		// Equal versions are not an update.
		return false;
	}
	
	public void timerTick() {
		
		try {
			// Check if ignoring updates
			Preferences prefs = Preferences.userNodeForPackage(this.getClass());
			// Read again on every tick, so choosing "Never Update" stops later checks even though
			// the timer keeps firing.
			if (prefs.getBoolean("ignoreUpdates", false)) return;
			
			// Read the update info from the server
			String updateInfo = readURL(updateUrl);
			
			// Parse the information in it
			String[] lines = updateInfo.split("\n");
			// Once the changes marker is seen, every later line goes into changesSb verbatim, even
			// lines that look like keys.
			boolean readingChanges = false;
			StringBuilder changesSb = new StringBuilder();
			for (String line : lines) {
				if (readingChanges) {
					
					changesSb.append(line);
					changesSb.append("\n");
					
				} else {
					
					// Matched case-insensitively anywhere in the line.
					if (line.toUpperCase().contains("=== CHANGES ===")) {
						readingChanges = true;
					} else {
						// Splits at the first colon only, so a URL value keeps its own colons;
						// unknown keys are ignored and a repeated key overwrites the earlier
						// value.
						int idx = line.indexOf(":");
						if (idx != -1) {
							String key = line.substring(0, idx).trim();
							String val = line.substring(idx + 1).trim();
							
							if (key.equalsIgnoreCase("appname")) {
								appname = val;
							} else if (key.equalsIgnoreCase("appversion")) {
								newversion = val;
							} else if (key.equalsIgnoreCase("appjarurl")) {
								newurl = val;
							} else if (key.equalsIgnoreCase("appfilename")) {
								appfilename = val;
							}
						}
					}
				}
			}
			
			// trim drops the newline appended after the last change line.
			changes = changesSb.toString().trim();
			
			// Check if new version is higher
			if (!isVersionHigher(version, newversion)) return;
			
			// Don't update if local file is not writable
			localFile = NativeUtils.getLocalFile(appfilename);
			// null means the file was not found; the working directory is printed to help locate
			// it.
			if (localFile == null) {
				System.out.println("Unable to find file to update! Dir: " + System.getProperty("user.dir"));
				return;
			}
			if (!localFile.canWrite()) {
				System.out.println("Updating file is not writable!");
				return;
			}
			
			// See if update should happen
			if (prefs.getBoolean("alwaysUpdate", false)) {
				// Downloads on this update thread without asking.
				doUpdate();
			} else {
				// The prompt is shown on the event thread; timerTick returns right after posting
				// it.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						String str = "There is a new version of " + appname + "! Would you like to download it?\nYour version: " + version + ", new version: " + newversion;
						if (changes.length() > 0) str += "\n\n" + changes;
						
						JOptionPane pane = new JOptionPane(str, JOptionPane.QUESTION_MESSAGE);
						pane.setOptions(new String[] { "Always Update", "Update Now", "Ignore", "Never Update" });
						JDialog dlg = pane.createDialog("Update available");
						dlg.setAlwaysOnTop(true);
						// createDialog returns a modal dialog, so this call blocks until the user
						// picks an option or closes it, after which getValue holds the chosen
						// label.
						dlg.setVisible(true);
						dlg.requestFocus();
						String response = (String) pane.getValue();
						// Dialog closed without choosing an option
						if (response == null) return;
						if (response.equalsIgnoreCase("Never Update")) {
							Preferences prefs = Preferences.userNodeForPackage(AutoUpdate.this.getClass());
							// sync writes the flag to the backing store now, so it survives a
							// restart.
							prefs.putBoolean("ignoreUpdates", true);
							try {
								prefs.sync();
							} catch (BackingStoreException e) {
								e.printStackTrace();
							}
						} else if (response.equalsIgnoreCase("Ignore")) {
							// Do nothing
						} else if (response.equalsIgnoreCase("Always Update")) {
							Preferences prefs = Preferences.userNodeForPackage(AutoUpdate.this.getClass());
							prefs.putBoolean("alwaysUpdate", true);
							try {
								prefs.sync();
							} catch (BackingStoreException e) {
								e.printStackTrace();
							}
							// doUpdate runs on its own thread so the download does not freeze the
							// event thread; it posts its UI changes back via invokeLater.
							new Thread(AutoUpdate.this::doUpdate, "Update Thread").start();
						} else if (response.equalsIgnoreCase("Update Now")) {
							new Thread(AutoUpdate.this::doUpdate, "Update Thread").start();
						}
					}
				});
			}
			
		} catch (Exception e) {
			// Any failure during the check is only printed; the next tick tries again.
			e.printStackTrace();
		}
	}
	
	/**
	 * Written by the download thread and read later by progress runnables on the event thread, so
	 * a label may show a newer count than when it was posted.
	 */
	int done = 0;
	int total = 0;
	
	public void doUpdate() {
		File tempFile = null;
		InputStream input = null;
		FileOutputStream output = null;
		cancel = false;
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateProgress.setIndeterminate(true);
				updateLabel.setText("Downloading update...");
				updateWindow.setVisible(true);
			}
		});
		
		// Download update
		try {
			// Setup connection and streams
			URLConnection conn = new URL(newurl).openConnection();
			// getContentLength gives -1 when the server sends no length.
			total = conn.getContentLength();
			// The suffix "update" is appended without a dot; createTempFile throws for a prefix
			// shorter than three characters, which the catch below handles.
			tempFile = File.createTempFile(appfilename, "update");
			input = conn.getInputStream();
			output = new FileOutputStream(tempFile);
			
			// Transfer data
			int current = 0;
			done = 0;
			final byte[] buffer = new byte[1024];
			while (!cancel) {
				// A length of -1 is unknown: then the end of the stream ends the download
				if (total >= 0 && done >= total) {
					output.close();
					input.close();
					break;
				}
				current = input.read(buffer);
				// Unknown length: end of stream fixes total to the bytes received, e.g. 3000, and
				// the next pass exits through the check above.
				if (current == -1 && total < 0) {
					total = done;
					continue;
				}
				// End of stream before a known total was reached means a short download, reported
				// as an error.
				if (current == -1) {
					System.out.println("Error occurred");
					
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							updateWindow.setVisible(false);
							JOptionPane pane = new JOptionPane("Unable to download update.", JOptionPane.ERROR_MESSAGE);
							JDialog dlg = pane.createDialog("Update error");
							dlg.setAlwaysOnTop(true);
							dlg.setVisible(true);
							dlg.requestFocus();
						}
					});
					
					input.close();
					output.close();
					return;
				}
				output.write(buffer, 0, current);
				done += current;
				
				// Posts one event-thread update per chunk of up to 1024 bytes.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						updateLabel.setText("Downloading " + formatBytes(done) + " of " + formatBytes(total));
						updateProgress.setIndeterminate(false);
						updateProgress.setMaximum(total);
						updateProgress.setValue(done);
					}
				});
			}
			// Else, cancel was set to true
			if (cancel) {
				input.close();
				output.close();
				return;
			}
			
		} catch (Exception e) {
			System.out.println("Error occurred: " + e.getLocalizedMessage());
			// Close failures are ignored so the error dialog is still shown.
			try {
				if (input != null) input.close();
				if (output != null) output.close();
			} catch (IOException e1) {}
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateWindow.setVisible(false);
					JOptionPane pane = new JOptionPane("Unable to download update. ", JOptionPane.ERROR_MESSAGE);
					JDialog dlg = pane.createDialog("Update error");
					dlg.setAlwaysOnTop(true);
					dlg.setVisible(true);
					dlg.requestFocus();
				}
			});
			
			return;
		}
		
		// Run updater and this program closes
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateLabel.setText("Installing update...");
				updateProgress.setIndeterminate(true);
			}
		});
		
		// Passes the target file, then the downloaded file; "java" is looked up on the PATH and
		// "updater.jar" is resolved against the inherited working directory.
		ProcessBuilder pb = new ProcessBuilder("java", "-jar", "updater.jar", localFile.getAbsolutePath(), tempFile.getAbsolutePath());
		
		try {
			pb.start();
		} catch (IOException e) {
			System.out.println("Error occurred: " + e.getLocalizedMessage());
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateWindow.setVisible(false);
					JOptionPane pane = new JOptionPane("Unable to install update. " + e.getLocalizedMessage(), JOptionPane.ERROR_MESSAGE);
					JDialog dlg = pane.createDialog("Update error");
					dlg.setAlwaysOnTop(true);
					dlg.setVisible(true);
					dlg.requestFocus();
				}
			});
			
			return;
		}
		
		// Exits right after starting the updater, so it can replace the running file.
		System.exit(0);
		
		// Hide update progress window
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateLabel.setText("Done!");
				updateWindow.setVisible(false);
			}
		});
	}
	
	/**
	 * Picks the largest unit below 1024: 1536 gives "1.50 KB" and 5,242,880 gives "5.00 MB";
	 * negative values fall into the first branch.
	 */
	String formatBytes(int bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		} else if (bytes < 1024*1024) {
			return String.format("%.2f KB", (float) bytes / 1024.0f);
		} else if (bytes < 1024*1024*1024){
			return String.format("%.2f MB", (float) bytes / 1024.0f / 1024.0f);
		} else {
			return String.format("%.2f GB", (float) bytes / 1024.0f / 1024.0f / 1024.0f);
		}
	}
	
	/**
	 * The window hides at once, but the download stops only when the loop next checks cancel,
	 * after the current read returns.
	 */
	public void actionPerformed(ActionEvent e) {
		System.out.println("Cancel");
		cancel = true;
		updateWindow.setVisible(false);
	}
}
