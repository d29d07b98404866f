/*
 * Tests the objects that dropping and the object menu create on the shared Flick's server: how
 * each kind of file opens, which document icon an extension gets, where an object's temporary file
 * may go, and Save, Delete and Delete All. The files to drop are written into a fresh temporary
 * folder for each test. An object is found by name once its window shows its content panel. After
 * each test every object is deleted and the bar is left to settle.
 */
package com.pelvora.Flick.UI;

import static org.junit.Assert.*;

import com.pelvora.Flick.Flicks;
import com.pelvora.Flick.Network.FlickServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Test;

public class FlickObjectTest {
	FlickServer svr = Flicks.server();
	/**
	 * This field initialiser can throw a checked exception, so the class needs a constructor that
	 * declares Exception.
	 */
	File dir = Files.createTempDirectory("drops").toFile();

	public FlickObjectTest() throws Exception {
	}

	@After
	public void deleteAll() throws Exception {
		svr.deleteAllObjects();
		Flicks.settle();
	}

	File file(String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	FlickObject named(String name) throws Exception {
		FlickObject[] found = new FlickObject[1];
		// An object counts as found only once its window shows its content panel, not whatever the
		// window showed first.
		assertTrue(Flicks.waitFor(() -> {
			for (FlickObject o : svr.objects)
				if (o.getName().equals(name) && o.getWindow().getContentPane() == o.contentPanel) found[0] = o;
			return found[0] != null;
		}));
		SwingUtilities.invokeAndWait(() -> {}); // its content is filled in the same event
		return found[0];
	}

	void dropFiles(File... files) {
		Flicks.drop(DataFlavor.javaFileListFlavor, Arrays.asList(files));
	}

	@Test
	public void droppedFilesOpenByTypeSlideToTheCentreAndLowerTheBar() throws Exception {
		File png = new File(dir, "wide.png");
		// A 40 by 20 image gives a height-to-width ratio of 20 / 40 = 0.5.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		// folder.txt is a folder and must not become an object: five items are dropped and four
		// objects are expected.
		File folder = new File(dir, "folder.txt");
		folder.mkdir();
		dropFiles(png, file("note.txt", "a note"), file("report.pdf", "%PDF"), folder, file("broken.png", "no image"));
		FlickImageObject image = (FlickImageObject) named("wide.png");
		assertEquals(0.5f, image.getRatio(), 0.001f);
		assertNotNull(image.imgView.getIcon());
		FlickImageObject broken = (FlickImageObject) named("broken.png");
		// broken.png holds no image, so after updateUI its view must still have no icon.
		SwingUtilities.invokeAndWait(broken::updateUI);
		assertNull(broken.imgView.getIcon());
		assertEquals("a note", ((FlickNoteObject) named("note.txt")).textArea.getText());
		FlickObject doc = named("report.pdf");
		// A pdf gets the pages icon.
		assertSame(FlickObject.pagesDocumentIcon, doc.fileIcon.getIcon());
		assertEquals(4, svr.numObjects());
		int centre = Toolkit.getDefaultToolkit().getScreenSize().height / 2 - doc.getWindow().getHeight() / 2;
		// The object must also have faded in to full opacity.
		assertTrue(Flicks.waitFor(() -> doc.getWindow().getY() == centre && doc.getWindow().getOpacity() == 1.0f));
		assertTrue(Flicks.waitFor(() -> Flicks.bar().getY() == -10));
	}

	@Test
	public void droppedImageDataAndTextOpenAsImageAndNote() throws Exception {
		Flicks.drop(DataFlavor.imageFlavor, new BufferedImage(400, 100, BufferedImage.TYPE_INT_ARGB));
		FlickObject image = named("Image.png");
		assertTrue(image instanceof FlickImageObject);
		// The 400 by 100 image has a ratio of 100 / 400 = 0.25, and its window is expected to be
		// 75 pixels high.
		assertEquals(75, image.getWindow().getHeight());
		Flicks.drop(DataFlavor.stringFlavor, "dropped text");
		assertEquals("dropped text", ((FlickNoteObject) named("Note.txt")).textArea.getText());
	}

	@Test
	public void contactCardShowsNameAndEmail() throws Exception {
		// A vCard 3.0 with FN and EMAIL lines, each ended by CRLF.
		dropFiles(file("ann.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Example\r\nEMAIL:ann@example.org\r\nEND:VCARD\r\n"));
		FlickContactObject card = (FlickContactObject) named("ann.vcf");
		// The title is filled in later, so it is polled.
		assertTrue(Flicks.waitFor(() -> card.titleLbl.getText().equals("Ann Example")));
		assertEquals("ann@example.org", card.emailLbl.getText());
		assertEquals(0.5f, card.getRatio(), 0.001f);
	}

	@Test
	public void documentIconFollowsTheExtension() throws Exception {
		FlickObject o = new FlickObject();
		o.setup();
		// Extensions match in any case, as with a.ZIP, and a name with no extension or an unknown
		// one gets the generic icon.
		String[] names = { "a.ZIP", "b.mp3", "c.key", "d.mkv", "e.xlsx", "f.docx", "g.jpg", "h", "i.unknown" };
		ImageIcon[] icons = { FlickObject.archiveDocumentIcon, FlickObject.audioDocumentIcon, FlickObject.keynoteDocumentIcon,
				FlickObject.movieDocumentIcon, FlickObject.numbersDocumentIcon, FlickObject.pagesDocumentIcon,
				FlickObject.imageDocumentIcon, FlickObject.genericDocumentIcon, FlickObject.genericDocumentIcon };
		for (int i = 0; i < names.length; i++) {
			o.setName(names[i]);
			assertNotNull(icons[i]);
			// The name is passed as the message, so a failure shows which name got the wrong icon.
			assertSame(names[i], icons[i], o.fileIcon.getIcon());
		}
		o.getWindow().dispose();
	}

	@Test
	public void theTemporaryFileStaysInsideItsFolder() throws Exception {
		FlickObject o = new FlickObject();
		o.setup();
		// An identifier or a name that holds .. must not lead out of the folder, and in both cases
		// no data file is given.
		for (String[] idAndName : new String[][] { { "../escape", "x.txt" }, { "obj-" + System.nanoTime(), "../../x.txt" } }) {
			o.setIdentifier(idAndName[0]);
			o.setName(idAndName[1]);
			o.willGetDataOfLength(1);
			assertNull(o.getDataFile());
		}
		// With a server set, delete(false) must cope with an object that has no file yet.
		o.setServer(svr);
		o.delete(false); // with no file to delete
		o.setName("x.txt");
		o.willGetDataOfLength(1);
		// The file is expected at the temporary folder, then the identifier, then x.txt; comparing
		// canonical forms ignores how each path is written.
		assertEquals(new File(System.getProperty("java.io.tmpdir"), o.identifier + "/x.txt").getCanonicalFile(), o.getDataFile().getCanonicalFile());
		o.getWindow().dispose();
	}

	/**
	 * Searches depth first, going into a child's children before the child's later siblings, and
	 * returns the first component of the type or null.
	 */
	static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) return type.cast(child);
			T found = child instanceof Container ? find((Container) child, type) : null;
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void objectMenuSavesDeletesAndDeletesAll() throws Exception {
		dropFiles(file("save.txt", "saved"), file("delete.txt", "deleted"), file("rest.zip", "z"));
		FlickObject save = named("save.txt"), delete = named("delete.txt");
		named("rest.zip");
		File saveData = save.getDataFile(), deleteData = delete.getDataFile();

		// Save runs on its own thread so this one can work the file chooser, whose dialog is found
		// by the look and feel's save title.
		new Thread(() -> save.actionPerformed(new ActionEvent(this, 0, "Save"))).start();
		JDialog dialog = Flicks.dialog(UIManager.getString("FileChooser.saveDialogTitleText"));
		JFileChooser chooser = find(dialog.getContentPane(), JFileChooser.class);
		File target = new File(dir, "kept.txt");
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(target);
			chooser.approveSelection();
		});
		// Saving writes the data to the chosen file and then removes the object.
		assertTrue(Flicks.waitFor(() -> target.exists() && !svr.objects.contains(save)));
		assertEquals("saved", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
		// Both the data file and its folder must be gone.
		assertFalse(saveData.exists() || saveData.getParentFile().exists());

		delete.actionPerformed(new ActionEvent(this, 0, "Delete"));
		assertFalse(svr.objects.contains(delete));
		assertFalse(deleteData.exists() || deleteData.getParentFile().exists());

		// Delete All, taken from any object's menu, removes every object, and the bar then slides
		// out of view.
		svr.objects.get(0).actionPerformed(new ActionEvent(this, 0, "Delete All"));
		assertEquals(0, svr.numObjects());
		assertTrue(Flicks.waitFor(() -> Flicks.bar().getY() < -60));
	}
}
