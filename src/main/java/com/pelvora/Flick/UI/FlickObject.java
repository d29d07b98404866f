package com.pelvora.Flick.UI;

import com.sun.awt.AWTUtilities;
import com.pelvora.Flick.Network.FlickServer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * UI for displaying the content of a received object
 */
public class FlickObject implements MouseListener, MouseMotionListener, ActionListener {

	FlickServer server = null; // the server supervising this object
	
	private JFrame window = null; // window
	JPanel contentPanel = null; // content panel to display once the object is loaded
	
	JPopupMenu menu = null; // menu to show on right or two-finger click
	
	int width = 300; // current object width
	float ratio = 1.0F; // ratio bewteen width and height, for correct content scaling
	
	String name = ""; // display name of the object
	
	/**
	 * delete() reports to the server, not to this delegate.
	 */
	public FlickObjectDelegate delegate = null; // delegate to receive "object deleted" events
	
	String identifier = ""; // the identifier of the object, also names its temporary folder
	
	JPanel loadingPanel = null; // panel to display when object is being received
	JProgressBar loadingBar = null; // progress bar for the receiver
	JLabel fileIcon = null; // icon for the file
	
	/**
	 * Sets up the fresh state of the object
	 */
	public void setup() {
		window = new JFrame();
		contentPanel = new JPanel(new BorderLayout());
		loadingPanel = new JPanel(new BorderLayout());
		
		// Current instance
		final FlickObject _this = this;
		
		// Invoke updates to make sure swing likes it
		
		try {
			Runnable r = new Runnable() {
				
				@Override
				public void run() {
					// Set up window
					getWindow().setUndecorated(true);
					getWindow().setAlwaysOnTop(true);
					getWindow().setAutoRequestFocus(true);
					getWindow().setTitle("Flicked Object");
					getWindow().setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
					AWTUtilities.setWindowOpaque(getWindow(), false);
					// Add mouse listeners
					getWindow().addMouseListener(_this);
					getWindow().addMouseMotionListener(_this);
					
					// Set up menu
					menu = new JPopupMenu();
					// Open: Open the file using the native OS-specific method
					menu.add("Open").addActionListener(_this);
					// Save: Attempt to save the file somewhere
					menu.add("Save").addActionListener(_this);
					// Delete: Delete this item
					menu.add("Delete").addActionListener(_this);
					// Delete All: Delete all received files
					menu.add("Delete All").addActionListener(_this);
					
					// Do subclass operations
					doSetup();
					
					// The loading panel is shown first. contentPanel, filled by doSetup() above,
					// replaces it only once all data has arrived in gotData().
					getWindow().setContentPane(loadingPanel);
					
					// Loading bar for the window
					loadingBar = new JProgressBar();
					loadingPanel.add(loadingBar, BorderLayout.SOUTH);
					
					// Set up a glass pane
					window.setGlassPane(glassPane = new JPanel(new BorderLayout()));
					// Non-opaque and visible so the countdown label overlays the content without
					// hiding it.
					glassPane.setOpaque(false);
					glassPane.setVisible(true);
					
					// Hidden until the first timer tick sets the real remaining count.
					autodestructLabel = new JLabel("5");
					autodestructLabel.setForeground(Color.RED);
					autodestructLabel.setHorizontalAlignment(JLabel.CENTER);
					autodestructLabel.setFont(Font.decode("Verdana, Arial Bold 28"));
					autodestructLabel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
					autodestructLabel.setVisible(false);
					
					glassPane.add(autodestructLabel, BorderLayout.SOUTH);
				}
			};
			// invokeAndWait throws an Error when called from the event dispatch thread, so the
			// work runs inline there. Elsewhere the caller blocks until setup is complete.
			if (SwingUtilities.isEventDispatchThread()) {
				r.run(); 
			} else {
				SwingUtilities.invokeAndWait(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static ImageIcon genericDocumentIcon = null;
	public static ImageIcon audioDocumentIcon = null;
	public static ImageIcon archiveDocumentIcon = null;
	public static ImageIcon imageDocumentIcon = null;
	public static ImageIcon keynoteDocumentIcon = null;
	public static ImageIcon movieDocumentIcon = null;
	public static ImageIcon numbersDocumentIcon = null;
	public static ImageIcon pagesDocumentIcon = null;
	public static ImageIcon phoneIcon = null;
	public static ImageIcon tabletIcon = null;
	public static ImageIcon laptopIcon = null;
	public static ImageIcon verticalSeparator = null;
	
	// Initializer to load the common images
	static {
		// All icons load in one try block, so a missing resource stops the loads after it and
		// leaves those icons null.
		try {
			genericDocumentIcon = new ImageIcon(ImageIO.read(FlickObject.class.getResourceAsStream("/genericDocument.png")));
			archiveDocumentIcon = new ImageIcon(ImageIO.read(FlickObject.class.getResourceAsStream("/archiveDocument.png")));
			audioDocumentIcon = new ImageIcon(ImageIO.read(FlickObject.class.getResourceAsStream("/audioDocument.png")));
			imageDocumentIcon = new ImageIcon(ImageIO.read(FlickObject.class.getResourceAsStream("/imageDocument.png")));
			keynoteDocumentIcon = new ImageIcon(ImageIO.read(FlickObject.class.getResourceAsStream("/keynoteDocument.png")));
			movieDocumentIcon = new ImageIcon(ImageIO.read(FlickObject.class.getResourceAsStream("/movieDocument.png")));
			numbersDocumentIcon = new ImageIcon(ImageIO.read(FlickObject.class.getResourceAsStream("/numbersDocument.png")));
			pagesDocumentIcon = new ImageIcon(ImageIO.read(FlickObject.class.getResourceAsStream("/pagesDocument.png")));
			phoneIcon = new ImageIcon(ImageIO.read(FlickObject.class.getResourceAsStream("/device_phone_active.png")));
			tabletIcon = new ImageIcon(ImageIO.read(FlickObject.class.getResourceAsStream("/device_tablet_active.png")));
			laptopIcon = new ImageIcon(ImageIO.read(FlickObject.class.getResourceAsStream("/device_laptop_active.png")));
			verticalSeparator = new ImageIcon(ImageIO.read(FlickObject.class.getResourceAsStream("/vertical_separator.png")));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Set up the content for the pane
	 */
	void doSetup() {
		contentPanel.setOpaque(false);
		
		fileIcon = new JLabel(genericDocumentIcon);
		// Placeholder text that setName() replaces.
		fileIcon.setText("Test");
		fileIcon.setHorizontalTextPosition(SwingConstants.CENTER);
		fileIcon.setVerticalTextPosition(SwingConstants.BOTTOM);
		// The negative gap pulls the name text 40 px up over the lower part of the icon.
		fileIcon.setIconTextGap(-40);
		contentPanel.add(fileIcon, BorderLayout.CENTER);
	}
	
	/**
	 * Countdown for the autodestruct feature
	 */
	int autodestruct = 0;
	
	/**
	 * Autodestruct timer
	 */
	Timer autodestructTimer;
	
	/**
	 * Label displaying the destruct countdown
	 */
	JLabel autodestructLabel;
	
	/**
	 * Glass pane used for destruct label
	 */
	JPanel glassPane;
	
	/**
	 * Sets the number of seconds to be a destruct delay
	 */
	public void setAutodestruct(int seconds) {
		autodestruct = seconds;
		// The Swing Timer fires on the event dispatch thread every second, so ticks may touch the
		// label directly. For example, 5 seconds shows 4, 3, 2, 1, 0 and deletes on the fifth
		// tick.
		autodestructTimer = new Timer(1000, new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				autodestructTick();
			}
		});
		
		autodestructTimer.start();
	}
	
	/**
	 * Gets the number of seconds that the object will be on to autodestruct
	 */
	public int getAutodestruct() {
		// -1 means no countdown, which is also the result after delete() clears the timer.
		if (autodestructTimer == null) {
			return -1;
		}
		return autodestruct;
	}
	
	/**
	 * Tick operation for the autodestruct timer
	 */
	void autodestructTick() {
		autodestruct--;
		autodestructLabel.setText(autodestruct + "");
		autodestructLabel.setVisible(true);
		
		// Uses <= rather than == so a start value of zero or below deletes on the first tick.
		if (autodestruct <= 0) {
			delete();
		}
	}
	
	/**
	 * Returns the display name of the object
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the identifier, which names the object's temporary folder
	 */
	public String getIdentifier() {
		return identifier;
	}
	
	/**
	 * Sets the identifier to use
	 */
	public void setIdentifier(String i) {
		identifier = i;
		
		// If no identifier was given, generate a random one
		if (identifier == null) {
			// A random UUID keeps the temporary folder name distinct per object.
			identifier = UUID.randomUUID().toString();
		}
	}
	
	/**
	 * Adjusts the width of the object's UI
	 */
	public void setWidth(int w) {
		width = w;
		// Height is truncated: width 300 with ratio 0.75 gives 225, and ratio 0.333 gives 99.
		getWindow().setSize(width, (int)(width * ratio));
	}
	
	/**
	 * Changes the object's height-to-width ratio
	 * @param r
	 */
	public void setRatio(float r) {
		ratio = r;
		// Same sizing rule as setWidth().
		getWindow().setSize(width, (int)(width * ratio));
	}
	
	/**
	 * Returns the ratio of this object
	 * @return
	 */
	public float getRatio() {
		return ratio;
	}
	
	/**
	 * Updates the name of the object
	 */
	public void setName(String n) {
		name = n;
		// Requires setup() to have run, since the window is created there.
		getWindow().setTitle(name);
		
		// Guard against no content
		if (fileIcon == null) { return; }
		
		fileIcon.setText(name);
		// Update the icon
		if (n.toLowerCase().endsWith(".zip")) {
			fileIcon.setIcon(archiveDocumentIcon);
		} else if (n.toLowerCase().endsWith(".rar")) {
			fileIcon.setIcon(archiveDocumentIcon);
		} else if (n.toLowerCase().endsWith(".7z")) {
			fileIcon.setIcon(archiveDocumentIcon);
		} else if (n.toLowerCase().endsWith(".tar")) {
			fileIcon.setIcon(archiveDocumentIcon);
		} else if (n.toLowerCase().endsWith(".gz")) {
			fileIcon.setIcon(archiveDocumentIcon);
		} else if (n.toLowerCase().endsWith(".bz2")) {
			fileIcon.setIcon(archiveDocumentIcon);
		} else if (n.toLowerCase().endsWith(".001")) {
			fileIcon.setIcon(archiveDocumentIcon);
		} else if (n.toLowerCase().endsWith(".mp3")) {
			fileIcon.setIcon(audioDocumentIcon);
		} else if (n.toLowerCase().endsWith(".ogg")) {
			fileIcon.setIcon(audioDocumentIcon);
		} else if (n.toLowerCase().endsWith(".mpa")) {
			fileIcon.setIcon(audioDocumentIcon);
		} else if (n.toLowerCase().endsWith(".m4a")) {
			fileIcon.setIcon(audioDocumentIcon);
		} else if (n.toLowerCase().endsWith(".m4r")) {
			fileIcon.setIcon(audioDocumentIcon);
		} else if (n.toLowerCase().endsWith(".wav")) {
			fileIcon.setIcon(audioDocumentIcon);
		} else if (n.toLowerCase().endsWith(".wma")) {
			fileIcon.setIcon(audioDocumentIcon);
		} else if (n.toLowerCase().endsWith(".png")) {
			fileIcon.setIcon(imageDocumentIcon);
		} else if (n.toLowerCase().endsWith(".tiff")) {
			fileIcon.setIcon(imageDocumentIcon);
		} else if (n.toLowerCase().endsWith(".jpg")) {
			fileIcon.setIcon(imageDocumentIcon);
		} else if (n.toLowerCase().endsWith(".gif")) {
			fileIcon.setIcon(imageDocumentIcon);
		} else if (n.toLowerCase().endsWith(".key")) {
			fileIcon.setIcon(keynoteDocumentIcon);
		} else if (n.toLowerCase().endsWith(".keynote")) {
			fileIcon.setIcon(keynoteDocumentIcon);
		} else if (n.toLowerCase().endsWith(".ppt")) {
			fileIcon.setIcon(keynoteDocumentIcon);
		} else if (n.toLowerCase().endsWith(".pptx")) {
			fileIcon.setIcon(keynoteDocumentIcon);
		} else if (n.toLowerCase().endsWith(".mp4")) {
			fileIcon.setIcon(movieDocumentIcon);
		} else if (n.toLowerCase().endsWith(".ogv")) {
			fileIcon.setIcon(movieDocumentIcon);
		} else if (n.toLowerCase().endsWith(".ogm")) {
			fileIcon.setIcon(movieDocumentIcon);
		} else if (n.toLowerCase().endsWith(".m4v")) {
			fileIcon.setIcon(movieDocumentIcon);
		} else if (n.toLowerCase().endsWith(".mkv")) {
			fileIcon.setIcon(movieDocumentIcon);
		} else if (n.toLowerCase().endsWith(".avi")) {
			fileIcon.setIcon(movieDocumentIcon);
		} else if (n.toLowerCase().endsWith(".ts")) {
			fileIcon.setIcon(movieDocumentIcon);
		} else if (n.toLowerCase().endsWith(".wmv")) {
			fileIcon.setIcon(movieDocumentIcon);
		} else if (n.toLowerCase().endsWith(".mpg")) {
			fileIcon.setIcon(movieDocumentIcon);
		} else if (n.toLowerCase().endsWith(".mpeg")) {
			fileIcon.setIcon(movieDocumentIcon);
		} else if (n.toLowerCase().endsWith(".mjpeg")) {
			fileIcon.setIcon(movieDocumentIcon);
		}  else if (n.toLowerCase().endsWith(".numbers")) {
			fileIcon.setIcon(numbersDocumentIcon);
		} else if (n.toLowerCase().endsWith(".xls")) {
			fileIcon.setIcon(numbersDocumentIcon);
		} else if (n.toLowerCase().endsWith(".xlsx")) {
			fileIcon.setIcon(numbersDocumentIcon);
		} else if (n.toLowerCase().endsWith(".pages")) {
			fileIcon.setIcon(pagesDocumentIcon);
		} else if (n.toLowerCase().endsWith(".doc")) {
			fileIcon.setIcon(pagesDocumentIcon);
		} else if (n.toLowerCase().endsWith(".docx")) {
			fileIcon.setIcon(pagesDocumentIcon);
		} else if (n.toLowerCase().endsWith(".pdf")) {
			fileIcon.setIcon(pagesDocumentIcon);
		} else if (n.toLowerCase().endsWith(".rtf")) {
			fileIcon.setIcon(pagesDocumentIcon);
		} else if (n.toLowerCase().endsWith(".txt")) {
			fileIcon.setIcon(pagesDocumentIcon);
		} else {
			// An unknown or missing extension falls back to the generic icon.
			fileIcon.setIcon(genericDocumentIcon);
		}
	}
	
	/**
	 * Returns the window
	 */
	public JFrame getWindow() {
		return window;
	}
	
	public void setServer(FlickServer s) {
		server = s;
	}
	
	/**
	 * Data file that the incoming data is written to
	 */
	File dataFile;
	
	/**
	 * Length of incoming data
	 */
	long incomingLen;
	
	/**
	 * Postion in the incoming data (number of bytes received)
	 */
	long incomingPos;
	
	/**
	 * File with incoming data
	 */
	FileOutputStream incomingData;
	
	/**
	 * Prepares the object to receive the specified length of data
	 * @param len
	 */
	public void willGetDataOfLength(long len) {
		
		try {
			// Call after setIdentifier() and setName(), because the identifier names the folder
			// and the name names the file.
			File baseFolder = new File(System.getProperty("java.io.tmpdir"));
			File tmpFolder = new File(baseFolder,identifier);
			// The canonical check rejects identifiers such as "../x" that resolve outside the
			// temporary folder.
			if (!isWithin(baseFolder, tmpFolder)) {
				throw new IOException("Object identifier does not name a folder inside the temporary folder");
			}
			tmpFolder.mkdirs();
			File target = new File(tmpFolder, name);
			// Same check for the name, so separators or ".." in it cannot place the file
			// elsewhere.
			if (!isWithin(tmpFolder, target)) {
				throw new IOException("Object name does not name a file inside the object folder");
			}
			dataFile = target;
			incomingData = new FileOutputStream(dataFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The counters are reset even if opening the file failed above.
		incomingLen = len;
		incomingPos = 0;
		
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				loadingBar.setMaximum((int) (incomingLen / 1024)); // in kilobytes, so that lengths past 2 GB fit
			}
		});
	}
	
	/**
	 * Returns whether the file lies within the base folder once both are resolved
	 */
	private static boolean isWithin(File base, File f) throws IOException {
		// Canonical forms resolve ".." and symbolic links before the two paths are compared.
		Path b = base.getCanonicalFile().toPath();
		Path p = f.getCanonicalFile().toPath();
		// Path.startsWith compares whole name elements, so /tmp/ab does not count as inside
		// /tmp/a.
		return p.startsWith(b);
	}
	
	/**
	 * Push data to the receiver content
	 * 
	 * @param bfr
	 * @throws IOException 
	 */
	public void gotData(byte[] bfr) throws IOException {
		// With no file to write to (willGetDataOfLength() failed) the data is dropped
		if (incomingData == null) return;
		// Write to file
		incomingData.write(bfr);
		
		// The position is read later on the Swing thread, so the bar shows whatever count exists
		// when that runnable runs.
		incomingPos += bfr.length;
		// Update position on the UI thread
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				loadingBar.setValue((int) (incomingPos / 1024));
			}
		});
		
		// Uses >= so a final chunk larger than the remainder still completes. After this the
		// stream is null, so further chunks are dropped.
		if (incomingPos >= incomingLen) {
			incomingData.close();
			incomingData = null;
			
			// Fully received, so perform any updates
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Swap from the loading panel to the content, then let subclasses refresh
					// before relayout.
					getWindow().setContentPane(contentPanel);
					updateUI();
					getWindow().revalidate();
					getWindow().repaint();
				}
			});
		}
	}
	
	/**
	 * Returns the file that the object was downloaded to
	 */
	public File getDataFile() {
		return dataFile;
	}
	
	/*
	 *  ======================
	 *  UI DISPLAY OPERATIONS
	 *  ======================
	 */
	
	/**
	 * Updates the object UI
	 */
	public void updateUI() {
		// Subclasses should override this
	}
	
	Timer lastAnimation = null;
	
	/**
	 * Reveals the object on-screen
	 */
	public void present() {
		SwingUtilities.invokeLater(new Runnable() {			
			@Override
			public void run() {
				// Cancel any previous animation
				if (lastAnimation != null) {
					// Stopping the running animation keeps two timers from moving the window at
					// once.
					lastAnimation.stop();
				}
				
				// The window starts fully transparent just above the top edge, then animates to
				// the screen centre. For example, a 300x300 window on a 1920x1080 screen starts at
				// (810, -300) and ends at (810, 390).
				Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
				
				// Position window offscreen then animate in
				getWindow().setBounds((dim.width / 2) - (getWindow().getWidth() / 2),-getWindow().getHeight(),getWindow().getWidth(),getWindow().getHeight());
				getWindow().setOpacity(0.0f);
				getWindow().setVisible(true);
				lastAnimation = WindowUtils.animateWindow(getWindow(), (dim.width / 2) - (getWindow().getWidth() / 2), (dim.height / 2) - (getWindow().getHeight() / 2), getWindow().getWidth(), getWindow().getHeight(),
						1.0f, 1.0f, 1, false);
			}
		});
	}
	
	
	/*
	 * === MOUSE DELEGATION ===
	 */
	
	@Override
	public void mouseMoved(MouseEvent e) {
	}
	
	@Override
	public void mouseClicked(MouseEvent arg0) {
	}

	@Override
	public void mouseEntered(MouseEvent arg0) {
	}

	@Override
	public void mouseExited(MouseEvent arg0) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Resetting dragOrigin makes the next drag capture the window origin afresh. The menu
		// opens for modifier-key clicks as well as the right button or platform popup trigger, so
		// one-button mice can reach it.
		e.consume();
		
		// Clear drag origin so we start all over again
		dragOrigin = null;
			
		// If needed, show context menu
		if (e.isMetaDown() || e.isAltDown() || e.isAltGraphDown() || e.isControlDown() || e.isPopupTrigger() || ((e.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK)) {
			// Show menu
			menu.show(e.getComponent(), e.getX(), e.getY());
		}
	}
	
	/**
	 * Returns a constant specifying the sender device type
	 * @return
	 */
	public int getType() {
		return 1;
	}
	
	// Stores initial drag location to allow relative movement
	Point dragOrigin = null;
	
	// Old placment in frame
	int oldX = 0, oldY = 0;
	
	// Velocity of drag motion
	int velocityY = 0;

	@Override
	public void mouseDragged(MouseEvent e) {
		e.consume();
		// Screen coordinates are used because the window moves under the pointer, which would skew
		// component-relative positions.
		if (dragOrigin == null) {
			// Set initial old position
			dragOrigin = e.getLocationOnScreen();
			oldX = getWindow().getX();
			oldY = getWindow().getY();
		}
		
		// Create new frame that is the old frame offset by the delta
		int newX = oldX + (e.getXOnScreen() - dragOrigin.x);
		// velocityY below holds only the last step, positive when moving up. For example, y going
		// from 200 to 170 gives 30.
		int newY = oldY + (e.getYOnScreen() - dragOrigin.y);
		
		// Set velocity relative to the old y
		velocityY = getWindow().getY() - newY;
		
		// Set new frame
		getWindow().setBounds(newX, newY, getWindow().getWidth(), getWindow().getHeight());
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// Dismiss when the window centre is above y = 50 or the last upward step exceeded 20 px.
		// For example, a window 300 px tall at y = -110 has its centre at 40, so it is sent.
		e.consume();
		
		// Check the size to decide where it's gone
		if (getWindow().getY() + (getWindow().getHeight() / 2) < 50 || velocityY > 20) {
			// It should be dismissed -- otherwise it'll just boomerang itself back
			
			velocityY = 0;
			
			// Cancel any previous animation
			if (lastAnimation != null) {
				lastAnimation.stop();
			}
			
			// The fly-out starts before the peer check. On failure sendFailed() calls present(),
			// which stops it and brings the window back.
			lastAnimation = WindowUtils.animateWindow(getWindow(), getWindow().getX(), getWindow().getY() - 1000, getWindow().getWidth(), getWindow().getHeight(),
					0.0f, 1.0f, 1, false);
			
			// Ensure that we can actually send the object
			if (server.currentPeer == null) {
				sendFailed();
				return;
			}
			
			// Send the object
			server.currentPeer.sendObject(this);
		}
		
		// End drag
		dragOrigin = null;
	}
	
	/**
	 * Notifies the object that it failed to send
	 */
	public void sendFailed() {
		present();
	}
	
	/**
	 * Notifies the object that it was received and to remove its content. No animation
	 */
	public void sendComplete() {
		// No animation; the window is disposed one second later.
		delete(false);
	}
	
	/**
	 * Responds to menu item actions
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Watch for menu actions
		if (e.getActionCommand().equalsIgnoreCase("Open")) {
			// Open the file
			try {
				// Commands are matched case-insensitively against the menu labels, and unmatched
				// ones go to doMenuItem().
				Desktop.getDesktop().open(dataFile);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else if (e.getActionCommand().equalsIgnoreCase("Save")) {
			try {
				// Show save dialog
				JFileChooser fc = new JFileChooser();
				// Proposes the object's display name as the file name.
				fc.setSelectedFile(new File(name));
		        int returnVal = fc.showSaveDialog(getWindow());
		        if (returnVal == JFileChooser.APPROVE_OPTION) {
		            // The received file is moved, not copied, and an existing file at the target
		            // is replaced. Cancel returns before delete().
		            File file = fc.getSelectedFile();
		            
		            // Move the received file to the chosen location
		            Files.move(FileSystems.getDefault().getPath(dataFile.getPath()), FileSystems.getDefault().getPath(file.getPath()), StandardCopyOption.REPLACE_EXISTING);
		        } else {
		            // Do nothing
		            return;
		        }
				
				// Dispose
				delete();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else if (e.getActionCommand().equalsIgnoreCase("Delete")) {
			delete();
		} else if (e.getActionCommand().equalsIgnoreCase("Delete All")) {
			server.deleteAllObjects();
		} else {
			// Perform for command
			doMenuItem(e.getActionCommand());
		}
	}
	
	/**
	 * Deletes the object (plays transition)
	 */
	public void delete() {
		delete(true);
	}
	
	/**
	 * Deletes the object (plays transistion if the argument is true)
	 * @param animated
	 */
	public void delete(boolean animated) {
		// Stopped first so a pending tick cannot call delete() a second time.
		if (autodestructTimer != null) {
			autodestructTimer.stop();
			autodestructTimer = null; // Clear to prevent the timer returning an invalid autodestruct value
		}
		
		// Clean up disk content, if a file was made
		if (dataFile != null) {
			dataFile.delete();
			// File.delete() on a folder succeeds only when it is empty. After Save the data file is
			// gone, and this removes the folder.
			dataFile.getParentFile().delete();
		}
		
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		
		if (animated) {
			// Cancel any previous animation
			if (lastAnimation != null) {
				lastAnimation.stop();
			}
			
			lastAnimation = WindowUtils.animateWindow(getWindow(), getWindow().getX(), dim.height, getWindow().getWidth(), getWindow().getHeight(),
					0.0f, 1.0f, 2, true);
		} else {
			// A one-shot timer disposes the window after one second without animation.
			Timer t = new Timer(1000, new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					window.dispose();
				}
			});
			t.setRepeats(false);
			t.setCoalesce(true);
			t.start();
		}
		
		// Reported to the server in both paths, not to the delegate.
		server.objectDeleted(this);
	}
	
	/**
	 * Executes a subclass dependent operation associated with the menu item given by the name provided as the argument
	 * @param name
	 */
	void doMenuItem(String name) {
		
	}
}
