/*
 * Runs a tray application that shows a strip of nearby peers along the top edge of the screen and
 * turns items dropped on that strip into objects registered with a FlickServer. The constructor
 * builds the tray menu, the mostly off-screen peer window and the server, and adds this instance
 * as the server's listener. The server then calls objectAdded, objectRemoved, peerAdded and
 * peerRemoved. The strip sits at y = -68 while no objects exist and at y = -10 while any do. The
 * peerViews list and the server's currentPeer are kept in step by updatePeers, which runs after
 * each change to the peer list and after each click.
 */
package com.pelvora.Flick;

import com.sun.awt.AWTUtilities;
import com.pelvora.Flick.Network.FlickPeer;
import com.pelvora.Flick.Network.FlickServer;
import com.pelvora.Flick.Network.FlickServerListener;
import com.pelvora.Flick.UI.FlickContactObject;
import com.pelvora.Flick.UI.FlickImageObject;
import com.pelvora.Flick.UI.FlickNoteObject;
import com.pelvora.Flick.UI.FlickObject;
import com.pelvora.Flick.UI.FlickPeerView;
import com.pelvora.Flick.UI.ImageContainer;
import com.pelvora.Flick.UI.WindowUtils;

import java.awt.BorderLayout;
import java.awt.CheckboxMenuItem;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.UIManager;

public class Main implements ActionListener, ItemListener, FlickServerListener, MouseListener, DropTargetListener
{
	FlickServer svr = null;
	/**
	 * Shown in the About and post-update dialogs, and passed to AutoUpdate as the running version.
	 */
	public static String version = "1.0.3";

	JWindow peerWindow = null;
	JPanel peerScroll = null;
	CheckboxMenuItem startAutomatically = null;
	CheckboxMenuItem hideAll = null;
	AutoUpdate updater = null;
	
	public static void main(String[] args)
	{
		new Main();

		// A first argument of "updated" shows the confirmation once the constructor has returned.
		if (args.length > 0 && args[0].equals("updated"))
			JOptionPane.showMessageDialog(null, "Flick has been successfully\n" + "updated to version " + version + "!", "Update Complete", JOptionPane.INFORMATION_MESSAGE);
	}
	
	public Main()
	{
		try
		{
			Preferences prefs = Preferences.userNodeForPackage(Main.class);
			// The flag is written and synced before the welcome dialog, so the welcome and the
			// auto-start registration happen only on this user's first launch.
			if (prefs.getBoolean("firstRun", true))
			{
				prefs.putBoolean("firstRun", false);
				prefs.sync();

				// Candidates are tried in order, Flick.exe then Flick.jar, relative to the working
				// directory; nothing is registered if neither exists.
				NativeUtils.addAutoStart("Flick for Java", "Flick.exe", "Flick.jar");
				
				JOptionPane.showMessageDialog(null, "Welcome to Flick!\n\n" +
													"Flick is now running on your computer. To add items to your flicktop, simply\n" +
													"drag files, images, text etc. to the top of your screen and let go. You will then\n"+ 
													"see a list of nearby devices. Click on one, and then flick the item upwards to send.",
													"Welcome to Flick",
													JOptionPane.INFORMATION_MESSAGE);
			}
		
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			PopupMenu menu = new PopupMenu();
			// The plain items About and Quit reach actionPerformed through this listener, while
			// the two checkbox items report through itemStateChanged.
			menu.addActionListener(this);
			startAutomatically = new CheckboxMenuItem("Start automatically");
			startAutomatically.addItemListener(this);
			// The initial check state is read from the registry rather than from a stored
			// preference.
			startAutomatically.setState(NativeUtils.isAutoStarted("Flick for Java"));
			menu.add(startAutomatically);
			menu.addSeparator();
			hideAll = new CheckboxMenuItem("Hide All");
			hideAll.addItemListener(this);
			menu.add(hideAll);
			menu.add("About");
			menu.add("Quit");

			Image img = ImageIO.read(getClass().getResource("/flick_16.png"));
			TrayIcon trayIcon = new TrayIcon(img, "Flick", menu);
			SystemTray.getSystemTray().add(trayIcon);
			
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			
			peerWindow = new JWindow();
			ImageContainer container = new ImageContainer(new BorderLayout());
			container.setImage(ImageIO.read(getClass().getResource("/bar_top.png")));
			peerWindow.setContentPane(container);
			peerWindow.setAlwaysOnTop(true);
			peerWindow.setVisible(true);
			// With a height of 70 at y = -68, only the bottom two pixels are on screen, leaving a
			// thin target for drags; objectAdded moves it to y = -10 to show 60 pixels.
			peerWindow.setBounds(0, -68, screenSize.width, 70);
			peerWindow.setDropTarget(new DropTarget());
			peerWindow.getDropTarget().addDropTargetListener(this);
			
			// A non-opaque window lets the transparent parts of bar_top.png show the desktop
			// behind it.
			AWTUtilities.setWindowOpaque(peerWindow, false);
			
			// Peer views line up centred with no gaps, and the scroller below never shows a
			// vertical bar, so overflow can only scroll sideways.
			peerScroll = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
			peerScroll.setOpaque(false);
			
			JScrollPane peerScroller = new JScrollPane(peerScroll);
			peerScroller.setOpaque(false);
			peerScroller.getViewport().setOpaque(false);
			peerScroller.setBorder(null);
			peerScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
			peerScroller.getVerticalScrollBar().setOpaque(false); 
			peerWindow.getContentPane().add(peerScroller, BorderLayout.CENTER);

			svr = new FlickServer();
			svr.addListener(this);
			svr.start();

			// The flick.updateUrl system property overrides the default update address.
			updater = new AutoUpdate(version, System.getProperty("flick.updateUrl", "http://flick.example/Flick.jar.update"));
		}
		catch (Exception e)
		{
			// An exception at any step stops the rest of setup and is only printed, so fields
			// assigned after that step stay null.
			e.printStackTrace();
		}
	}
	
	@Override
	public void itemStateChanged(ItemEvent ie)
	{
		// The item is the checkbox label, so dispatch is by label text, ignoring case.
		String item = (String)ie.getItem();
		if (item.equalsIgnoreCase("Start automatically"))
		{
			// The toggle follows the registry's current state rather than the event's checked
			// value, and the checkbox is then reset from the registry, so it shows the registry's
			// state whether or not the write succeeded.
			if (NativeUtils.isAutoStarted("Flick for Java"))
				NativeUtils.removeAutoStart("Flick for Java");
			else
				NativeUtils.addAutoStart("Flick for Java", "Flick.exe", "Flick.jar");
			
			startAutomatically.setState(NativeUtils.isAutoStarted("Flick for Java"));
		}
		else if (item.equalsIgnoreCase("Hide All"))
		{
			// The width comes from the default screen's display mode, so the strip spans that
			// screen.
			int scrWidth = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode().getWidth();
			if (hideAll.getState())
			{
				hideAll.setState(true);
				peerWindow.setBounds(0, -68, scrWidth, 70);
				for (FlickObject fobj : svr.objects)
					fobj.getWindow().setVisible(false);
			}
			else
			{
				hideAll.setState(false);
				// Unhiding lowers the strip only if objects exist, matching the positions
				// objectAdded and objectRemoved use.
				peerWindow.setBounds(0, svr.objects.size() > 0 ? -10 : -68, scrWidth, 70);
				for (FlickObject fobj : svr.objects)
					fobj.getWindow().setVisible(true);
			}
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		if (ae.getActionCommand().equalsIgnoreCase("About"))
		{			
			String ownerSite = "flick.example";
			
			JOptionPane.showMessageDialog(null, "Version " + version + "\n\n" + 
												"Flick for " + System.getProperty("os.name") + " allows sending and receiving data between devices using flick gestures.\n" +
												"Visit " + ownerSite + " for more information.",
												"Flick for Java",
												JOptionPane.INFORMATION_MESSAGE);
		}
		else if (ae.getActionCommand().equalsIgnoreCase("Quit"))
		{
			svr.finish();
			System.exit(0);
		}
	}
	
	/**
	 * A new object cancels Hide All and shows every object window again. The first object slides
	 * the strip from its current y to -10 with animateWindow. Later objects set y = -10 directly,
	 * which also brings back a strip left hidden by Hide All.
	 */
	@Override public void objectAdded(FlickObject obj)
	{
		hideAll.setState(false);
		for (FlickObject fobj : svr.objects.toArray(new FlickObject[0])) // drops add objects from several threads
			fobj.getWindow().setVisible(true);
		
		int scrWidth = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode().getWidth();
		peerWindow.setBounds(0, peerWindow.getY(), scrWidth, 70);
		if (svr.numObjects() == 1)
		{
			peerWindow.setAlwaysOnTop(true);
			WindowUtils.animateWindow(peerWindow, 0, -10, peerWindow.getWidth(), peerWindow.getHeight(), 1.0f, 1.0f, 1, false);
		}	
		else
		{
			peerWindow.setBounds(0, -10, scrWidth, 70);
			peerWindow.setAlwaysOnTop(true);
		}
	}
	/**
	 * When the last object goes, the strip animates back up to y = -68; while objects remain it
	 * stays where it is.
	 */
	@Override public void objectRemoved(FlickObject obj)
	{
		if (svr.numObjects() == 0)
		{
			WindowUtils.animateWindow(peerWindow, 0, -68, peerWindow.getWidth(), peerWindow.getHeight(), 1.0f, 1.0f, 2, false);
			peerWindow.setAlwaysOnTop(true);
		}
	}

	/**
	 * Peer views in display order; index 0 is marked first and is the default current peer.
	 */
	Vector<FlickPeerView> peerViews = new Vector<FlickPeerView>();
	@Override public void peerAdded(FlickPeer peer)
	{
		FlickPeerView pv = new FlickPeerView(peer);
		// updatePeers recomputes this flag for every view, so this initial value is provisional.
		pv.setFirst(peerViews.size() == 0);
		pv.addMouseListener(this);
		peerViews.add(pv);
		peerScroll.add(pv);
		peerWindow.revalidate();
		peerWindow.repaint();
		
		updatePeers();
	}
	
	/**
	 * Views are matched to the peer by identity; a peer with no view is ignored.
	 */
	@Override public void peerRemoved(FlickPeer peer)
	{
		FlickPeerView pv = null;
		
		for (FlickPeerView p : peerViews)
		{
			if (p.getFlickPeer() == peer)
			{
				pv = p;
				break;
			}
		}
		
		if (pv == null)
			return;
		
		peerViews.remove(pv);
		peerScroll.remove(pv);
		if (peerViews.size() > 0)
			peerViews.get(0).setFirst(true);
		peerWindow.revalidate();
		peerWindow.repaint();
		peerWindow.setAlwaysOnTop(true);
		
		// Clearing currentPeer lets updatePeers fall back to the first remaining view, or leave it
		// null when no views remain.
		if (svr.currentPeer == peer)
			svr.currentPeer = null;
		updatePeers();
	}
	
	@Override public void mouseClicked(MouseEvent event)
	{
		// Only FlickPeerView components are given this listener, in peerAdded, so the cast holds.
		FlickPeerView pv = (FlickPeerView)event.getSource();
		svr.currentPeer = pv.getFlickPeer();
		
		updatePeers();
	}
	
	/**
	 * Picks a default current peer, then refreshes the first and current flags on every view.
	 * Example: with views A and B and currentPeer null, A becomes current; removing A then makes B
	 * both first and current.
	 */
	void updatePeers()
	{
		if (svr.currentPeer == null && peerViews.size() > 0)
			svr.currentPeer = peerViews.get(0).getFlickPeer();
		
		for (FlickPeerView pv : peerViews)
		{
			pv.setFirst(peerViews.indexOf(pv) == 0);
			pv.setCurrent(svr.currentPeer == pv.getFlickPeer());
		}
		
		peerWindow.revalidate();
		peerWindow.repaint();
		peerWindow.setAlwaysOnTop(true);
	}

	@Override public void mouseEntered(MouseEvent event) {}
	@Override public void mouseExited(MouseEvent event) {}
	@Override public void mousePressed(MouseEvent event) {}
	@Override public void mouseReleased(MouseEvent event) {}

	/**
	 * The drag callbacks accept only file lists, images and strings, the same flavors that drop
	 * handles.
	 */
	@Override public void dragEnter(DropTargetDragEvent dtde)
	{
		checkDragType(dtde);
	}

	@Override public void dragExit(DropTargetEvent dte)
	{
	}

	@Override public void dragOver(DropTargetDragEvent dtde)
	{
		checkDragType(dtde);
	}

	/**
	 * The drop is accepted before its flavor is checked, and dropComplete reports success only for
	 * a handled flavor. A file list wins over an image, and an image wins over text. Each file is
	 * read on its own thread, while image and text drops are converted and delivered within this
	 * callback.
	 */
	@Override public void drop(DropTargetDropEvent evt)
	{
		boolean success = false;
		evt.acceptDrop(DnDConstants.ACTION_COPY);

		try
		{
			if (evt.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			{
				// Success is set before any file is read, because reading happens on background
				// threads; directories are skipped without notice.
				success = true;

				List<File> data = (List<File>)evt.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
				for (File f : data)
				{
					if (f.isDirectory())
						continue;

					new Thread()
					{
						public void run()
						{
							try
							{
								String name = f.getName().toLowerCase();
								FlickObject flickObj = null;
								
								int type = 0; // 0 = generic, 1 = image, 2 = contact, 3 = note
								// The name was lowercased, so ".PNG" also matches; any extension
								// not listed falls through to the generic type.
								if (name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".gif") || name.endsWith(".tiff"))
									type = 1;
								else if (name.endsWith(".vcf"))
									type = 2;
								else if (name.endsWith(".txt"))
									type = 3;
								
								if (type == 0) // generic
								{
									flickObj = new FlickObject();
									flickObj.setup();
									flickObj.setRatio(1.0f);
								}
								else if (type == 1) // Image object
								{
									flickObj = new FlickImageObject();
									flickObj.setup();
									// The ratio is height over width; for example, an 800x600
									// image gives 600 / 800 = 0.75.
									Image img = ImageIO.read(f);
									if (img != null) // an image that cannot be read keeps the square shape
										flickObj.setRatio((float)img.getHeight(null)/(float)img.getWidth(null));
								}
								else if (type == 2) // Contact object
								{									
									flickObj = new FlickContactObject();
									flickObj.setup();
									flickObj.setRatio(0.5f);
								}
								else if (type == 3) // Note object
								{
									flickObj = new FlickNoteObject();
									flickObj.setup();
									flickObj.setRatio(1.0f);
								}
								
								// The same order as the image and text branches: configure, add to
								// svr.objects, present, notify every listener including this one,
								// then stream the data.
								flickObj.setIdentifier(UUID.randomUUID().toString());
								flickObj.setServer(svr);
								flickObj.setName(f.getName());
								flickObj.setWidth(300);
								svr.objects.add(flickObj);
								flickObj.present();
								for (FlickServerListener ls : svr.getListeners())
									ls.objectAdded(flickObj);
								
								// The total length is announced before any chunk is delivered.
								flickObj.willGetDataOfLength(f.length());
								
								try (FileInputStream is = new FileInputStream(f))
								{
									long ttl = f.length();
									long pos = 0;
									
									byte[] bfr = new byte[1024];
									while (pos < ttl)
									{
										// Each read asks for at most 1024 bytes, capped by the
										// bytes still expected; for example, a 2500-byte file is
										// delivered as 1024, 1024 and 452.
										int amt = (int)Math.min(1024, ttl-pos);
										
										amt = is.read(bfr, 0, amt);
										
										// A copy is passed because bfr is overwritten by the next
										// read.
										flickObj.gotData(Arrays.copyOfRange(bfr, 0, amt));
										pos += amt;
										
										if (amt <= 0)
											break;
									}
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}.start();
				}
			}
			else if (evt.isDataFlavorSupported(DataFlavor.imageFlavor))
			{
				Image img = (Image)evt.getTransferable().getTransferData(DataFlavor.imageFlavor);
				FlickImageObject flickObj = new FlickImageObject();
				flickObj.setup();
				flickObj.setServer(svr);
				flickObj.setIdentifier(UUID.randomUUID().toString());
				flickObj.setName("Image.png");
				flickObj.setRatio((float)img.getHeight(null)/(float)img.getWidth(null));
				flickObj.setWidth(300);
				
				// Redrawing into an ARGB BufferedImage lets ImageIO encode any Image as PNG while
				// keeping its alpha channel.
				BufferedImage bimg = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
				bimg.getGraphics().drawImage(img, 0, 0, null);
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ImageIO.write(bimg, "png", baos);
				
				svr.objects.add(flickObj);
				flickObj.present();
				for (FlickServerListener ls : svr.getListeners())
					ls.objectAdded(flickObj);
				
				flickObj.willGetDataOfLength(baos.size());
				flickObj.gotData(baos.toByteArray());
				
				success = true;
			}
			else if (evt.isDataFlavorSupported(DataFlavor.stringFlavor))
			{
				// The text is sent as UTF-8 bytes, so the announced length counts bytes, not
				// characters.
				byte[] data = ((String)evt.getTransferable().getTransferData(DataFlavor.stringFlavor)).getBytes("UTF-8");
			
				FlickNoteObject flickObj = new FlickNoteObject();
				flickObj.setup();
				flickObj.setServer(svr);
				flickObj.setIdentifier(UUID.randomUUID().toString());
				flickObj.setName("Note.txt");
				flickObj.setRatio(1.0f);
				flickObj.setWidth(300);
				svr.objects.add(flickObj);
				flickObj.present();
				for (FlickServerListener ls : svr.getListeners())
					ls.objectAdded(flickObj);
				
				flickObj.willGetDataOfLength(data.length);
				flickObj.gotData(data);
				
				success = true;
			}
			else
			{
				System.out.println("Unknown data");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		evt.dropComplete(success);
	}

	@Override public void dropActionChanged(DropTargetDragEvent dtde)
	{
		checkDragType(dtde);
	}
	
	/**
	 * ACTION_COPY matches the action that drop accepts with.
	 */
	void checkDragType(DropTargetDragEvent evt)
	{
		if (evt.isDataFlavorSupported(DataFlavor.imageFlavor) || evt.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || evt.isDataFlavorSupported(DataFlavor.stringFlavor))
			evt.acceptDrag(DnDConstants.ACTION_COPY);
		else
			evt.rejectDrag();
	}
}
